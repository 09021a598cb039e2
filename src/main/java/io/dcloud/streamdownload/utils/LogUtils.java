/*
 * Writes debug log lines under two tags, one for downloads and one for running apps.
 */
package io.dcloud.streamdownload.utils;

import android.util.Log;

public class LogUtils {
	public static void debugDownloadMsg(String msg) {
		Log.d("stream_download", msg);
	}

	public static void debugStreamMsg(String msg) {
		Log.d("stream_app", msg);
	}
}
