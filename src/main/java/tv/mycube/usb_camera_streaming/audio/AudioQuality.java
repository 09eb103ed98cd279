/*
 * Holds the sampling rate, which sets Session's SDP and audio RTP clock, and the bit rate.
 */
package tv.mycube.usb_camera_streaming.audio;

public class AudioQuality {
	public final int samplingRate, bitRate;

	public AudioQuality(int samplingRate, int bitRate) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
	}
}
