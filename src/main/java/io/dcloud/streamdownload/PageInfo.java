/*
 * Model of one page of a stream app: its URL, path relative to the app directory, resources,
 * referenced pages, zip URLs and download priorities. Its status rolls up from its resources as
 * AppInfo rolls up pages. checkDownloadFile and unZipPageFile extract the app's index.zip or
 * pages.zip into www so resources can be rechecked on disk, and the owning AppInfo must be set for
 * referenced pages to resolve.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面及其资源。status：0未完成，1全部资源完成，2有资源失败
 */
public class PageInfo {
	private String mUrl;
	private String mRelativePath;
	private String mAppid;
	private String mTitle;
	private int mStatus = 0;
	private int mPriority = AppStreamUtils.PRIORITY_NORMAL;
	private int mReferPriority = 1;
	private boolean mIsMainPage = false;
	private String mZipUrl;
	private String mZipPageUrl;
	private String mZipIdleUrl;
	/** pages.zip已处理过（已下载解压，或服务端没有） */
	private boolean mPagesZipDone = false;
	private AppInfo mAppInfo;
	private List<ResourceInfo> mResourceInfos = new ArrayList<ResourceInfo>();
	/**
	 * Raw strings, each a page URL or relative path, resolved only when getReferPages runs.
	 */
	private List<String> mReferPages = new ArrayList<String>();

	public PageInfo(String url, String relativePath, String appid) {
		mUrl = url;
		mRelativePath = relativePath;
		mAppid = appid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFilePath() {
		// The relative path is joined under the app directory with a slash.
		return AppidUtils.getAppFilePathByAppid(mAppid) + "/" + mRelativePath;
	}

	public String getAppid() {
		return mAppid;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		mAppInfo = appInfo;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public int getReferPriority() {
		return mReferPriority;
	}

	public void setReferPriority(int priority) {
		mReferPriority = priority;
	}

	public boolean isMainPage() {
		return mIsMainPage;
	}

	public void setMainPage(boolean isMainPage) {
		mIsMainPage = isMainPage;
	}

	public String getZipUrl() {
		return mZipUrl;
	}

	public void setZipUrl(String url) {
		mZipUrl = url;
	}

	public String getmZipPageUrl() {
		return mZipPageUrl;
	}

	public void setmZipPageUrl(String url) {
		mZipPageUrl = url;
	}

	public String getmZipIdleUrl() {
		return mZipIdleUrl;
	}

	public void setmZipIdleUrl(String url) {
		mZipIdleUrl = url;
	}

	public List<ResourceInfo> getResourceInfos() {
		return mResourceInfos;
	}

	public void addResourceInfo(ResourceInfo info) {
		mResourceInfos.add(info);
	}

	public void addReferPage(String url) {
		mReferPages.add(url);
	}

	/**
	 * 引用页面：按url或相对路径在所属应用的页面中查找
	 */
	public List<PageInfo> getReferPages() {
		List<PageInfo> pages = new ArrayList<PageInfo>();
		if (mAppInfo != null) {
			for (String refer : mReferPages) {
				for (PageInfo page : mAppInfo.getPageInfos()) {
					// Only the pages in getPageInfos are searched, so the main page is never
					// returned; a string matching several pages adds each, and a repeated string
					// adds the same page twice.
					if (refer.equals(page.mUrl) || refer.equals(page.mRelativePath)) {
						pages.add(page);
					}
				}
			}
		}
		return pages;
	}

	/**
	 * 重新计算状态，checkFiles为true时先按磁盘文件刷新各资源；状态改变时返回true
	 */
	public boolean refreshStatus(boolean checkFiles) {
		boolean allDone = true;
		boolean failed = false;
		for (ResourceInfo info : mResourceInfos) {
			if (checkFiles) {
				info.refreshFromDisk();
			}
			if (info.getStatus() == 2) {
				failed = true;
			} else if (info.getStatus() != 1) {
				allDone = false;
			}
		}
		// Same roll-up as AppInfo: any failed resource gives 2, otherwise all done gives 1, else
		// 0; a page with no resources is 1.
		int status = failed ? 2 : (allDone ? 1 : 0);
		boolean changed = status != mStatus;
		mStatus = status;
		return changed;
	}

	/**
	 * 解压index.zip到www目录，返回仍缺少文件的资源
	 */
	public List<ResourceInfo> checkDownloadFile() {
		// Extraction comes first so resources packed in index.zip count as present on the recheck
		// below.
		unZip(AppStreamUtils.getIndexZipFilePath(mAppid));
		List<ResourceInfo> missing = new ArrayList<ResourceInfo>();
		for (ResourceInfo info : mResourceInfos) {
			info.refreshFromDisk();
			// Failed resources, status 2, are returned along with pending ones.
			if (info.getStatus() != 1) {
				missing.add(info);
			}
		}
		return missing;
	}

	public boolean isPagesZipDone() {
		return mPagesZipDone;
	}

	/**
	 * 解压pages.zip到www目录
	 */
	public void unZipPageFile() {
		// Set before extraction, so the page counts as handled even when the zip is absent or
		// extraction fails.
		mPagesZipDone = true;
		unZip(AppStreamUtils.getPagesZipFilePath(mAppid));
	}

	private void unZip(String zipPath) {
		File zip = new File(zipPath);
		// A missing or empty zip is skipped; extraction errors are only logged, so affected
		// resources show up as missing when rechecked.
		if (zip.exists() && zip.length() > 0) {
			try {
				ZipUtils.upZipFile(zip, AppidUtils.getWWWFilePathByAppid(mAppid) + "/");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
