/*
 * Schedules a forced download of the template zip from the given URL to the template path joined
 * with the zip name, with flag wap2app_template and no callback, so nothing here reacts to the
 * outcome.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

/**
 * wap2app模板预下载：zip放到AppStreamUtils.getBaseTemplate解压的位置
 */
public class W2ATemplatePreUpdate {
	private Context mContext;
	private String mUrl;

	public W2ATemplatePreUpdate(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void addUpdateTask() {
		DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo(mUrl,
				BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP_ZIP, 1, "wap2app_template", null);
		info.forceUpdate = true;
		DownloadTaskListManager.getInstance().scheduleTask(mContext, info);
	}
}
