/*
 * Appends every uncaught exception's stack trace to crash.log in the app's external files folder,
 * then passes it to whichever handler was the default when this one was built.
 */
package tv.mycube.usb_camera;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public CustomExceptionHandler(Context context) {
		mContext = context;
		// Read at construction, before this instance is installed as the default, so the earlier
		// handler's usual crash behaviour still follows the log.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The true flag opens the file for appending, so each crash adds to the log.
		try (PrintWriter writer = new PrintWriter(new FileWriter(mContext.getExternalFilesDir(null) + "/crash.log", true))) {
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, throwable);
	}
}
