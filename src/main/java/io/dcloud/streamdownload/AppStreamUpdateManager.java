/*
 * Applies a downloaded update package: if W2APreUpdate's package file exists it is unzipped over
 * the app's www directory, and the package is deleted whether or not extraction succeeded.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * 应用W2APreUpdate下载好的更新包：解压覆盖到应用的www目录
 */
public class AppStreamUpdateManager {
	public static boolean implementUpdate(String appid) {
		File pkg = W2APreUpdate.getUpdatePackage(appid);
		if (!pkg.exists()) {
			return false;
		}
		try {
			ZipUtils.upZipFile(pkg, AppidUtils.getWWWFilePathByAppid(appid) + "/");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			pkg.delete();
		}
	}
}
