/*
 * Turns the encoded frames the camera helper pushes into onEncodeResult into RTP packets and
 * writes them, with RTSP interleaved framing, on the stream that start was given.
 * getSessionDescription supplies the SDP for RtspClient's ANNOUNCE, and its payload types and
 * track IDs match what send and the SETUP requests use. start, stop and onEncodeResult are
 * synchronized on the session, so once stop has cleared the output no further frame is written. A
 * handler on the main looper delivers every callback and a bitrate report each second.
 */
package tv.mycube.usb_camera_streaming;

import android.content.Context;
import android.os.Handler;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import tv.mycube.usb_camera_streaming.audio.AudioQuality;
import tv.mycube.usb_camera_streaming.video.VideoQuality;

// The camera's H.264 (track 0) and AAC (track 1) frames as RTP in the RTSP connection
public class Session implements AbstractUVCCameraHandler.OnEncodeResultListener {
	/**
	 * Reason passed to onSessionError when a write fails; its streamId is 0 for video and 1 for
	 * audio.
	 */
	public static final int ERROR_WRITE_FAILED = 1;
	/**
	 * NAL units up to this size go whole in one packet; longer ones become FU-A fragments of 1398
	 * data bytes plus a 2-byte header, so no payload exceeds 1400 bytes.
	 */
	private static final int MAX_PAYLOAD = 1400;

	public interface Callback {
		void onBitrateUpdate(long bitrate, int lowBandwidth);

		void onSessionError(int reason, int streamId, Exception e);

		void onPreviewStarted();

		void onSessionConfigured();

		void onSessionStarted();

		void onSessionStopped();
	}

	private final Handler mHandler;
	private final UVCCameraHelper mCameraHelper;
	private final AudioQuality mAudioQuality;
	private VideoQuality mVideoQuality;
	private final Callback mCallback;
	/**
	 * One counter and one random SSRC per track, index 0 for video and 1 for audio; send writes
	 * the counter as a short, so sequence numbers wrap at 65536.
	 */
	private final int[] mSequence = new int[2], mSsrc = {new Random().nextInt(), new Random().nextInt()};
	/**
	 * Added to on the pusher's thread and read and reset on the main looper, hence atomic.
	 */
	private final AtomicLong mBytesSent = new AtomicLong();
	private OutputStream mOutput;

	private final Runnable mBitrateUpdate = new Runnable() {
		@Override
		public void run() {
			long bits = mBytesSent.getAndSet(0) * 8;
			// The flag is 0 when under half the configured total: with the fixed 2000000 video
			// bitrate and, say, 128000 for audio, fewer than 1064000 bits in the last second gives
			// 0.
			mCallback.onBitrateUpdate(bits, bits < (mVideoQuality.bitrate + mAudioQuality.bitRate) / 2 ? 0 : 1);
			// Reschedules itself until stop removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	Session(Context context, UVCCameraHelper cameraHelper, AudioQuality audioQuality, VideoQuality videoQuality, Callback callback) {
		// Every callback runs on the main thread, whether the caller is RtspClient's worker or the
		// frame pusher.
		mHandler = new Handler(context.getMainLooper());
		mCameraHelper = cameraHelper;
		mAudioQuality = audioQuality;
		mVideoQuality = videoQuality;
		mCallback = callback;
	}

	/**
	 * Only the bitrate report reads this value.
	 */
	public void setVideoQuality(VideoQuality quality) {
		mVideoQuality = quality;
	}

	public String getSessionDescription() {
		int rate = mAudioQuality.samplingRate;
		// AAC-LC, mono, and the sampling rate's index
		int index = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(rate);
		mHandler.post(mCallback::onSessionConfigured);
		// At 48000 Hz the index is 3, so config is 2<<11 | 3<<7 | 1<<3 = 0x1188, written 1188;
		// payload types 96 and 97 are the 96 + track that send puts in each packet.
		return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Unnamed\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
				+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=control:trackID=0\r\n"
				+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/" + rate + "\r\na=fmtp:97 streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
				+ Integer.toHexString(2 << 11 | index << 7 | 1 << 3) + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\na=control:trackID=1\r\n";
	}

	public synchronized boolean isStarted() {
		return mOutput != null;
	}

	public synchronized void start(OutputStream output) {
		// Set before the pusher starts so its first frame finds an output; the first bitrate
		// report comes a second later.
		mOutput = output;
		mBytesSent.set(0);
		mCameraHelper.startPusher(this);
		mHandler.postDelayed(mBitrateUpdate, 1000);
		mHandler.post(mCallback::onSessionStarted);
	}

	public synchronized void stop() {
		// A repeat call does nothing, so a write failure's stop followed by stopStream reports
		// onSessionStopped only once; the stream itself is left for its owner to close.
		if (mOutput == null) return;
		mOutput = null;
		mCameraHelper.stopPusher();
		mHandler.removeCallbacks(mBitrateUpdate);
		mHandler.post(mCallback::onSessionStopped);
	}

	public void release() {
		stop();
	}

	@Override
	public synchronized void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
		if (mOutput == null) return;
		try {
			if (type == 1) {
				// Microseconds to the 90 kHz video clock: 33333 µs becomes 2999.
				sendH264(data, offset, offset + length, timestamp * 9 / 100);
			} else {
				// RFC 3640: AU-headers-length, then the AU's 13-bit size and 3-bit index
				byte[] header = {0, 16, (byte) (length >> 5), (byte) (length << 3)};
				// Microseconds to the sampling-rate clock: 21333 µs at 48000 Hz becomes 1023. A
				// 256-byte frame gets the header 00 10 08 00.
				send(1, true, timestamp * mAudioQuality.samplingRate / 1000000, header, data, offset, length);
			}
		} catch (IOException e) {
			// Stopping halts the pusher and leaves mOutput null, so a broken connection yields one
			// error report.
			stop();
			mHandler.post(() -> mCallback.onSessionError(ERROR_WRITE_FAILED, type == 1 ? 0 : 1, e));
		}
	}

