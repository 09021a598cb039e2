/*
 * Collects stream-app timing and diagnostic data. PointTime keeps named timestamp arrays and a
 * list of error records in static in-memory collections, PointTimeExt appends timestamps per
 * appid, and per-app status flags and strings live in a private preferences file named
 * stream_point_ plus the appid. The static collections are guarded by synchronized static methods,
 * but point on an instance writes its array without a lock.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 流应用打点：计时点与错误信息保存在内存中，按应用的数据保存在SharedPreferences
 */
public class TestUtil {
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static void record(String tag, String msg) {
		Log.i("TestUtil", tag + ": " + msg);
	}

	public static class DCErrorInfo {
		public int code;
		public int type;

		public DCErrorInfo(int code, int type) {
			this.code = code;
			this.type = type;
		}
	}

	public static class PointTime {
		/**
		 * Keyed by point name; no method here removes entries, so they last for the life of the
		 * process.
		 */
		private static final HashMap<String, PointTime> sPoints = new HashMap<String, PointTime>();
		private static final List<DCErrorInfo> sErrors = new ArrayList<DCErrorInfo>();
		/**
		 * One slot per step index; a slot stays 0 until point writes it.
		 */
		private final long[] mTimes;

		private PointTime(int count) {
			mTimes = new long[count];
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPoints.containsKey(name);
		}

		public static synchronized void createPointTime(String name, int count) {
			// Replaces any entry of the same name, discarding its recorded times.
			sPoints.put(name, new PointTime(count));
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPoints.get(name);
		}

		/** 重新开始计时 */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPoints.get(name);
			if (pt != null) {
				// Reuses the old slot count, so a 5-slot tracker becomes a fresh tracker with 5
				// zeroed slots.
				createPointTime(name, pt.mTimes.length);
			}
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrors.add(info);
		}

		public void point(int index) {
			point(index, System.currentTimeMillis());
		}

		public void point(int index, long time) {
			// Out-of-range indexes are ignored silently, e.g. index 5 on a 5-slot tracker.
			if (index >= 0 && index < mTimes.length) {
				mTimes[index] = time;
			}
		}

		private static android.content.SharedPreferences data(Context context, String appid) {
			return context.getSharedPreferences("stream_point_" + appid, Context.MODE_PRIVATE);
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			// Flags are booleans under status_ plus the status name; an absent flag reads as
			// false.
			return data(context, appid).getBoolean("status_" + status, false);
		}

		public static void deleteStreamAppStatus(Context context, String appid, String status) {
			data(context, appid).edit().remove("status_" + status).commit();
		}

		public static String getData(Context context, String appid, String key) {
			return data(context, appid).getString(key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			// commit writes synchronously before returning.
			data(context, appid).edit().putString(key, value).commit();
		}
	}

	/**
	 * 按应用记录下载过程中的时间点
	 */
	public static class PointTimeExt {
		private static final HashMap<String, List<Long>> sPoints = new HashMap<String, List<Long>>();

		/**
		 * The first call for an appid creates its list; each later call appends one more
		 * timestamp.
		 */
		public static synchronized void point(String appid) {
			List<Long> list = sPoints.get(appid);
			if (list == null) {
				list = new ArrayList<Long>();
				sPoints.put(appid, list);
			}
			list.add(System.currentTimeMillis());
		}
	}
}
