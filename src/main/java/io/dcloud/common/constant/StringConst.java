/*
 * Resolves the service base URL and an alternate host: each lookup reads a system property first,
 * falls back to manifest meta-data, and normalizes the value to end with a slash, while changeHost
 * moves a URL from the main base onto the alternate one.
 */
package io.dcloud.common.constant;

import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;

/**
 * 流应用服务地址与根路径。服务地址取自清单meta-data，可用同名系统属性在运行时改写
 */
public class StringConst {
	public static final String KEY_SERVICE_URL = "STREAMAPP_SERVICE_URL";
	public static final String KEY_SERVICE_URL_ALT = "STREAMAPP_SERVICE_URL_ALT";

	/** splash/APPID.png 所在目录，由DeviceInfo.initPath设置 */
	public static String STREAMAPP_KEY_ROOTPATH = null;

	/**
	 * Resolved on every call and never cached, so a property set at runtime applies to the next
	 * lookup; an empty result becomes null.
	 */
	private static String setting(String key) {
		String value = System.getProperty(key);
		if (TextUtils.isEmpty(value)) {
			value = AndroidResources.getMetaValue(key);
		}
		if (!TextUtils.isEmpty(value) && !value.endsWith("/")) {
			value += "/";
		}
		return TextUtils.isEmpty(value) ? null : value;
	}

	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return setting(KEY_SERVICE_URL);
	}

	/**
	 * 配置了备用地址，且url位于主地址之下时可切换
	 */
	public static boolean canChangeHost(String url) {
		String base = STREAMAPP_KEY_BASESERVICEURL();
		String alt = setting(KEY_SERVICE_URL_ALT);
		return url != null && base != null && alt != null && !alt.equals(base) && url.startsWith(base);
	}

	public static String changeHost(String url) {
		if (!canChangeHost(url)) {
			return url;
		}
		// Keeps everything after the base prefix: base B/ with the URL B/apps/x becomes ALT/ +
		// apps/x.
		return setting(KEY_SERVICE_URL_ALT) + url.substring(STREAMAPP_KEY_BASESERVICEURL().length());
	}
}
