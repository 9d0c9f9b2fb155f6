/*
 * Static logging facade over android.util.Log that puts a fixed prefix on every tag and, in debug
 * mode, also appends each message with a timestamp to a shared in-memory buffer. The static
 * initializer creates that buffer, and a timer that calls writeToFile every 30 seconds, only when
 * isDebugMode returns true. buffer depends on that setup having run. Info-level calls reach Log in
 * every mode, while the other levels return early unless debug mode is on.
 */
package ir.pellavo.util;

import android.util.Log;

import ir.pellavo.core.NinjaApp;
import ir.pellavo.ui.customui.Toaster;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Logger {

	private static final String TAG = "BoomLogger: ";
	public static final boolean SEND_EXCEPTION_MODE = false;
	private static Timer timer;
	private static StringBuffer stringBuffer;

	static {
		// The buffer and timer are created only here, so every path into buffer() first checks
		// isDebugMode.
		if (isDebugMode()) {
			enableSaveOnStorage();
		}
	}

	private static boolean isDebugMode() {
		return false;
	}

	public static void e(String message) {

		// The error, warn, debug and verbose methods skip both Log and the buffer outside debug
		// mode.
		if (!isDebugMode()) { return; }

		Log.e(TAG, message);
		buffer(message);

	}

	public static void w(String message) {

		if (!isDebugMode()) { return; }

		Log.w(TAG, message);
		buffer(message);
	}

	/**
	 * Unlike the other levels, info goes to Log in every mode; only the buffering depends on debug
	 * mode.
	 */
	public static void i(String message) {
		Log.i(TAG, message);
		if (isDebugMode()) {
			buffer(message);
		}
	}

	public static void d(String message) {

		if (!isDebugMode()) { return; }

		Log.d(TAG, message);
		buffer(message);
	}

	public static void v(String message) {

		if (!isDebugMode()) { return; }

		Log.v(TAG, message);
		buffer(message);
	}

	public static void e(String subTag, String message) {

		if (!isDebugMode()) { return; }

		// The sub-tag is appended to the fixed prefix, so subTag "Net" gives the tag "BoomLogger:
		// Net". In the buffer it becomes a "Net: " prefix on the message.
		Log.e(TAG + subTag, message);
		buffer(subTag + ": " + message);

	}

	public static void w(String subTag, String message) {

		if (!isDebugMode()) { return; }

		Log.w(TAG + subTag, message);
		buffer(subTag + ": " + message);

	}

	public static void i(String subTag, String message) {
		Log.i(TAG + subTag, message);
		if (isDebugMode()) {
			buffer(subTag + ": " + message);
		}
	}

	public static void d(String subTag, String message) {

		if (!isDebugMode()) { return; }

		Log.d(TAG + subTag, message);
		buffer(subTag + ": " + message);

	}

	public static void v(String subTag, String message) {

		if (!isDebugMode()) { return; }

		Log.v(TAG + subTag, message);
		buffer(subTag + ": " + message);

	}

	private static void toastIfNeeded(String message) {
		try {
			Toaster.toast(NinjaApp.getAppContext(), message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void buffer(String message) {
		// Each entry is the Date string, three spaces, the message and a CRLF. StringBuffer
		// synchronizes appends made from different threads.
		stringBuffer.append(new Date().toString() + "   ").append(message).append("\r\n");
	}

	private static void enableSaveOnStorage() {
		stringBuffer = new StringBuffer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				writeToFile();
			}
		};
		timer = new Timer();
		// The first run happens immediately, then it repeats every 30000 ms on the Timer's own
		// background thread.
		timer.schedule(task, 0, 30 * 1000);
	}

	public static void writeToFile() {
	}

}