	// RFC 6184: each NAL unit between start codes, whole or as FU-A fragments; the marker on the frame's last packet.
	private void sendH264(byte[] data, int offset, int end, long timestamp) throws IOException {
		// Start of the current NAL unit, just past its start code; -1 until the first start code,
		// so bytes before it are dropped.
		int nal = -1;
		// i runs up to end inclusive: no start code can match at end, which flushes the last NAL
		// unit with the marker set.
		for (int i = offset; i <= end; i++) {
			boolean startCode = i + 2 < end && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
			if (!startCode && i < end) continue;
			if (nal >= 0) {
				// With a 4-byte start code, the zero before the three matched bytes belongs to the
				// code, not to the NAL unit ending here.
				int nalEnd = startCode && data[i - 1] == 0 ? i - 1 : i;
				if (nalEnd - nal <= MAX_PAYLOAD) {
					send(0, i == end, timestamp, new byte[0], data, nal, nalEnd - nal);
				} else {
					// Fragments carry the NAL unit without its header byte, which the FU header
					// rebuilds. A 1080P frame from the camera helper holds a 20737-byte NAL unit:
					// 20736 bytes in pieces of 1398 make 15 fragments.
					for (int p = nal + 1; p < nalEnd; p += MAX_PAYLOAD - 2) {
						int n = Math.min(MAX_PAYLOAD - 2, nalEnd - p);
						boolean last = p + n == nalEnd;
						// For an IDR header 0x65 the indicator is 0x60 | 28 = 0x7C, and the FU
						// header is 0x85 on the first fragment, 0x45 on the last and 0x05 between.
						byte[] header = {(byte) (data[nal] & 0xE0 | 28), (byte) (data[nal] & 0x1F | (p == nal + 1 ? 0x80 : 0) | (last ? 0x40 : 0))};
						send(0, last && i == end, timestamp, header, data, p, n);
					}
				}
			}
			// i += 2 plus the loop's step lands on the NAL header, where the search resumes.
			nal = i + 3;
			i += 2;
		}
	}

	// One RTP packet (RFC 3550) in RTSP interleaved framing, on channel 2 x track.
	private void send(int track, boolean marker, long timestamp, byte[] header, byte[] data, int offset, int length) throws IOException {
		// A full fragment is 12 + 2 + 1398 = 1412 bytes, sent as 1416 with the 4-byte framing,
		// which is also what the bitrate counts.
		int size = 12 + header.length + length;
		// '$', the channel, the 16-bit length, then version 2 with no padding, extension or CSRC,
		// the marker and payload type, the sequence number, the timestamp cut to 32 bits and the
		// track's SSRC.
		ByteBuffer packet = ByteBuffer.allocate(4 + size).put((byte) '$').put((byte) (2 * track)).putShort((short) size).put((byte) 0x80)
				.put((byte) ((marker ? 0x80 : 0) | 96 + track)).putShort((short) mSequence[track]++).putInt((int) timestamp).putInt(mSsrc[track]);
		mOutput.write(packet.put(header).put(data, offset, length).array());
		mBytesSent.addAndGet(4 + size);
	}
}
