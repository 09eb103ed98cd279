/*
 * Gathers what a Session needs on one shared instance and hands it to the Session constructor in
 * build. Each setter returns the builder for chaining; the audio encoder, video encoder and
 * orientation setters keep nothing. Values persist between builds, and build checks nothing, so a
 * value never set reaches Session as null.
 */
package tv.mycube.usb_camera_streaming;

import android.content.Context;

import com.jiangdg.usbcamera.UVCCameraHelper;

import tv.mycube.usb_camera_streaming.audio.AudioQuality;
import tv.mycube.usb_camera_streaming.video.VideoQuality;

public class SessionBuilder {
	public static final int AUDIO_AAC = 5;
	private static final SessionBuilder sInstance = new SessionBuilder();
	private Context mContext;
	private AudioQuality mAudioQuality;
	private VideoQuality mVideoQuality;
	private UVCCameraHelper mCameraHelper;
	private Session.Callback mCallback;

	public static SessionBuilder getInstance() {
		return sInstance;
	}

	public SessionBuilder setContext(Context context) {
		mContext = context;
		return this;
	}

	// AAC is the only audio encoder
	public SessionBuilder setAudioEncoder(int encoder) {
		return this;
	}

	public SessionBuilder setAudioQuality(AudioQuality quality) {
		mAudioQuality = quality;
		return this;
	}

	public SessionBuilder setVideoQuality(VideoQuality quality) {
		mVideoQuality = quality;
		return this;
	}

	// the camera's own H.264
	public SessionBuilder setVideoEncoder() {
		return this;
	}

	public SessionBuilder setCameraHelper(UVCCameraHelper helper) {
		mCameraHelper = helper;
		return this;
	}

	// the camera's frames are sent as they come
	public SessionBuilder setPreviewOrientation(int orientation) {
		return this;
	}

	public SessionBuilder setCallback(Session.Callback callback) {
		mCallback = callback;
		return this;
	}

	public Session build() {
		return new Session(mContext, mCameraHelper, mAudioQuality, mVideoQuality, mCallback);
	}
}
