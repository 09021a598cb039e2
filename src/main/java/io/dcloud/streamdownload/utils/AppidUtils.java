/*
 * Maps an appid to its directory by appending it to the apps path, and maps a file path back to
 * the appid that names its first directory below that path.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

/**
 * appid与应用目录的对应关系：apps/APPID，页面与资源在apps/APPID/www下
 */
public class AppidUtils {
	public static String getAppFilePathByAppid(String appid) {
		return BaseInfo.sBaseFsAppsPath + appid;
	}

	public static String getWWWFilePathByAppid(String appid) {
		return getAppFilePathByAppid(appid) + "/www";
	}

	/**
	 * 从apps目录下的文件路径取出appid，不在apps目录下时返回""（不对应任何应用）
	 */
	public static String getAppidByFilepath(String filepath) {
		if (filepath == null || BaseInfo.sBaseFsAppsPath == null) {
			return "";
		}
		if (filepath.startsWith("file://")) {
			filepath = filepath.substring("file://".length());
		}
		if (!filepath.startsWith(BaseInfo.sBaseFsAppsPath)) {
			return "";
		}
		String rest = filepath.substring(BaseInfo.sBaseFsAppsPath.length());
		int index = rest.indexOf('/');
		return index < 0 ? rest : rest.substring(0, index);
	}

	/**
	 * 清除应用的测试版标记与下载完成标记
	 */
	public static void clearData(String appid) {
		BaseInfo.getAppTestFile(appid).delete();
		new File(getAppFilePathByAppid(appid), "_complete").delete();
	}
}
