/*
 * Model of one stream app parsed from appstream.json: a main page plus further pages, each owning
 * its resources. Status rolls up from resources to pages to the app, and refreshStatus optionally
 * refreshes each page from disk before deriving 0, 1 or 2 from the page statuses.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * appstream.json解析结果：首页单独保存，其余页面（含idle）在getPageInfos中。
 * status：0未完成，1全部页面完成，2有页面失败
 */
public class AppInfo {
	private String mUrl;
	private String mAppid;
	private int mStatus = 0;
	private PageInfo mMainPageInfo;
	/**
	 * Holds the other pages only; allPages combines them with the main page first.
	 */
	private List<PageInfo> mPageInfos = new ArrayList<PageInfo>();

	public AppInfo(String url, String appid) {
		mUrl = url;
		mAppid = appid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getAppid() {
		return mAppid;
	}

	public void setAppid(String appid) {
		mAppid = appid;
	}

	public int getStatus() {
		return mStatus;
	}

	public PageInfo getMainPageInfo() {
		return mMainPageInfo;
	}

	public void setMainPageInfo(PageInfo pageInfo) {
		mMainPageInfo = pageInfo;
	}

	public List<PageInfo> getPageInfos() {
		// Returns the live list, so changes made by callers affect this AppInfo.
		return mPageInfos;
	}

	public void addPageInfo(PageInfo pageInfo) {
		mPageInfos.add(pageInfo);
	}

	private List<PageInfo> allPages() {
		List<PageInfo> pages = new ArrayList<PageInfo>();
		if (mMainPageInfo != null) {
			pages.add(mMainPageInfo);
		}
		pages.addAll(mPageInfos);
		return pages;
	}

	/**
	 * 首页与所有页面的全部资源
	 */
	public List<ResourceInfo> getResourceInfos() {
		// Built fresh on each call, main page resources first, then those of each page in list
		// order.
		List<ResourceInfo> infos = new ArrayList<ResourceInfo>();
		for (PageInfo page : allPages()) {
			infos.addAll(page.getResourceInfos());
		}
		return infos;
	}

	/**
	 * 按各页面状态重新计算；checkFiles为true时各页面先按磁盘文件刷新。状态改变时返回true
	 */
	public boolean refreshStatus(boolean checkFiles) {
		boolean allDone = true;
		boolean failed = false;
		for (PageInfo page : allPages()) {
			if (checkFiles) {
				page.refreshStatus(true);
			}
			if (page.getStatus() == 2) {
				failed = true;
			} else if (page.getStatus() != 1) {
				allDone = false;
			}
		}
		// Failure wins over completion: pages at 1, 2 and 0 give 2; 1 and 1 give 1; 1 and 0 give
		// 0. An app with no pages counts as done, status 1.
		int status = failed ? 2 : (allDone ? 1 : 0);
		boolean changed = status != mStatus;
		mStatus = status;
		return changed;
	}
}
