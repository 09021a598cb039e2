/*
 * Keeps the application context and package name in static fields and reads application meta-data
 * from the manifest through them.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用包信息：包名、上下文与清单中的meta-data
 */
public class AndroidResources {
	public static String packageName = null;
	public static Context sContext = null;

	public static void initAndroidResources(Context context) {
		// Prefers the application context so no activity is kept in a static field.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		packageName = context.getPackageName();
	}

	/**
	 * 读取application节点下的meta-data，不存在时返回null
	 */
	public static String getMetaValue(String key) {
		// Returns null until initAndroidResources has run.
		if (sContext == null) {
			return null;
		}
		try {
			ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.containsKey(key)) {
				Object value = meta.get(key);
				// Non-string values become text, e.g. integer meta-data 123 returns "123".
				return value == null ? null : String.valueOf(value);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
