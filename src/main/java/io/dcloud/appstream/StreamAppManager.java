/*
 * Keeps the stream app records in an in-memory list, loaded once from SharedPreferences by the
 * constructor and written back whole after every change, and starts apps or shows a waiting
 * splash. The constructor publishes the manager as the static instance that other classes reach
 * through getInstance, and dispose clears it. Starting an app builds an intent from the current
 * activity's extras plus the appid and stored name, then hands it to AppActivityMgr. While a
 * splash is shown, a receiver listens for that app's download-failure broadcast; releaseSplash
 * unregisters it when the splash is replaced or the manager is disposed.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.util.IOUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流应用管理：应用记录（持久保存）、启动应用与显示启动页
 */
public class StreamAppManager {
	public static final int OPEN_FROM_SCHEME = 1;
	public static final int OPEN_FROM_STREAM_APP_COMMAND = 2;

	/** 当前正在启动的应用 */
	public static String mCurrentStartAppid = null;
	/**
	 * The most recently constructed manager; a new constructor call replaces it, and dispose
	 * clears it only if it is still this one.
	 */
	private static StreamAppManager sInstance = null;
	/** 以特殊方式唤起、需要优先处理的应用：appid -> 来源 */
	private static final HashMap<String, Integer> sSpecialApps = new HashMap<String, Integer>();

	/**
	 * Preference file name; the whole record list is stored in it as one JSON array string under
	 * the key "apps".
	 */
	private static final String RECORD_BUNDLE = "stream_app_records";

