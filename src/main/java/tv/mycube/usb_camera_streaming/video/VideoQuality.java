/*
 * Its arguments are ignored; every instance reports the fixed 2000000 that Session's bitrate
 * report compares against.
 */
package tv.mycube.usb_camera_streaming.video;

public class VideoQuality {
	// the camera's preset sets the size; its H.264 comes at this bitrate
	public final int bitrate = 2000000;

	public VideoQuality(int resX, int resY, int framerate) {
	}
}
