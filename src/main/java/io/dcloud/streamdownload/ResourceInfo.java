/*
 * Holds one resource to download for an app: its URL, its path relative to the app directory, and
 * a status of 0 pending, 1 done or 2 failed. Download callbacks and disk checks update the status
 * and report whether it changed. Its priority follows the page it is attached to.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;

/**
 * 一个待下载的资源文件。status：0未完成，1完成，2失败
 */
public class ResourceInfo {
	protected String mUrl;
	/** 相对应用目录的路径 */
	protected String mRelativePath;
	protected String mAppid;
	protected int mStatus = 0;
	private PageInfo mPageInfo;

	public ResourceInfo(String url, String relativePath, String appid) {
		mUrl = url;
		mRelativePath = relativePath;
		mAppid = appid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFilePath() {
		return AppidUtils.getAppFilePathByAppid(mAppid) + "/" + mRelativePath;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public PageInfo getPageInfo() {
		return mPageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		mPageInfo = pageInfo;
	}

	/** 资源的下载优先级即所属页面的优先级 */
	public int getPriority() {
		return mPageInfo != null ? mPageInfo.getPriority() : AppStreamUtils.PRIORITY_NORMAL;
	}

	/**
	 * 按下载回调的status更新状态，状态改变时返回true
	 */
	public boolean onDownloadFinish(int status) {
		// Any callback status other than 1 counts as failure. A status of 0 becomes 2, and a
		// second failure on a resource already at 2 returns false.
		int newStatus = status == 1 ? 1 : 2;
		boolean changed = newStatus != mStatus;
		mStatus = newStatus;
		return changed;
	}

	/**
	 * 按磁盘上文件是否存在重新确定状态，改变时返回true
	 */
	boolean refreshFromDisk() {
		// This never yields 2, so a failed resource whose file is missing goes back to 0 and
		// returns true.
		int newStatus = new File(getFilePath()).exists() ? 1 : 0;
		boolean changed = newStatus != mStatus;
		mStatus = newStatus;
		return changed;
	}
}
