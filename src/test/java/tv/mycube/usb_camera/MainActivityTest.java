/*
 * Runs MainActivity under Robolectric with a ShadowUsbManager device as the camera and, where
 * streaming is tested, a gateway thread on loopback port 554 that records every RTSP request and
 * the start of every interleaved RTP packet. Tests cover the permission request and stream-code
 * panel, USB attach and detach, a full stream checked down to packet bytes and bitrate text,
 * connection failures, and crash logging. The camera helper is a process-wide singleton, released
 * before each test, and main-looper work runs only when the test idles the looper.
 */
package tv.mycube.usb_camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private String[] permissions;
	private final ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
	private final UsbDevice camera = Shadow.newInstanceOf(UsbDevice.class);
	/**
	 * Appended by the gateway thread while the test thread reads them, hence copy-on-write lists.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>(), channels = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Every permission the manifest requests, granted by default; one test denies them again.
		permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		// newInstanceOf skips the constructor, so the name is set by hand; UsbDevice.equals
		// compares names, which the helper's detach check relies on.
		ReflectionHelpers.setField(camera, "mName", "/dev/bus/usb/001/002");
		// Clears any device, preview and pusher an earlier test left on the singleton.
		UVCCameraHelper.getInstance().release();
	}

	private ActivityController<MainActivity> launch(Boolean cameraPermission) {
		// null adds no device; true or false sets whether the app holds USB permission for it.
		if (cameraPermission != null) usb.addOrUpdateUsbDevice(camera, cameraPermission);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private void usbBroadcast(String action) {
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, camera));
		// Idling runs the receiver and whatever it posts before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 100 x 50 ms = 5 s, idling the main looper each time so posted callbacks
		// run; the final assert fails on timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String dialogMessage() {
		// Empty until a dialog has shown, so polling predicates need no null check.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// A gateway on 127.0.0.1:554 giving each request this status line
	private ServerSocket gateway(String status) throws Exception {
		ServerSocket server = new ServerSocket(554, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Keeps accepting, one connection at a time, until the test closes the server, which
			// makes accept throw.
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					for (int first; (first = in.read()) >= 0; ) {
						if (first == '$') {
							// Records the channel and the first 16 bytes: the 12-byte RTP header
							// and 4 payload bytes.
							channels.add(in.read() + " " + HexFormat.of().formatHex(in.readNBytes(in.readUnsignedShort()), 0, 16));
							continue;
						}
						// The first byte was consumed to tell RTP from RTSP, so it is put back
						// before the request line.
						String request = (char) first + in.readLine(), line;
						while (!(line = in.readLine()).isEmpty()) request += "\n" + line;
						// The body is read by its Content-Length, 0 when that header is absent.
						int length = request.contains("Content-Length") ? Integer.parseInt(request.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
						requests.add(request + "\n" + new String(in.readNBytes(length)));
						// Every request gets the same reply, CSeq 1 included, with a Session
						// header the client is expected to echo.
						socket.getOutputStream().write((status + "\r\nCSeq: 1\r\nSession: 4711;timeout=60\r\n\r\n").getBytes());
					}
				} catch (Exception ignored) {
				}
			}
		}).start();
		return server;
	}

	@Test
	public void launchRequestsPermissionsThenWiresTheStreamCodePanel() {
		// Denied at launch, so the activity must ask for them.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
		MainActivity activity = launch(null).get();
		assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.mButtonSettings.performClick();
		assertEquals(View.VISIBLE, activity.mLayoutServerSettings.getVisibility());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		// Request code 1 and an all-zero result, since PERMISSION_GRANTED is 0.
		activity.onRequestPermissionsResult(1, permissions, new int[permissions.length]);
		assertEquals(activity.getString(R.string.default_stream_code), activity.mEditTextURI.getText().toString());
		activity.mButtonSettings.performClick();
		assertEquals(View.GONE, activity.mLayoutServerSettings.getVisibility());
		activity.mButtonSettings.performClick();
		activity.mEditTextURI.setText(" AbC ");
		activity.mButtonSave.performClick();
		assertEquals(View.GONE, activity.mLayoutServerSettings.getVisibility());
		// Saved exactly as typed; the streaming test expects spaces and capitals gone only from
		// the URL.
		assertEquals(" AbC ", PreferenceManager.getDefaultSharedPreferences(context).getString("uri", null));
	}

	@Test
	public void usbCameraConnectsBlocksBackAndDetaches() {
		// The device is present at launch with USB permission granted.
		MainActivity activity = launch(true).get();
		assertTrue(ShadowToast.showedToast("Attaching USB camera ..."));
		activity.onBackPressed();
		assertEquals("Detach USB device to go back to the launching page.", ShadowToast.getTextOfLatestToast());
		usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		assertTrue(ShadowToast.showedToast("Detaching USB camera ..."));
		assertEquals("USB camera is detached. ", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isCameraOpened());

		// Re-attached without permission, the camera is expected to fail to connect, and Start to
		// leave the progress bar hidden.
		usb.addOrUpdateUsbDevice(camera, false);
		usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertEquals("fail to connect,please check resolution params", ShadowToast.getTextOfLatestToast());
		activity.mButtonStart.performClick();
		assertEquals(View.GONE, activity.mProgressBar.getVisibility());
	}

	@Test
	public void streamsTheSavedCodeToTheGatewayUntilStopped() throws Exception {
		// Saved before launch; with a code saved the settings panel is expected hidden.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uri", " AbC ").commit();
		try (ServerSocket server = gateway("RTSP/1.0 200 OK")) {
			ActivityController<MainActivity> controller = launch(true);
			MainActivity activity = controller.get();
			assertEquals(View.GONE, activity.mLayoutServerSettings.getVisibility());
			activity.mButtonStart.performClick();
			// More than 15 packets means indices 0 to 15 exist: 15 video fragments and the first
			// audio packet.
			await(() -> channels.size() > 15 && activity.mProgressBar.getVisibility() == View.GONE);
			String url = "rtsp://127.0.0.1:554/abc", all = String.join("\n", requests);
			// The code reaches the URL trimmed and lower-cased; 4711 is the ID from the gateway's
			// first reply, repeated on later requests.
			assertTrue(all, all.matches("(?s)ANNOUNCE " + url + " RTSP/1.0\nCSeq: 1\nUser-Agent: android_usb/1.0.1\n.*H264/90000.*mpeg4-generic/48000.*"
					+ "SETUP " + url + "/trackID=0 .*interleaved=0-1.*SETUP " + url + "/trackID=1 .*Session: 4711\n.*RECORD " + url + " .*"));
			// 1080P: the first IDR NAL unit in 15 FU-A fragments, then the first AAC frame
			String rtp = channels.get(0) + "," + channels.get(14) + "," + channels.get(15);
			// Channel 0, 0x80, type 96 without marker (60), sequence 0, timestamp 0, any SSRC,
			// then 7c85; packet 14 has the marker (e0), sequence 0x0e and 7c45; the audio packet
			// is on channel 2 with marker and type 97 (e1) and AU header 00100800 for 256 bytes.
			assertTrue(rtp, rtp.matches("0 806000000{8}\\w{8}7c850000,0 80e0000e0{8}\\w{8}7c450000,2 80e100000{8}\\w{8}00100800"));
			assertEquals(R.drawable.ic_switch_video_active, shadowOf(activity.mButtonStart.getDrawable()).getCreatedFromResId());
			// a second of 1080P frames is over half the configured bitrate, an instant under it
			String lines = "";
			// The main looper's clock moves only when idled, so idleFor fires each report, while
			// real sleeps let the pusher, which keeps real time, send about 30 x 20741 bytes, near
			// 4977840 bits; second 2 has no sleep, so almost nothing was counted.
			for (int second = 1; second <= 4; second++) {
				if (second != 2) Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				lines += activity.mTextBitrate.getText() + ",";
			}
			assertTrue(lines, lines.matches("Bitrate: [1-9]\\d+ kbps,Poor network detected. This may reduce video quality.,(Bitrate: [1-9]\\d+ kbps,){2}"));
			controller.pause();
			assertEquals("Leaving the app stops streaming.", ShadowToast.getTextOfLatestToast());

			activity.mButtonStart.performClick();
			// The four handshake requests plus TEARDOWN, whose reply the client never reads.
			await(() -> requests.size() == 5 && activity.mProgressBar.getVisibility() == View.GONE);
			assertTrue(requests.get(4).startsWith("TEARDOWN " + url + " "));
			assertEquals(R.drawable.ic_switch_video, shadowOf(activity.mButtonStart.getDrawable()).getCreatedFromResId());
			controller.destroy();
			assertFalse(activity.isCameraOpened());
		}
	}

	@Test
	public void failedConnectionShowsTheErrorAndReenablesStart() throws Exception {
		MainActivity activity = launch(true).get();
		// Nothing listens on 554 yet, so the connect is refused and its message shown.
		activity.mButtonStart.performClick();
		await(() -> dialogMessage().contains("Connection refused"));
		try (ServerSocket server = gateway("RTSP/1.0 404 Not Found")) {
			activity.mButtonStart.performClick();
			// The exact IOException text RtspClient.request builds from the status line.
			await(() -> dialogMessage().equals("ANNOUNCE failed: RTSP/1.0 404 Not Found"));
		}
		assertEquals(View.GONE, activity.mProgressBar.getVisibility());
	}

	@Test
	public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
		Throwable[] passedOn = new Throwable[1];
		// Set before launch, so the handler the activity installs takes this one as the default to
		// pass on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		MainActivity activity = launch(null).get();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("camera gone");
		});
		thread.start();
		// join returns only after the uncaught handler has run on the dying thread, so the log
		// exists by then.
		thread.join();
		assertEquals("camera gone", passedOn[0].getMessage());
		String log = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "crash.log").toPath()));
		// printStackTrace starts with the exception's type and message.
		assertTrue(log, log.startsWith("java.lang.IllegalStateException: camera gone"));
	}
}
