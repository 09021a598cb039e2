/*
 * Named string stores kept in private SharedPreferences of the global AndroidResources.sContext,
 * plus opening of asset files; every method needs that context to be set first.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * 按名称存取的键值数据（SharedPreferences），以及assets读取
 */
public class PlatformUtil {
	public static SharedPreferences getOrCreateBundle(String name) {
		return AndroidResources.sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getBundleData(String name, String key) {
		return getOrCreateBundle(name).getString(key, null);
	}

	public static void setBundleData(String name, String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns.
		getOrCreateBundle(name).edit().putString(key, value).commit();
	}

	public static void removeBundleData(String name, String key) {
		getOrCreateBundle(name).edit().remove(key).commit();
	}

	/**
	 * 打开assets中的文件，不存在时返回null
	 */
	public static InputStream getInputStream(String assetsPath) {
		try {
			return AndroidResources.sContext.getAssets().open(assetsPath);
		} catch (IOException e) {
			return null;
		}
	}
}
