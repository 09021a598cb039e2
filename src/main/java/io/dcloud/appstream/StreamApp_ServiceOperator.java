/*
 * Connects the launcher activity to a bound download service. It implements ServiceConnection, so
 * the binder arrives in onServiceConnected. Requests made before that are queued and forwarded
 * once it arrives. regServiceOperator stores the activity and registers for this package's
 * download broadcasts; unregServiceOperator undoes both and unbinds. Each broadcast is checked
 * against three per-app sets (requested, opened, finished), so an app opens once when its main
 * page or full package arrives and success or failure is reported once per request.
 */
package io.dcloud.appstream;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 启动界面与下载服务之间的连接：转交下载请求，并按下载广播打开应用、通知结果
 */
public class StreamApp_ServiceOperator implements ServiceConnection {
	/** 单应用模式下要启动的应用，服务连接后自动开始下载 */
	public String msSingleAppID = null;
	/** 下载前先删除旧的应用文件 */
	public boolean isStartDelete = false;

	/**
	 * Null before connection and after disconnection; requests made then are queued rather than
	 * sent.
	 */
	private IDownloadService mService = null;
	private StreamAppMainActivity mActivity = null;
	/** 服务连接前收到的下载请求 */
	private final ArrayList<String> mPendingApps = new ArrayList<String>();
	/**
	 * Only broadcasts for appids in this set are handled.
	 */
	private final HashSet<String> mRequestedApps = new HashSet<String>();
	/**
	 * Keeps an app from being opened twice when both the main-page and full-app successes arrive.
	 */
	private final HashSet<String> mOpenedApps = new HashSet<String>();
	/**
	 * Once success or failure is reported, later broadcasts for that appid are ignored.
	 */
	private final HashSet<String> mFinishedApps = new HashSet<String>();

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onDownloadBroadcast(intent);
		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IDownloadService.Stub.asInterface(binder);
		if (msSingleAppID != null) {
			if (isStartDelete) {
				StreamAppManager manager = StreamAppManager.getInstance();
				if (manager != null) {
					// Old files are first moved aside by renaming, then removed from the renamed
					// path.
					AppStreamUtils.removeInstalledApplication(manager.renameInstalledApplication(msSingleAppID));
				}
			}
			if (!mPendingApps.contains(msSingleAppID)) {
				// Put at the front so the single app is scheduled before any other queued request.
				mPendingApps.add(0, msSingleAppID);
			}
		}
		// Takes a snapshot and clears the queue first, so the loop never iterates the list that
		// startDownloadAppTaskByID may append to.
		ArrayList<String> pending = new ArrayList<String>(mPendingApps);
		mPendingApps.clear();
		for (String appid : pending) {
			startDownloadAppTaskByID(appid);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public IDownloadService getIDownloadService() {
		return mService;
	}

	public void regServiceOperator(StreamAppMainActivity activity) {
		mActivity = activity;
		// The action is the package name plus the contract suffix, so only this package's download
		// broadcasts match.
		IntentFilter filter = new IntentFilter(activity.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(mReceiver, filter);
		}
	}

	public void unregServiceOperator() {
		if (mActivity != null) {
			mActivity.unregisterReceiver(mReceiver);
			try {
				// unbindService throws if the service is not bound, so the failure is swallowed
				// and cleanup goes on.
				mActivity.unbindService(this);
			} catch (Exception e) {
			}
			mActivity = null;
		}
	}

	public void startDownloadAppTaskByID(String appid) {
		mRequestedApps.add(appid);
		// A new request clears the opened and finished marks, so a repeated download can open the
		// app and report again.
		mOpenedApps.remove(appid);
		mFinishedApps.remove(appid);
		if (mService == null) {
			// Queues without duplicates; onServiceConnected sends the queue.
			if (!mPendingApps.contains(appid)) {
				mPendingApps.add(appid);
			}
			return;
		}
		Intent intent = mActivity != null ? mActivity.getIntent() : null;
		try {
			// Launch type and source come from the activity's intent, or from null when no
			// activity is registered.
			mService.scheduleAppTask(appid, BaseInfo.getLaunchType(intent), DataInterface.getStreamappFrom(intent));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void removeDownloadAppTaskByID(String appid) {
		mPendingApps.remove(appid);
		// Dropping the request also makes later broadcasts for this appid be ignored.
		mRequestedApps.remove(appid);
		if (mService != null) {
			try {
				mService.removeAppTask(appid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public String getIconImageUrl(String appid) {
		// Uses "0" as the width when no activity is registered.
		return DataInterface.getIconImageUrl(appid, mActivity == null ? "0" : StreamAppUtil.getDeviceScreenWidth(mActivity));
	}

	/**
	 * 首页就绪(4)或整个应用完成(5)时打开应用，其余部分继续下载；应用完成或wap2app首页解压(8)后通知下载成功；失败(2)通知下载失败
	 */
	private void onDownloadBroadcast(Intent intent) {
		String appid = intent.getStringExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_APPID);
		int type = intent.getIntExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_TYPE, -1);
		int status = intent.getIntExtra(AppStreamUtils.CONTRACT_INTENT_EXTRA_STATUS, -1);
		if (mActivity == null || appid == null || !mRequestedApps.contains(appid) || mFinishedApps.contains(appid)) {
			return;
		}
		// Only failures of these four download types end the request; failures of other types are
		// ignored.
		boolean appType = type == AppStreamUtils.CONTRACT_TYPE_STREAM_JSON || type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE
				|| type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP || type == AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP;
		if (status == AppStreamUtils.CONTRACT_STATUS_FAIL && appType) {
			mFinishedApps.add(appid);
			mActivity.downloadApplicationFailed(mActivity.getIntent().getStringExtra("__name__"), appid);
		} else if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
				// The main page is enough to open the app; resumeDownload then lets the rest
				// continue, and the app is not marked finished so the full-app success is still
				// reported.
				openApp(appid);
				try {
					mService.resumeDownload(appid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_APP || type == AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP) {
				if (type == AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP) {
					// Writes the completion marker so checkAppisInstalledByID then treats the
					// wap2app as installed.
					AppStreamUtils.createCompletedFile(appid);
				}
				openApp(appid);
				mFinishedApps.add(appid);
				mActivity.downloadApplicationSucceed(appid);
			}
		}
	}

	private void openApp(String appid) {
		StreamAppManager manager = StreamAppManager.getInstance();
		// Set.add returns false when present, so each request opens an app at most once.
		if (manager != null && mOpenedApps.add(appid)) {
			manager.startStreamApp(appid, false);
		}
	}
}
