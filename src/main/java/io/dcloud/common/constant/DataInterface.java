/*
 * Builds the request URLs for the stream-app service: the app's appstream.json with a shared query
 * string of appid, launcher, sfd, package name and base version, and an icon URL; it also reads
 * the start source from an Intent.
 */
package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;

import io.dcloud.common.util.BaseInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 流应用服务的请求地址
 */
public class DataInterface {
	public static String getJsonUrl(String root, String appid, String launchType, Context context, String sfd) {
		// root is joined directly, so it has to end with a slash; root R and appid A give R +
		// apps/A/appstream.json?appid=A&launcher=... .
		return root + "apps/" + appid + "/appstream.json?" + getUrlBaseData(context, appid, launchType, sfd);
	}

	public static String getUrlBaseData(Context context, String appid, String launchType, String sfd) {
		return "appid=" + encode(appid) + "&launcher=" + encode(launchType) + "&sfd=" + encode(sfd)
				+ "&pn=" + encode(context.getPackageName()) + "&vb=" + encode(BaseInfo.sBaseVersion);
	}

	public static String getIconImageUrl(String appid, String width) {
		// The base URL already ends with a slash, because StringConst.setting appends one.
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icon/" + appid + "?width=" + width;
	}

	/**
	 * 启动来源：__start_from__（如快捷方式为2），没有时为空串
	 */
	public static String getStreamappFrom(Intent intent) {
		if (intent != null && intent.hasExtra("__start_from__")) {
			// An extra that is present but not stored as an int reads as -1 here.
			return String.valueOf(intent.getIntExtra("__start_from__", -1));
		}
		return "";
	}

	/**
	 * Null encodes to an empty value, so a missing sfd still yields the key with an empty value,
	 * e.g. sfd=.
	 */
	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
