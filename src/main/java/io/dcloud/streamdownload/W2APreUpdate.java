/*
 * Downloads an app's update package into update/APPID.wgt under its app directory and records
 * progress in the pdr bundle. Scheduling sets the need-update key to the URL and drops the success
 * flag; the callback sets the flag only when status is 1. The static map tracks which appids have
 * a download in flight.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * wap2app更新包预下载：下载开始即标记需要更新，下载完成后标记更新包可用
 */
public class W2APreUpdate {
	/** appid -> 正在下载的更新包地址 */
	public static ConcurrentHashMap<String, String> mAppIdDownloadUrl = new ConcurrentHashMap<String, String>();

	private Context mContext;
	private String mAppid;
	private String mUrl;
	/** 0：wgt全量包，1：差量包 */
	private int mType;

	public W2APreUpdate(Context context, String appid, String url, int type) {
		mContext = context;
		mAppid = appid;
		mUrl = url;
		mType = type;
	}

	static File getUpdatePackage(String appid) {
		// For appid foo, this is the apps path followed by foo/update/foo.wgt.
		return new File(AppidUtils.getAppFilePathByAppid(appid) + "/update/" + appid + ".wgt");
	}

	public void addUpdateTask() {
		mAppIdDownloadUrl.put(mAppid, mUrl);
		PlatformUtil.setBundleData("pdr", mAppid + "_smart_update_need_update", mUrl);
		// Removing the old success flag before scheduling keeps a stale flag from marking this new
		// package as usable.
		PlatformUtil.removeBundleData("pdr", mAppid + "_smart_update_packge_success");
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo(mUrl,
				getUpdatePackage(mAppid).getPath(), 1, "wap2app_update_" + mType, new DownloadTaskCallback() {
					@Override
					public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
						// The entry is removed on every outcome. After a failure the app no longer
						// counts as downloading, but the need-update key stays set.
						mAppIdDownloadUrl.remove(mAppid);
						if (status == 1) {
							PlatformUtil.setBundleData("pdr", mAppid + "_smart_update_need_update", mUrl);
							PlatformUtil.getOrCreateBundle("pdr").edit()
									.putBoolean(mAppid + "_smart_update_packge_success", true).commit();
						}
					}
				});
		info.appid = mAppid;
		info.forceUpdate = true;
		DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
	}
}
