/*
 * Log wrapper in which debug output depends on a flag set from the app's debuggable bit or the
 * tag's log level, while info and error output is always written.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";
	/**
	 * True until initLogger runs, so debug lines before initialization are logged.
	 */
	private static boolean sDebug = true;

	public static void initLogger(Context context) {
		sDebug = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			// String.valueOf lets a null message log as "null" instead of throwing.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
