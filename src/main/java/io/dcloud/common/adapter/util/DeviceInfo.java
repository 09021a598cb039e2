/*
 * Builds all storage paths under the app's private files directory and publishes them in static
 * fields of several classes, so it must run before those paths are used.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;

/**
 * 文件系统路径：全部位于应用私有files目录下
 */
public class DeviceInfo {
	public static String sBaseFsRootPath = null;
	public static String sPackageName = null;

	public static void initPath(Context context) {
		AndroidResources.initAndroidResources(context);
		sPackageName = context.getPackageName();
		File root = context.getFilesDir();
		sBaseFsRootPath = root.getAbsolutePath() + "/";
		// For example, files directory "/f" gives root "/f/", apps "/f/apps/", template
		// "/f/wap2app/" and stream root "/f/streamapp/".
		BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sBaseWap2AppTemplatePath = sBaseFsRootPath + "wap2app/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath + "streamapp/";
		StorageUtils.FILE_ROOT = root.getAbsolutePath();
		// Only the apps directory is created here.
		new File(BaseInfo.sBaseFsAppsPath).mkdirs();
	}
}
