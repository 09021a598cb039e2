/*
 * Null-safe lookups on a JSONObject: a null object or a missing key yields null.
 */
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSONUtil {
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static String getString(JSONObject json, String key) {
		return json == null ? null : json.optString(key, null);
	}
}
