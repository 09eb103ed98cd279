/*
 * An activity that shows a live preview from a USB (UVC) camera and streams it with audio to an
 * RTSP server. onCreate binds the views and sets the camera helper to MJPEG at a saved resolution;
 * once every permission is granted, createSession builds a Session (AAC audio, 1280x720 video at
 * 30 fps) and an RtspClient around it. The USB listener and surface callbacks set isRequest and
 * isPreview, and both must be true before the start button calls toggleStream. Session and RTSP
 * callbacks then reset the progress bar and the start button's lock. USB is registered in onStart,
 * unregistered in onStop and released in onDestroy.
 */
package tv.mycube.usb_camera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.mycube.usb_camera_streaming.Session;
import tv.mycube.usb_camera_streaming.SessionBuilder;
import tv.mycube.usb_camera_streaming.audio.AudioQuality;
import tv.mycube.usb_camera_streaming.rtsp.RtspClient;
import tv.mycube.usb_camera_streaming.video.VideoQuality;

public class MainActivity extends AppCompatActivity implements CameraDialog.CameraDialogParent,
		CameraViewInterface.Callback, View.OnClickListener, Session.Callback, RtspClient.Callback {

	private final static String APP_TYPE = "android_usb";
	private final static String APP_VERSION = "1.0.1";
	private boolean releaseMode = true;

	private Session mSession = null;
	private RtspClient mClient = null;
	public View mTextureView;
	private UVCCameraHelper mCameraHelper;
	private CameraViewInterface mUVCCameraView;
	/**
	 * Set once a USB device is attached and open permission has been asked for; cleared on detach.
	 * The start button needs it.
	 */
	private boolean isRequest;
	/**
	 * True while the camera is connected or previewing. Set by onConnectDev and onSurfaceCreated,
	 * cleared on detach, failed connect or surface loss.
	 */
	private boolean isPreview;
	public Button mButtonSave;
	public ImageButton mButtonStart, mButtonSettings;
	public FrameLayout mLayoutServerSettings, mFrameLayoutUsbDevice;
	public EditText mEditTextURI;
	public ProgressBar mProgressBar;
	public RadioGroup mRadioGroup;
	public TextView mTextBitrate;
	/**
	 * Locks the start button from toggleStream until a session or RTSP callback reports the
	 * outcome.
	 */
	private Boolean mStartButtonDisabled =false, mIsSessionStarted = false;
	/**
	 * Counts bitrate updates so the low-bandwidth warning shows only on every second update.
	 */
	private int mUpdateCounter = 0;
	/**
	 * One request code covers the whole permission batch, not just audio.
	 */
	private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
	private AlertDialog mDialog;
	public static final String TAG = "MainActivity_USB_CAMERA";
	// usb device is connected or not
	private boolean isUsbConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "on create...");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usbcamera);

		createUI();
		// The texture view is cast to the camera view interface, so the layout view must implement
		// CameraViewInterface or this throws ClassCastException.
		mUVCCameraView = (CameraViewInterface) mTextureView;
		mUVCCameraView.setCallback(this);

		mCameraHelper = UVCCameraHelper.getInstance();
		mCameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_MJPEG);
		SharedPreferences defaultPrefsResolution = PreferenceManager.getDefaultSharedPreferences(this);
		// The resolution preset comes from shared preferences and defaults to "1080P". It applies
		// to the USB camera's capture, while the session encodes at 1280x720.
		String preset = defaultPrefsResolution.getString("usb_resolution", "1080P");

		mCameraHelper.setDefaultResolution(preset);

		// The USB monitor is set up here, but it only receives attach events after registerUSB in
		// onStart.
		mCameraHelper.initUSBMonitor(this, mUVCCameraView, listener);


		// Lets network calls run on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		// Replaces the main thread's StrictMode policy with one that allows network calls, so
		// socket work started from UI callbacks is not flagged.
		StrictMode.setThreadPolicy(policy);

		String[] REQUIRED_SDK_PERMISSIONS = new String[]{Manifest.permission.INTERNET,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				android.Manifest.permission.WAKE_LOCK};
		Log.d(TAG, "to get permission");
		// Buttons get their listeners and the client is created only in createSession. Until then,
		// taps do nothing and mClient stays null.
		if (!hasPermissions(this, REQUIRED_SDK_PERMISSIONS)) {
			Log.d(TAG, "request permission");
			ActivityCompat.requestPermissions(this, REQUIRED_SDK_PERMISSIONS, MY_PERMISSIONS_RECORD_AUDIO);
		} else {
			Log.d(TAG, "permissions allowed");
			Log.d(TAG, "to initialize camera view interface and camera helper");
			createSession();
		}
		// Installed for every thread in the process, not only this activity's thread.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler( this));
		Toast.makeText(this,"Enable \"Do Not Disturb\" on your phone to prevent streaming interruptions.",Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "permissions allowed on request");
		// Checks the returned permission names again rather than reading grantResults. If any
		// permission is still denied, no session is built and the buttons stay inert.
		if (hasPermissions(this, permissions)) {
			createSession();
		}
	}

	private void createUI() {
		Log.d(TAG,"start creating ");
		mTextureView = findViewById(R.id.camera_view_usb_camera);
		mButtonStart = findViewById(R.id.start_usb_camera);
		mButtonSettings = findViewById(R.id.settings_usb_camera);
		mLayoutServerSettings = findViewById(R.id.server_layout_usb_camera);
		mTextBitrate = findViewById(R.id.bitrate_usb_camera);
		mEditTextURI = findViewById(R.id.uri_usb_camera);
		mProgressBar = findViewById(R.id.progress_bar_usb_camera);

		mButtonSave = findViewById(R.id.save_usb_camera);

		mFrameLayoutUsbDevice = findViewById(R.id.frame_layout_usb_device);
		Log.d(TAG,"start creating .. done! ");
	}
	private void createSession(){
		Log.d(TAG, "set click listeners");
		mButtonStart.setOnClickListener(this);
		mButtonSettings.setOnClickListener(this);
		mButtonSave.setOnClickListener(this);

		Log.d(TAG, "configure based on shared preferences");
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String savedUri = defaultPrefs.getString("uri", null);
		// A saved URI means setup was done before, so the server settings panel starts hidden.
		if (savedUri != null)
			mLayoutServerSettings.setVisibility(View.GONE);
		if (!this.releaseMode) {
			// Keys match the "uri" value written by the save button and by toggleStream. The
			// fallback string resource differs by mode.
			this.mEditTextURI.setText( defaultPrefs.getString("uri", this.getString(R.string.default_stream)));


		} else {
			this.mEditTextURI.setText( defaultPrefs.getString(  "uri", this.getString(R.string.default_stream_code)));
		}

		Log.d(TAG, "build session");
		// SessionBuilder is a shared instance, so these settings persist on it. The camera helper
		// is passed in so the session can take frames from the USB camera.
		mSession = SessionBuilder.getInstance()
				.setContext(getApplicationContext())
				.setAudioEncoder(SessionBuilder.AUDIO_AAC)
				.setAudioQuality(new AudioQuality(48000, 128000))
				.setVideoQuality(new VideoQuality(1280, 720, 30))
				.setVideoEncoder()
				.setCameraHelper(mCameraHelper)
				.setPreviewOrientation(0)
				.setCallback(this)
				.build();

		Log.d(TAG, "create rtsp client");
		mClient = new RtspClient();
		// The session must be set before streaming, because the client streams whatever session it
		// holds.
		mClient.setSession(mSession);
		mClient.setCallback(this);
		mClient.setAppType(APP_TYPE);
		mClient.setAppVersion(APP_VERSION);

		Log.d(TAG, "set video quality");
		selectQuality();
		Log.d(TAG, "create done");
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.start_usb_camera:
				// Starts/stops streaming
				mLayoutServerSettings.setVisibility(View.GONE);
				// A tap starts or stops a stream only when no toggle is pending, the camera is
				// previewing and USB permission was requested. Otherwise it only hides the
				// settings panel.
				if (!mStartButtonDisabled && isPreview) {
					 if(isRequest )
					toggleStream();
				}
				break;

			case R.id.settings_usb_camera:
				// Displays the settings menu
				Log.d(TAG, "configure settings");
				if (mLayoutServerSettings.getVisibility() == View.GONE) {
					mLayoutServerSettings.setVisibility(View.VISIBLE);

				} else {
					mLayoutServerSettings.setVisibility(View.GONE);

				}

				break;

			case R.id.save_usb_camera:
				// Saves changes
				mLayoutServerSettings.setVisibility(View.GONE);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// Uses commit, so the URI is written synchronously before the next toggleStream
				// reads the field.
				editor.putString("uri", mEditTextURI.getText().toString());
				editor.commit();
				break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "on start, to register usb");
		if (mCameraHelper != null) {
			Log.d(TAG, "register usb");
			mCameraHelper.registerUSB();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "on stop, to unregister usb");

		if (mCameraHelper != null) {
			mCameraHelper.unregisterUSB();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "on destroy, to release all");

		// Releases the camera helper first, then the client, then the session. The fields are set
		// to null so a late background callback in toggleStream sees no client.
		if (mCameraHelper != null) {
			mCameraHelper.release();
		}
		if (mClient != null) {
			mClient.release();
			mClient = null;
		}
		if (mSession != null) {
			mSession.release();
			mSession = null;
		}
	}

	@Override
	public void onBackPressed() {

		// Back is blocked while streaming or while the camera is open, with a hint for each case.
		if (mClient != null && mClient.isStreaming()) {
			Toast.makeText(this, "Stop streaming before returning to the start page", Toast.LENGTH_SHORT).show();
		} else if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
			Toast.makeText(this, "Detach USB device to go back to the launching page.", Toast.LENGTH_SHORT).show();
		} else {

			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "on pause");

		// Only warns the user; streaming is not stopped here.
		if (mClient != null && mClient.isStreaming()) {
			Toast.makeText(this, "Leaving the app stops streaming.", Toast.LENGTH_SHORT).show();
		}

	}
	private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
		@Override
		public void onAttachDev(UsbDevice device) throws IOException {
			//request open permission
			Log.d(TAG, "attach device onAttachDev");
			// Guarded so repeated attach events ask for open permission only once until the next
			// detach.
			if (!isRequest) {

				isRequest = true;
				if (mCameraHelper != null) {
					Log.d(TAG, "usb request permission");
					mCameraHelper.requestPermission(0);
				}
			}

		}

		@Override
		public void onDettachDev(UsbDevice device) {
			// stop streaming when the camera goes away
			Log.d(TAG, "detach device on main activity");
			if (isRequest) {
				isRequest = false;
				showShortMsg("USB camera is detached. ");
				// Stops an active stream when the camera disappears, since the session would
				// otherwise lose its video source.
				if (mClient != null && mClient.isStreaming()) {
					mClient.stopStream();
				}
			}
			if (isPreview) {
				isPreview = false;
			}
		}

		@Override
		public void onConnectDev(UsbDevice device, boolean isConnected) {
			Log.d(TAG, "connect device");
			// Connection failure clears isPreview, which keeps the start button inert until a
			// later successful connect.
			if (!isConnected) {
				showShortMsg("fail to connect,please check resolution params");
				Log.d(TAG, "connect device failed");
				isPreview = false;
				isUsbConnected = false;
			} else {
				isUsbConnected = true;
				showShortMsg("Attaching USB camera ...");
				Log.d(TAG, "device connecting");
				isPreview = true;
			}
		}

		@Override
		public void onDisConnectDev(UsbDevice device) {
			isUsbConnected = false;
			showShortMsg("Detaching USB camera ..." );
		}

		@Override
		public void onResolutionChange(int resolutionId) {
		}
	};
	/**
	 * permission check
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		// A null context or null list counts as granted. An empty list also returns true because
		// the loop never runs.
		if (context == null || permissions == null) {
			return true;
		}
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void selectQuality() {

		// Sets the same 1280x720 at 30 fps that the builder already applied to the session.
		mSession.setVideoQuality(new VideoQuality(1280, 720, 30));
		Log.d(TAG, "Selected resolution: " + 1280 + "x" + 720 + ":" + 2000000);
	}

	private void enableUI() {
		mButtonStart.setEnabled(true);
	}

	private void initView() {
	}

	public void toggleStream() {
		mProgressBar.setVisibility(View.VISIBLE);
		mStartButtonDisabled = true;

		// The client's own streaming flag decides the direction, so a tap while streaming always
		// stops.
		if (!mClient.isStreaming()) {
			// Stores current URI.

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("uri", mEditTextURI.getText().toString());
			editor.commit();

			String serverAddress = null;
			String streamId =null;
			if (!this.releaseMode) {
				// Parses URI
				Matcher m = Pattern.compile("csp://(.+)/(.+)").matcher(mEditTextURI.getText());
				m.find();
				serverAddress= m.group(1);
				streamId =m.group(2);

			} else {

				Log.d(TAG,"getting gateway information");
				// The code is trimmed and lowercased, so " ABC12 " becomes "abc12".
				streamId = mEditTextURI.getText().toString().trim().toLowerCase();
				Log.d(TAG,"gateway stream code: "+streamId);
				final String code = streamId;
				// resolved off the UI thread, started on it
				new Thread(new Runnable() {
					public void run() {
						String serverAddress;
						try {
							// The DNS lookup runs on a worker thread. If any exception occurs, a
							// fixed fallback address is used so a start is still attempted.
							InetAddress ia = InetAddress.getByName("gateway.streaming.example");
							serverAddress = ia.getHostAddress();
							Log.d(TAG,"gateway ip: "+serverAddress);
						}catch (Exception e){
							serverAddress = "203.0.113.10";
						}

						Log.d(TAG,"gateway ip address: "+serverAddress);
						final String address = serverAddress;
						// The client is configured and started back on the UI thread. The null
						// check covers an activity destroyed while the lookup was running.
						runOnUiThread(new Runnable() {
							public void run() {
								if (mClient != null) {
									mClient.setServerAddress(address);
									mClient.setStreamCode(code);
									mClient.startStream();
								}
							}
						});
					}
				}).start();
				// Returns early so the shared start lines below run only in URI mode.
				return;
			}

			mClient.setServerAddress(serverAddress);
			mClient.setStreamCode(streamId);
			mClient.startStream();

		} else {
			// Stops the stream and disconnects from the RTSP server
			mClient.stopStream();
		}
	}

	private void logError(final String msg) {
		// A plain dialog whose OK button only dismisses it.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}

	@Override
	public void onBitrateUpdate(long bitrate, int lowBandwidth) {
		mUpdateCounter++;
		// When lowBandwidth is 0, even-numbered updates show the warning and odd ones show the
		// rate, so the two alternate. For example, bitrate 2500000 shows "Bitrate: 2500 kbps".
		if (lowBandwidth == 0 && mUpdateCounter % 2 == 0) {
			mTextBitrate.setText("Poor network detected. This may reduce video quality.");
		} else {
			mTextBitrate.setText("Bitrate: " + bitrate / 1000 + " kbps");
		}
	}

	@Override
	public void onSessionStarted() {
		// Successful start: the button shows the active icon and the pending-toggle lock is
		// released.
		enableUI();
		mButtonStart.setImageResource(R.drawable.ic_switch_video_active);
		mProgressBar.setVisibility(View.GONE);
		mStartButtonDisabled = false;
		mIsSessionStarted = true;
	}

	@Override
	public void onSessionStopped() {
		enableUI();
		mButtonStart.setImageResource(R.drawable.ic_switch_video);
		mProgressBar.setVisibility(View.GONE);
		mStartButtonDisabled = false;
		mIsSessionStarted = false;
	}

	@Override
	public void onSessionConfigured() {
	}

	@Override
	public void onSessionError(int reason, int streamId, Exception e) {
		// On a session error, only the busy state is reset; the button icon is left unchanged.
		mProgressBar.setVisibility(View.GONE);
		mStartButtonDisabled = false;
		mIsSessionStarted = false;
	}

	@Override
	public void onRtspUpdate(int message, Exception exception) {
		switch (message) {
			// Only connection failures are handled; other RTSP messages are ignored. exception
			// must be non-null here because its message is shown in a dialog.
			case RtspClient.ERROR_CONNECTION_FAILED:
				mProgressBar.setVisibility(View.GONE);
				mStartButtonDisabled = false;
				mIsSessionStarted = false;
				enableUI();
				logError(exception.getMessage());
				exception.printStackTrace();
				break;
		}
	}


	private void showShortMsg(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public USBMonitor getUSBMonitor() {
		// Lets CameraDialog reach the helper's USB monitor.
		return mCameraHelper.getUSBMonitor();
	}

	@Override
	public void onDialogResult(boolean canceled) {
		if (canceled) {
			showShortMsg("Cancel the operation. ");
		}
	}

	public boolean isCameraOpened() {
		return mCameraHelper.isCameraOpened();
	}

	@Override
	public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
		// Preview starts only if the camera opened before the surface existed. The flag keeps it
		// from being started twice.
		if (!isPreview && mCameraHelper.isCameraOpened()) {
			mCameraHelper.startPreview(mUVCCameraView);
			isPreview = true;
		}
	}

	@Override
	public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

	}

	@Override
	public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
		// Stops preview before the surface goes away, so frames are not drawn to a released
		// surface.
		if (isPreview && mCameraHelper.isCameraOpened()) {
			mCameraHelper.stopPreview();
			isPreview = false;
		}
	}
	@Override
	public void onPreviewStarted() {
	}

}
