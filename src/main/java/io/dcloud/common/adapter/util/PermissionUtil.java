/*
 * Answers a permission request at once: usePermission maps a short name to a full Android
 * permission, checks it on the activity and calls onGranted or onDenied synchronously, while
 * clearPermission wipes an app's stored permission preferences.
 */
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查。STORAGE：流应用文件都在应用私有目录，不需要运行时权限
 */
public class PermissionUtil {
	public static abstract class Request {
		public abstract void onGranted(String streamPerName);

		public abstract void onDenied(String streamPerName);
	}

	public static void usePermission(Activity activity, boolean showTips, String streamPerName, Request request) {
		// STORAGE maps to null and so is always granted; any other name, e.g. CAMERA, becomes
		// android.permission.CAMERA.
		String permission = "STORAGE".equals(streamPerName) ? null : "android.permission." + streamPerName;
		if (permission == null || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			request.onGranted(streamPerName);
		} else {
			request.onDenied(streamPerName);
		}
	}

	/**
	 * 删除某个应用记录的全部权限信息
	 */
	public static void clearPermission(Context context, String appid) {
		context.getSharedPreferences(appid + "_permission", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
