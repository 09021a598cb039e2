/*
 * Minimal HTTP client on HttpURLConnection: createConnection sets the method, equal connect and
 * read timeouts, no redirects and no caching, and httpGet uses it with a 10 second timeout and
 * returns the body only for a 2xx response.
 */
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
	/**
	 * GET请求，成功(2xx)时返回响应体，否则返回null
	 */
	public static byte[] httpGet(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = createConnection(new URL(url), "GET", 10000);
			int code = conn.getResponseCode();
			// Integer division groups statuses, e.g. 204 gives 2 and passes, while 301 gives 3 and
			// returns null, since redirects are not followed.
			if (code / 100 != 2) {
				return null;
			}
			is = conn.getInputStream();
			return IOUtil.getBytes(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early return, releasing the stream and then the
			// connection.
			IOUtil.close(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static HttpURLConnection createConnection(URL url, String method, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		return conn;
	}
}
