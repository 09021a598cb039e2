/*
 * Stand-in for the web runtime, the engine that runs a downloaded app (not rebuilt here): it shows
 * the app's start page in a WebView and nothing more.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import io.dcloud.streamdownload.utils.AppidUtils;

public class WebAppActivity extends Activity {
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.loadUrl(getStartPage(getIntent()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mWebView.loadUrl(getStartPage(intent));
	}

	/**
	 * __first_web_url__ or direct_page when given, else the app's www/index.html on disk.
	 */
	public static String getStartPage(Intent intent) {
		String url = intent.getStringExtra("__first_web_url__");
		if (TextUtils.isEmpty(url)) {
			url = intent.getStringExtra("direct_page");
		}
		if (TextUtils.isEmpty(url)) {
			url = "file://" + AppidUtils.getWWWFilePathByAppid(intent.getStringExtra("appid")) + "/index.html";
		}
		return url;
	}
}
