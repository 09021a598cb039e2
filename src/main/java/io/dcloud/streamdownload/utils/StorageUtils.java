/*
 * Checks the storage root held in FILE_ROOT and manages the empty _complete file that marks a
 * directory's resources as fully downloaded. It also removes an app's splash image and its cached
 * icon.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;

import java.io.File;
import java.io.IOException;

/**
 * 存储相关：根目录、完成标记、剩余空间
 */
public class StorageUtils {
	/** 文件根目录，由DeviceInfo.initPath设置 */
	public static String FILE_ROOT = null;
	private static final String COMPLETE_FILE = "_complete";
	/**
	 * This is 10 MiB, or 10,485,760 bytes.
	 */
	private static final long MIN_AVAILABLE_SIZE = 10 * 1024 * 1024;

	public static boolean isSDCardPresent() {
		if (FILE_ROOT == null) {
			return false;
		}
		File root = new File(FILE_ROOT);
		// Creates the root when it is missing, so false means the root is neither a directory nor
		// creatable.
		return root.isDirectory() || root.mkdirs();
	}

	public static boolean isSdCardWrittenable() {
		return FILE_ROOT != null && new File(FILE_ROOT).canWrite();
	}

	/** 至少有10M可用空间 */
	public static boolean checkAvailableStorage() {
		return new File(FILE_ROOT).getUsableSpace() >= MIN_AVAILABLE_SIZE;
	}

	public static boolean checkFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static void putDirResourceCompleteFile(String dir) {
		File f = new File(dir, COMPLETE_FILE);
		f.getParentFile().mkdirs();
		try {
			// An existing marker is left as it is. An IOException is only printed, so callers
			// cannot tell that the marker was not written.
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkDirResourceComplete(String dir, String appid) {
		return new File(dir, COMPLETE_FILE).exists();
	}

	public static void removeAppSplash(String appid) {
		new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png").delete();
	}

	/**
	 * 删除图片缓存中的应用图标
	 */
	public static void removeIconFile(Context context, String appid) {
		String uri = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
		// The loader is initialised first so its caches can be read. The cache key joins the appid
		// with the screen width in pixels.
		ImageLoaderUtil.initImageLoader(context);
		ImageLoader.getInstance().getMemoryCache().remove(uri);
		File file = ImageLoader.getInstance().getDiscCache().get(uri);
		if (file != null) {
			file.delete();
		}
	}

	public static String getAppManifestPath(String appid) {
		return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
	}
}
