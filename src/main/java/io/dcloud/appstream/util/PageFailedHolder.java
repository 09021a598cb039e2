/*
 * Process-wide holder for the appid whose page package failed to download.
 */
package io.dcloud.appstream.util;

/**
 * 记录pages.zip下载失败的应用
 */
public class PageFailedHolder {
	private static final PageFailedHolder sInstance = new PageFailedHolder();
	private String mAppid = "";

	public static PageFailedHolder getInstance() {
		return sInstance;
	}

	public synchronized void setAppid(String appid) {
		// Synchronized so a value set on one thread is visible to readers on another.
		mAppid = appid;
	}

	public synchronized String getAppid() {
		return mAppid;
	}
}
