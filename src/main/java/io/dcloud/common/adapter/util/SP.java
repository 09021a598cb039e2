/*
 * Static pass-through to PlatformUtil, so both classes read and write the same preference files.
 */
package io.dcloud.common.adapter.util;

/**
 * 与PlatformUtil相同的键值存储
 */
public class SP {
	public static void setBundleData(String name, String key, String value) {
		PlatformUtil.setBundleData(name, key, value);
	}

	public static void removeBundleData(String name, String key) {
		PlatformUtil.removeBundleData(name, key);
	}
}