	private Activity mContext;
	private String mRootPath;
	private boolean mIsStreamApp;
	private StreamAppManagerCallBack mCallBack;
	/**
	 * Guarded by this object's monitor. saveAppInfo and checkSDStreamapps add a node only after
	 * the lookup finds none, so these paths never add a second node for the same appid.
	 */
	private final List<AppInfoNode> mApps = new ArrayList<AppInfoNode>();
	/** 正在显示的启动页及其应用：收到该应用下载失败的广播时提示 */
	private LinearLayout mSplashLayout = null;
	private String mSplashAppid = null;
	/**
	 * Reacts only while a splash is showing and only for the splash's appid; a registered callback
	 * takes over from the built-in text.
	 */
	private final BroadcastReceiver mFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String appid = intent.getStringExtra("appid");
			// TextUtils.equals tolerates a missing appid extra, so a broadcast without one is
			// ignored rather than throwing.
			if (mSplashLayout == null || !TextUtils.equals(appid, mSplashAppid)) {
				return;
			}
			if (mCallBack != null) {
				mCallBack.onAppDownloadFailed(appid);
				return;
			}
			TextView text = new TextView(context);
			text.setText("下载失败");
			text.setGravity(Gravity.CENTER);
			mSplashLayout.addView(text);
		}
	};

	public interface StreamAppManagerCallBack {
		void onInstalledAppStart(AppInfoNode appInfoNode);

		void onNotInstalledAppStart(String appId);

		void onAppInstalled(AppInfoNode appInfoNode);

		void onAppDownloadFailed(String appId);
	}

	/**
	 * loadRecords reads preferences through the context, so the context must be non-null here.
	 */
	public StreamAppManager(Activity context, String rootPath, boolean isStreamApp) {
		mContext = context;
		mRootPath = rootPath;
		mIsStreamApp = isStreamApp;
		loadRecords();
		sInstance = this;
	}

	public static StreamAppManager getInstance() {
		return sInstance;
	}

	public void setCurrentContext(Activity context) {
		mContext = context;
	}

	public void registerStreamAppManagerCallBack(StreamAppManagerCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Uses the class monitor, not the instance one. Recording the same appid again replaces its
	 * source value.
	 */
	public static synchronized void recordSpecialApp(int from, String appid) {
		sSpecialApps.put(appid, from);
	}

	public static synchronized void removeAllRecordSpecialApp() {
		sSpecialApps.clear();
	}

	/**
	 * Linear scan returning the first match; a null appid never matches and yields null.
	 */
	public synchronized AppInfoNode getAppAllByAppid(String appid) {
		for (AppInfoNode node : mApps) {
			if (node.sAppid.equals(appid)) {
				return node;
			}
		}
		return null;
	}

	public synchronized AppInfoNode getAppInstalledByAppid(String appid) {
		AppInfoNode node = getAppAllByAppid(appid);
		// Records in any other state, such as still downloading, are treated as not installed.
		return node != null && node.nInstallState == 3 ? node : null;
	}

	/**
	 * 扫描apps目录，为已完整下载但没有记录的应用补上记录
	 */
	public synchronized void checkSDStreamapps(String path) {
		// list() returns null when the path is missing or not a directory, which leaves the
		// records unchanged.
		String[] names = new File(path).list();
		if (names != null) {
			for (String appid : names) {
				// Each directory name is taken as an appid, and it is added only if it has no
				// record and has the completion marker.
				if (getAppAllByAppid(appid) == null && StreamAppUtil.checkAppisInstalledByID(appid)) {
					AppInfoNode node = new AppInfoNode(appid);
					node.sAppName = readAppName(appid);
					node.nInstallState = 3;
					mApps.add(node);
				}
			}
		}
		// Saves even when no record was added.
		saveCurrentAppData();
	}

	/**
	 * 应用下载完成：记录为已安装并保存
	 */
	public synchronized void saveAppInfo(String appid) {
		// A new record starts with one run and the current time; an existing record keeps its
		// counters and only has its name and state refreshed.
		AppInfoNode node = getAppAllByAppid(appid);
		if (node == null) {
			node = new AppInfoNode(appid);
			node.lAppRunTimes = 1;
			node.startTime = System.currentTimeMillis();
			mApps.add(node);
		}
		node.sAppName = readAppName(appid);
		node.nInstallState = 3;
		saveCurrentAppData();
		if (mCallBack != null) {
			// The callback fires after saving, so the persisted records already show the app as
			// installed.
			mCallBack.onAppInstalled(node);
		}
	}

	public synchronized void deleteInstalledAppID(String appid) {
		AppInfoNode node = getAppAllByAppid(appid);
		if (node != null) {
			mApps.remove(node);
			saveCurrentAppData();
		}
	}

	/**
	 * 把应用目录改名以便删除，返回新路径；目录不存在时返回原路径
	 */
	public String renameInstalledApplication(String appid) {
		File dir = new File(AppidUtils.getAppFilePathByAppid(appid));
		// Appends the current time in milliseconds, e.g. ".../abc" becomes ".../abc_<millis>", so
		// the original path is freed while the old files are removed from the new one.
		File renamed = new File(dir.getPath() + "_" + System.currentTimeMillis());
		return dir.renameTo(renamed) ? renamed.getPath() : dir.getPath();
	}

	/**
	 * 按sortindex重新排列应用记录
	 */
	public synchronized void shortInstalldeData(String appid, AppInfoNode node) {
		Collections.sort(mApps, new Comparator<AppInfoNode>() {
			@Override
			public int compare(AppInfoNode a, AppInfoNode b) {
				// Sort keys compare as strings, so "10" sorts before "9"; a null key compares as
				// the text "null".
				return String.valueOf(a.sSortIndexes).compareTo(String.valueOf(b.sSortIndexes));
			}
		});
	}

	public void registerPush(String appid) {
		// Goes through reflection; when the push module is absent this does nothing.
		InvokeExecutorHelper.QHPushHelper.invoke("registerPush", appid);
	}

	/**
	 * The callback fires only for installed apps, but the launch happens in every case.
	 */
	public void startStreamApp(String appid, boolean isFromShortCut) {
		Intent intent = createAppIntent(appid);
		if (isFromShortCut) {
			intent.putExtra("__start_from__", 2);
		}
		AppInfoNode node = getAppInstalledByAppid(appid);
		if (node != null && mCallBack != null) {
			mCallBack.onInstalledAppStart(node);
		}
		AppActivityMgr.getInstance(mContext).startApp(mContext, intent);
	}

	/**
	 * 不显示启动页，直接以url作为首个页面启动应用
	 */
	public void startFirstWebappNoSplash(String appid, String url) {
		Intent intent = createAppIntent(appid);
		intent.putExtra("__start_first_web__", true);
		if (!TextUtils.isEmpty(url)) {
			intent.putExtra("__first_web_url__", url);
		}
		AppActivityMgr.getInstance(mContext).startApp(mContext, intent);
	}

	/**
	 * 在启动界面上显示应用的启动图与名称，等待应用下载
	 */
	public void startStreamappSplash(String appid, String splashPath, String appName, boolean isFromShortCut) {
		// Returns quietly once the manager is disposed and has no context.
		if (mContext == null) {
			return;
		}
		if (TextUtils.isEmpty(splashPath)) {
			// Default image location, e.g. root "/r/" and appid "abc" give "/r/splash/abc.png";
			// the root must end with a separator.
			splashPath = mRootPath + "splash/" + appid + ".png";
		}
		if (TextUtils.isEmpty(appName)) {
			AppInfoNode node = getAppAllByAppid(appid);
			// Name fallback order: the argument, then the stored record, then the current intent's
			// "__name__" extra, and finally the appid itself when the label is set.
			appName = node != null ? node.sAppName : mContext.getIntent().getStringExtra("__name__");
		}
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The image is added only when the file exists, so a missing image leaves just the name
		// label.
		if (new File(splashPath).exists()) {
			ImageView image = new ImageView(mContext);
			image.setImageBitmap(BitmapFactory.decodeFile(splashPath));
			layout.addView(image);
		}
		TextView text = new TextView(mContext);
		text.setText(TextUtils.isEmpty(appName) ? appid : appName);
		text.setGravity(Gravity.CENTER);
		layout.addView(text);
		layout.setContentDescription("splash:" + appid);
		mContext.setContentView(layout);
		// Must run before the fields are replaced: it checks the previous layout to unregister the
		// receiver registered for it, and the same receiver is registered again right after.
		releaseSplash();
		mSplashLayout = layout;
		mSplashAppid = appid;
		IntentFilter filter = new IntentFilter("ACTION_APP_DOWNLOAD_FAILED");
		// From Android 13 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering this broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mFailedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mFailedReceiver, filter);
		}
		if (mCallBack != null) {
			mCallBack.onNotInstalledAppStart(appid);
		}
	}

	/**
	 * Copies every extra of the current activity's intent, then sets appid and the stored name on
	 * top, so these two always win over forwarded values. No component or action is set here.
	 */
	private Intent createAppIntent(String appid) {
		Intent intent = new Intent();
		if (mContext != null && mContext.getIntent() != null && mContext.getIntent().getExtras() != null) {
			intent.putExtras(mContext.getIntent().getExtras());
		}
		intent.putExtra("appid", appid);
		AppInfoNode node = getAppAllByAppid(appid);
		if (node != null) {
			intent.putExtra("__name__", node.sAppName);
		}
		return intent;
	}

	/**
	 * Any failure, such as a missing manifest or malformed JSON, falls back to the appid, as does
	 * a manifest without "name".
	 */
	private String readAppName(String appid) {
		InputStream is = null;
		try {
			is = new FileInputStream(StorageUtils.getAppManifestPath(appid));
			JSONObject manifest = new JSONObject(new String(IOUtil.getBytes(is), "UTF-8"));
			return manifest.optString("name", appid);
		} catch (Exception e) {
			return appid;
		} finally {
			IOUtil.close(is);
		}
	}

	private SharedPreferences records() {
		// The application context keeps the preferences independent of which activity is current;
		// mContext must still be non-null.
		return mContext.getApplicationContext().getSharedPreferences(RECORD_BUNDLE, Context.MODE_PRIVATE);
	}

	private synchronized void loadRecords() {
		// Clears first so a reload never duplicates records.
		mApps.clear();
		try {
			JSONArray list = new JSONArray(records().getString("apps", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				// An entry without "appid" throws, which stops loading there: entries before it
				// stay and the rest are dropped.
				AppInfoNode node = new AppInfoNode(item.getString("appid"));
				node.sAppName = item.optString("name", node.sAppid);
				// A missing state reads as 0, so the record counts as not installed.
				node.nInstallState = item.optInt("state");
				node.lAppRunTimes = item.optLong("runs");
				node.startTime = item.optLong("start");
				node.sSortIndexes = item.optString("sort");
				mApps.add(node);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存全部应用记录
	 */
	public synchronized void saveCurrentAppData() {
		// Returns when disposed, because records() needs the context.
		if (mContext == null) {
			return;
		}
		JSONArray list = new JSONArray();
		try {
			for (AppInfoNode node : mApps) {
				list.put(new JSONObject().put("appid", node.sAppid).put("name", node.sAppName).put("state", node.nInstallState)
						.put("runs", node.lAppRunTimes).put("start", node.startTime).put("sort", node.sSortIndexes));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// commit writes synchronously on the calling thread, so the data is stored when this
		// returns.
		records().edit().putString("apps", list.toString()).commit();
	}

	/**
	 * 启动页所在的界面关闭或换了启动页时，不再接收下载失败的广播
	 */
	private void releaseSplash() {
		// Unregisters only while a splash is active, since unregistering a receiver that is not
		// registered throws.
		if (mSplashLayout != null) {
			mContext.unregisterReceiver(mFailedReceiver);
			mSplashLayout = null;
		}
	}

	public void dispose() {
		// Runs before the context is cleared, because releaseSplash unregisters through it.
		releaseSplash();
		mCallBack = null;
		mContext = null;
		if (sInstance == this) {
			sInstance = null;
		}
	}
}
