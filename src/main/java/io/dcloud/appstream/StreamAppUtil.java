package io.dcloud.appstream;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

/**
 * 启动相关的工具方法
 */
public class StreamAppUtil {
	private static final String SCHEME = "streamapp://";
	/**
	 * Set by the first printTimeLine call, so all later times are relative to that call.
	 */
	private static long sStartTime = 0;

	/**
	 * streamapp://APPID?... 中的APPID
	 */
	public static String getAppidFromString(String s) {
		if (s == null || !s.startsWith(SCHEME)) {
			return null;
		}
		String rest = s.substring(SCHEME.length());
		for (char c : new char[] { '?', '/', '&', '#' }) {
			int index = rest.indexOf(c);
			if (index >= 0) {
				rest = rest.substring(0, index);
			}
		}
		return rest;
	}

	public static String getAppidFromScheme(Intent intent) {
		return getAppidFromString(intent.getDataString());
	}

	public static String getAppidFromIntenData(Intent intent) {
		return getAppidFromScheme(intent);
	}

	/**
	 * 应用文件已全部下载（有完成标记）
	 */
	public static boolean checkAppisInstalledByID(String appid) {
		// An empty appid is reported as not installed without touching the file system.
		return !TextUtils.isEmpty(appid) && AppStreamUtils.hasCompletedFile(appid);
	}

	public static int getDeivceSuitablePixel(Context context, int dp) {
		// Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 + 0.5 = 15.5, truncated
		// to 15.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getDeviceScreenWidth(Context context) {
		return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
	}

	public static void printTimeLine(String msg) {
		long now = System.currentTimeMillis();
		if (sStartTime == 0) {
			sStartTime = now;
		}
		Log.i("TimeLine", (now - sStartTime) + "ms " + msg);
	}

	/**
	 * 没有GPS的设备需要给应用注入定位JS
	 */
	public static void deviceInjectionGeoLocationJs(Context context) {
		// The global flag is true exactly when the device reports no GPS feature.
		BaseInfo.injectionGeolocationJS = !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
}
