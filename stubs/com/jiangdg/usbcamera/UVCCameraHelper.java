// Stand-in for the UVC camera library's helper (no registry serves it; no USB camera here): devices and
// permission come from Android's UsbManager; an open, previewing camera hands out blank encoded frames.
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.IOException;
import java.util.ArrayList;

public class UVCCameraHelper {
	public static final int FRAME_FORMAT_MJPEG = 1;
	private static final UVCCameraHelper sInstance = new UVCCameraHelper();
	private final USBMonitor mUSBMonitor = new USBMonitor();
	private int mWidth, mHeight;
	private Activity mActivity;
	private UsbManager mUsbManager;
	private OnMyDevConnectListener mListener;
	private volatile UsbDevice mDevice;
	private volatile boolean mPreview;
	private volatile AbstractUVCCameraHandler.OnEncodeResultListener mPusher;

	public interface OnMyDevConnectListener {
		void onAttachDev(UsbDevice device) throws IOException;

		void onDettachDev(UsbDevice device);

		void onConnectDev(UsbDevice device, boolean isConnected);

		void onDisConnectDev(UsbDevice device);

		void onResolutionChange(int resolutionId);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
				try {
					mListener.onAttachDev(device);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (device.equals(mDevice)) {
					release();
					mListener.onDisConnectDev(device);
				}
				mListener.onDettachDev(device);
			}
		}
	};

	public static UVCCameraHelper getInstance() {
		return sInstance;
	}

	/**
	 * Ignores the format in this stub; the library's helper keeps it for opening the camera.
	 */
	public void setDefaultFrameFormat(int format) {
	}

	// A preset such as "1080P": the height, with the width for 16:9.
	public void setDefaultResolution(String preset) {
		mHeight = Integer.parseInt(preset.replaceAll("\\D", ""));
		mWidth = mHeight * 16 / 9;
	}

	public void initUSBMonitor(Activity activity, CameraViewInterface view, OnMyDevConnectListener listener) {
		mActivity = activity;
		mListener = listener;
		mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	}

	public void registerUSB() {
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		for (UsbDevice device : mUsbManager.getDeviceList().values())
			mReceiver.onReceive(mActivity, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public void unregisterUSB() {
		mActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Shows no dialog in this stub and only checks the permission already held, reporting at once;
	 * the library asks the user through its USBMonitor.
	 */
	public void requestPermission(int index) {
		UsbDevice device = new ArrayList<>(mUsbManager.getDeviceList().values()).get(index);
		boolean granted = mUsbManager.hasPermission(device);
		if (granted) {
			mDevice = device;
			mPreview = true;
		}
		mListener.onConnectDev(device, granted);
	}

	public boolean isCameraOpened() {
		return mDevice != null;
	}

	/**
	 * Ignores the view in this stub; the library starts the camera's preview on it.
	 */
	public void startPreview(CameraViewInterface view) {
		mPreview = true;
	}

	public void stopPreview() {
		mPreview = false;
	}

	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	public void release() {
		mDevice = null;
		mPreview = false;
		mPusher = null;
	}

	public void startPusher(final AbstractUVCCameraHandler.OnEncodeResultListener pusher) {
		mPusher = pusher;
		new Thread(() -> {
			// 30 video frames a second and one AAC frame per 1024 samples at 48 kHz, each at its time in microseconds
			for (long video = 0, audio = 0, start = System.nanoTime() / 1000; mPusher == pusher; ) {
				boolean isVideo = video * 25 <= audio * 16;
				long time = isVideo ? video++ * 100000 / 3 : audio++ * 64000 / 3;
				try {
					Thread.sleep(Math.max(0, start + time - System.nanoTime() / 1000) / 1000);
				} catch (InterruptedException e) {
					return;
				}
				// Annex-B start code, then an IDR slice header once a second, else a non-IDR one
				byte[] frame = new byte[isVideo ? 5 + mWidth * mHeight / 100 : 256];
				if (isVideo) {
					frame[3] = 1;
					frame[4] = (byte) (video % 30 == 1 ? 0x65 : 0x41);
				}
				if (mDevice != null && mPreview && mPusher == pusher) pusher.onEncodeResult(frame, 0, frame.length, time, isVideo ? 1 : 0);
			}
		}).start();
	}

	public void stopPusher() {
		mPusher = null;
	}
}
