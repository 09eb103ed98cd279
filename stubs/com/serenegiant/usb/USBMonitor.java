// Stand-in for the UVC camera library's USB monitor, handed out by UVCCameraHelper.
package com.serenegiant.usb;

/**
 * Empty here, unlike the library's USBMonitor, which tracks devices and requests permission.
 */
public class USBMonitor {
}
