/*
 * Bound service exposing IDownloadService: scheduling, removal and resume calls go straight to one
 * AppStreamTaskManager made in onCreate, while commitPointData sends a statistics GET on the
 * shared thread pool.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

/**
 * 流应用下载服务：持有一个AppStreamTaskManager，把调用方的请求交给它
 */
public class DownloadService extends Service {
	private AppStreamTaskManager mTaskManager;

	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
		@Override
		public void scheduleAppTask(String appid, String launchType, String sfd) {
			// Calls from other processes arrive on binder threads, not on the main thread.
			mTaskManager.scheduleAppTask(appid, launchType, sfd);
		}

		@Override
		public void removeAppTask(String appid) {
			mTaskManager.removeAppTask(appid);
		}

		@Override
		public void resumeDownload(String appid) {
			mTaskManager.resumeDownload(appid);
		}

		/**
		 * 打点数据提交到统计接口，type为s参数
		 */
		@Override
		public void commitPointData(final String appid, String url, String filePath, final int type, final String params,
				String reserve) {
			ThreadPool.self().addThreadTask(new Runnable() {
				@Override
				public void run() {
					// params is appended verbatim, so it has to start with & to form separate
					// parameters; the response is ignored.
					NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=" + type + "&"
							+ DataInterface.getUrlBaseData(DownloadService.this, appid, "", "") + (params == null ? "" : params));
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Paths are set up before the task manager is created.
		DeviceInfo.initPath(getApplicationContext());
		mTaskManager = new AppStreamTaskManager(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
