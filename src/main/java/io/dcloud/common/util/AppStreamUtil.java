/*
 * Treats an app as the released build exactly when BaseInfo finds no test marker file for it.
 */
package io.dcloud.common.util;

public class AppStreamUtil {
	/**
	 * 正式版（非测试版）应用
	 */
	public static boolean isAppStreamGenuine(String appid) {
		return !BaseInfo.checkAppIsTest(appid);
	}
}
