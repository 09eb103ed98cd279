// Stand-in for the UVC camera library's camera chooser: its parent interface.
package com.serenegiant.usb;

public class CameraDialog {
	public interface CameraDialogParent {
		USBMonitor getUSBMonitor();

		void onDialogResult(boolean canceled);
	}
}
