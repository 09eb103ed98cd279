// Stand-in for the UVC camera library's camera handler: its encoded-frame listener.
package com.serenegiant.usb.common;

/**
 * Only the listener here; the library's class is a Handler driving the camera.
 */
public abstract class AbstractUVCCameraHandler {
	public interface OnEncodeResultListener {
		void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);
	}
}
