/*
 * Process-wide runtime state for the base: static fields filled at startup, version comparison,
 * manifest flag lookups, and test-mode detection through marker files under
 * DeviceInfo.sBaseFsRootPath. parseControl reads the installed version and keeps the version code
 * in the pdr store to detect the first run after an upgrade. All flags and paths are plain statics
 * without synchronization.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 基座运行时的全局信息
 */
public class BaseInfo {
	public static String sBaseVersion = "";
	public static String sBaseFsAppsPath = null;
	public static String sBaseWap2AppTemplatePath = null;
	/** assets中模板版本文件 */
	public static String sBaseConfigTemplatePath = "data/wap2app/__template.json";
	public static String sWap2AppTemplateVersion = null;
	/** 覆盖安装后的首次运行 */
	public static boolean sCoverApkRuning = false;
	public static String sLastRunApp = "";
	public static int s_Runing_App_Count = 0;
	public static boolean injectionGeolocationJS = false;
	/** appid -> "__am=t"：以测试版运行的应用 */
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
	/** 启动页加载中时暂停下载调度 */
	public static boolean sLoadingLaunchePage = false;

	private static final String WAP2APP_APPID_PREFIX = "__W2A__";

	public static class BaseAppInfo {
		/**
		 * a比b新时返回true，按"."分段逐段比较数字
		 */
		public static boolean compareVersion(String a, String b) {
			// An empty a is never newer, and a non-empty a is always newer than an empty b.
			if (TextUtils.isEmpty(a)) {
				return false;
			}
			if (TextUtils.isEmpty(b)) {
				return true;
			}
			// Missing segments count as 0 and non-numeric ones parse as 0, so 1.2.10 vs 1.2.9 is
			// true (10 > 9), 1.2 vs 1.2.0 is false (equal), and 1.2a vs 1.2 compares 0 with 2 in
			// the second segment and gives false.
			String[] as = a.split("\\.");
			String[] bs = b.split("\\.");
			for (int i = 0; i < Math.max(as.length, bs.length); i++) {
				int x = i < as.length ? parse(as[i]) : 0;
				int y = i < bs.length ? parse(bs[i]) : 0;
				if (x != y) {
					return x > y;
				}
			}
			return false;
		}

		private static int parse(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/**
	 * 读取基座版本，并判断是否为覆盖安装后的首次运行
	 */
	public static void parseControl(Object a, Object b) {
		Context context = AndroidResources.sContext;
		// Without the global context nothing is read and sBaseVersion keeps its empty default.
		if (context == null) {
			return;
		}
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sBaseVersion = pi.versionName == null ? "" : pi.versionName;
			String code = String.valueOf(pi.versionCode);
			// On a mismatch sCoverApkRuning becomes true only if a code was stored before, so a
			// fresh install with nothing stored stays false; the new code is then saved so the
			// next launch sees no change.
			String last = PlatformUtil.getBundleData("pdr", "base_version_code");
			if (!code.equals(last)) {
				sCoverApkRuning = last != null;
				PlatformUtil.setBundleData("pdr", "base_version_code", code);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isStreamApp(Context context) {
		// Only the exact meta-data string true enables it; the context parameter is not read.
		return "true".equals(meta("STREAMAPP_BASE"));
	}

	public static boolean useStreamAppStatistic(Context context) {
		return isStreamApp(context);
	}

	public static boolean isShowTitleBar(Context context) {
		return "true".equals(meta("showTitle"));
	}

	/**
	 * 作为应用商店助手（独立包）运行
	 */
	public static boolean isForQihooHelper(Context context) {
		// Matches one fixed package name exactly and is false for a null context.
		return context != null && "com.qihoo.appstore".equals(context.getPackageName());
	}

	public static boolean isWap2AppAppid(String appid) {
		// Wap2app appids are recognized purely by the __W2A__ prefix.
		return appid != null && appid.startsWith(WAP2APP_APPID_PREFIX);
	}

	public static boolean isLoadingLaunchePage() {
		return sLoadingLaunchePage;
	}

	public static String getLaunchType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("__launcher__");
		return type == null ? "" : type;
	}

	/**
	 * 本基座没有解密模块：内容都按明文读取，返回null
	 */
	public static String handleEncryption(Context context, byte[] bytes) {
		return null;
	}

	private static String meta(String key) {
		return AndroidResources.getMetaValue(key);
	}

	/** 测试版标记文件 */
	public static File getAppTestFile(String appid) {
		// The marker path is the root, then test/, then the appid, joined without adding a
		// separator.
		return new File(DeviceInfo.sBaseFsRootPath + "test/" + appid);
	}

	public static void createAppTestFile(String appid) {
		File f = getAppTestFile(appid);
		// Creates the test directory first; createNewFile leaves an existing marker untouched.
		f.getParentFile().mkdirs();
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkAppIsTest(String appid) {
		// An empty appid or an unset root gives false before any file access.
		return !TextUtils.isEmpty(appid) && DeviceInfo.sBaseFsRootPath != null && getAppTestFile(appid).exists();
	}

	/**
	 * 开发者打开了测试模式（存在标记文件时，所有启动按测试版处理）
	 */
	public static boolean checkTestOpenFile() {
		// The same root check as checkAppIsTest, applied to the single __test_open__ marker.
		return DeviceInfo.sBaseFsRootPath != null && new File(DeviceInfo.sBaseFsRootPath + "test/__test_open__").exists();
	}
}
