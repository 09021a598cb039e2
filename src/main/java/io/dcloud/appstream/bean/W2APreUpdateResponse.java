/*
 * Parses the update-check JSON into an optional template entry and a list of per-app update
 * entries. Missing "ret" values default to 1 and missing strings to null; any JSON error gives
 * null for the whole response. For example, {"apps":[{"appid":"a"}]} yields no template and one
 * App with ret 1 and null url, type and sitemap.
 */
package io.dcloud.appstream.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * check/update/list/v2 的响应：各wap2app的更新包与模板更新
 */
public class W2APreUpdateResponse {
	/**
	 * Null when the response has no "wap2app" object.
	 */
	private W2ATemplate mWap2AppTemplate;
	/**
	 * Never null; empty when the response has no "apps" array.
	 */
	private ArrayList<App> mApps = new ArrayList<App>();

	public static class W2ATemplate {
		private int mRet = 1;
		private String mWap2appUrl;

		public int getRet() {
			return mRet;
		}

		public String getWap2app_url() {
			return mWap2appUrl;
		}
	}

	public static class App {
		private String mAppid;
		private int mRet = 1;
		private String mUrl;
		private String mType;
		private String mSiteMap;

		public String getAppid() {
			return mAppid;
		}

		public int getRet() {
			return mRet;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getType() {
			return mType;
		}

		public String getSiteMap() {
			return mSiteMap;
		}
	}

	public W2ATemplate getWap2AppTemplate() {
		return mWap2AppTemplate;
	}

	public ArrayList<App> getApps() {
		return mApps;
	}

	/**
	 * 解析失败时返回null
	 */
	public static W2APreUpdateResponse parseJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			W2APreUpdateResponse response = new W2APreUpdateResponse();
			JSONObject template = root.optJSONObject("wap2app");
			if (template != null) {
				response.mWap2AppTemplate = new W2ATemplate();
				response.mWap2AppTemplate.mRet = template.optInt("ret", 1);
				// With a null fallback, a missing key gives null rather than an empty string.
				response.mWap2AppTemplate.mWap2appUrl = template.optString("wap2app_url", null);
			}
			JSONArray apps = root.optJSONArray("apps");
			if (apps != null) {
				for (int i = 0; i < apps.length(); i++) {
					// A non-object element throws, which makes parseJson return null instead of a
					// partial list.
					JSONObject item = apps.getJSONObject(i);
					App app = new App();
					app.mAppid = item.optString("appid", null);
					app.mRet = item.optInt("ret", 1);
					app.mUrl = item.optString("url", null);
					app.mType = item.optString("type", null);
					app.mSiteMap = item.optString("sitemap", null);
					response.mApps.add(app);
				}
			}
			return response;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
