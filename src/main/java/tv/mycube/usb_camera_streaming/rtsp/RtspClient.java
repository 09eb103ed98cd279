/*
 * Publishes a Session to an RTSP server over one TCP connection: startStream sends ANNOUNCE with
 * the session's SDP, a SETUP per track on interleaved channels, and RECORD, then hands the
 * socket's output to the session, whose RTP then shares that connection. stopStream stops the
 * session and sends TEARDOWN. Both run on one worker thread, so their steps never overlap, and
 * failures reach the callback on the main thread. The setters must be called before startStream,
 * since the worker reads the fields when it runs.
 */
package tv.mycube.usb_camera_streaming.rtsp;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.mycube.usb_camera_streaming.Session;

public class RtspClient {
	public static final int ERROR_CONNECTION_FAILED = 1;
	/**
	 * 554 is the standard RTSP port; the 5000 ms limit covers the connect and each reply read, so
	 * a silent server fails the request.
	 */
	private static final int PORT = 554, TIMEOUT = 5000;

	public interface Callback {
		void onRtspUpdate(int message, Exception exception);
	}

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Session mSession;
	private Callback mCallback;
	private String mAppType, mAppVersion, mServerAddress, mStreamCode, mSessionId;
	private Socket mSocket;
	private BufferedReader mInput;
	/**
	 * Raised before each request and reset per connection, so ANNOUNCE is always CSeq 1.
	 */
	private int mCSeq;

	public void setSession(Session session) {
		mSession = session;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void setAppType(String appType) {
		mAppType = appType;
	}

	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}

	public void setServerAddress(String serverAddress) {
		mServerAddress = serverAddress;
	}

	public void setStreamCode(String streamCode) {
		mStreamCode = streamCode;
	}

	public boolean isStreaming() {
		return mSession.isStarted();
	}

	public void startStream() {
		mExecutor.execute(() -> {
			try {
				// Closes any earlier connection before opening a new one.
				close();
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(mServerAddress, PORT), TIMEOUT);
				mSocket.setSoTimeout(TIMEOUT);
				mInput = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
				mCSeq = 0;
				// Cleared so the new connection takes its Session ID from its own replies.
				mSessionId = null;
				String sdp = mSession.getSessionDescription();
				// length() counts characters, which equal bytes because the SDP is ASCII.
				request("ANNOUNCE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n", sdp);
				// Channels 0-1 for track 0 and 2-3 for track 1 match the channel 2 x track that
				// Session frames each packet with.
				for (int track = 0; track < 2; track++)
					request("SETUP", "/trackID=" + track, "Transport: RTP/AVP/TCP;unicast;interleaved=" + 2 * track + "-" + (2 * track + 1) + ";mode=record\r\n", "");
				request("RECORD", "", "Range: npt=0.000-\r\n", "");
				// Reached only after RECORD succeeds; from here no server reply is read.
				mSession.start(mSocket.getOutputStream());
			} catch (Exception e) {
				// Any failure, a non-200 reply or a timeout included, closes the socket before the
				// session was started.
				close();
				mMainHandler.post(() -> mCallback.onRtspUpdate(ERROR_CONNECTION_FAILED, e));
			}
		});
	}

	public void stopStream() {
		mExecutor.execute(() -> {
			// Stopped first: Session.stop waits out a frame being written and no frame follows, so
			// TEARDOWN's bytes never land inside an RTP packet.
			mSession.stop();
			try {
				// a gateway may answer with an error or by closing: no reply is read
				send("TEARDOWN", "", "", "");
			} catch (IOException ignored) {
			}
			close();
		});
	}

	public void release() {
		if (isStreaming()) stopStream();
		// shutdown still runs the stopStream queued just before it.
		mExecutor.shutdown();
	}

	private void request(String method, String path, String headers, String body) throws IOException {
		send(method, path, headers, body);
		String status = mInput.readLine(), line;
		while ((line = mInput.readLine()) != null && !line.isEmpty()) {
			// Only the first Session header is kept, up to any ';', so "Session: 4711;timeout=60"
			// gives 4711.
			if (mSessionId == null && line.regionMatches(true, 0, "Session:", 0, 8))
				mSessionId = line.substring(8).split(";")[0].trim();
		}
		// \b makes 200 a whole code; "RTSP/1.0 404 Not Found" throws "ANNOUNCE failed: RTSP/1.0
		// 404 Not Found".
		if (status == null || !status.matches("RTSP/1.0 200\\b.*"))
			throw new IOException(method + " failed: " + (status == null ? "connection closed" : status));
	}

	private void send(String method, String path, String headers, String body) throws IOException {
		String request = method + " rtsp://" + mServerAddress + ":" + PORT + "/" + mStreamCode + path + " RTSP/1.0\r\nCSeq: " + ++mCSeq
				+ "\r\nUser-Agent: " + mAppType + "/" + mAppVersion + "\r\n" + (mSessionId == null ? "" : "Session: " + mSessionId + "\r\n")
				+ headers + "\r\n" + body;
		mSocket.getOutputStream().write(request.getBytes());
	}

	private void close() {
		try {
			// Errors on closing are ignored, and the field is cleared either way.
			if (mSocket != null) mSocket.close();
		} catch (IOException ignored) {
		}
		mSocket = null;
	}
}
