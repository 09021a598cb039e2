/*
 * Resolves which stream app to open from the launching intent and then starts it, updates it, or
 * downloads it behind a splash page. onCreate runs onCreate_StreamApp, which ends in initAppId; it
 * then calls requestWap2AppsUpdateData and initDaemonService. initAppId looks for the app id in
 * intent extras, a shortcut marker file, the intent's URI, and the manifest meta-data, in that
 * order. If it finds an id, bHasAppList becomes false and the activity finishes once the app is
 * started or its download succeeds; with no id the activity stays up as the list host. A static
 * background task reports installed wap2app versions to the update service, and mHandler writes
 * the returned site maps and queues update tasks.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.bean.W2APreUpdateResponse;
import io.dcloud.appstream.service.DaemonService;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStreamUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.W2APreUpdate;
import io.dcloud.streamdownload.W2ATemplatePreUpdate;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below outlive a single launch: onNewIntent re-runs initAppId on the same instance, so
 * mServiceOperator and mStreamAppManager are reused rather than recreated.
 */
public class StreamAppMainActivity extends BaseSysEventDispatchActivity implements IReflectAble {
	public static final String TAG = StreamAppMainActivity.class.getSimpleName();

	public static boolean isMyListRuning = false;
	/**
	 * Assigned in onCreate_StreamApp and cleared in onDestroy_StreamApp; the static
	 * closeSplashPage and the test-mode dialog callbacks reach the live activity through it.
	 */
	private static StreamAppMainActivity mInstance = null;
	public StreamAppManager mStreamAppManager = null;
	protected ImageLoader mImageLoader = null;
	/**
	 * Starts true and is set false by initAppId as soon as an app id is resolved. While false, the
	 * activity finishes after a direct start, after a download succeeds, on the back key, and in
	 * closeSplashPage. onDestroy_StreamApp sets it back to true.
	 */
	public boolean bHasAppList = true;

	// 服务操作部分
	public StreamApp_ServiceOperator mServiceOperator = null;

	// 内部隔离环境的发现界面数据
	public int mDiscoveryDataCurrentPage = -1;
	public int mDiscoveryDataLastPage = -1;

	/**
	 * The message what value that RequestW2AUpdateData.sendRequest uses to hand a parsed
	 * W2APreUpdateResponse back to mHandler.
	 */
	public final static int REQUEST_WAP2APPS_UPDATE_SUCCESS = 104;

    /**
     * The handler is created with the constructing thread's looper, so update responses built on
     * the worker thread are handled on that thread. onDestroy removes pending messages and sets
     * this field to null.
     */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_WAP2APPS_UPDATE_SUCCESS:
				if (msg.obj != null && msg.obj instanceof W2APreUpdateResponse) {
					W2APreUpdateResponse wap2AppUpdate = (W2APreUpdateResponse) msg.obj;
					W2APreUpdateResponse.W2ATemplate wap2AppTemplate = wap2AppUpdate.getWap2AppTemplate();
					// A template update is queued only when the template block reports ret 0 and
					// carries a non-empty wap2app URL.
					if (wap2AppTemplate != null && wap2AppTemplate.getRet() == 0) {
						if (!TextUtils.isEmpty(wap2AppTemplate.getWap2app_url())) {
							W2ATemplatePreUpdate wap2AppTemplatePreUpdate = new W2ATemplatePreUpdate(getApplicationContext(), wap2AppTemplate.getWap2app_url());
							wap2AppTemplatePreUpdate.addUpdateTask();
						}
					}
					ArrayList<W2APreUpdateResponse.App> apps = wap2AppUpdate.getApps();
					if (apps != null && apps.size() > 0) {
						for (W2APreUpdateResponse.App app : apps) {
							// The site map is written only for ids that are a single file-name
							// component, so the id used in getSiteMapFilePath names exactly one
							// directory entry.
							if (!TextUtils.isEmpty(app.getSiteMap()) && isSingleNameComponent(app.getAppid())) {
								FileWriter siteMapWriter = null;
								try {
									String siteMapFilePath = AppStreamUtils.getSiteMapFilePath(app.getAppid());
									File siteMapFile = new File(siteMapFilePath);
									// The parent directories are created first. FileWriter then
									// truncates any existing file, so each response replaces the
									// stored site map completely.
									siteMapFile.getParentFile().mkdirs();
									if (!siteMapFile.exists()) {
										siteMapFile.createNewFile();
									}
									siteMapWriter = new FileWriter(siteMapFile);
									siteMapWriter.write(app.getSiteMap());
									siteMapWriter.close();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									// The finally block closes the writer when write throws before
									// the close in the try block is reached.
									try {
										if (siteMapWriter != null) {
											siteMapWriter.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							// The set of running ids is fetched again for each app in the loop. A
							// null or empty set means nothing is running, so every app with ret 0
							// is updated.
							HashSet<String> runningAppIds = AppActivityMgr.getInstance(that).getRunningAppId();
							// wap2app升级包发生改变，并且wap2app没有运行，进行更新
							if (app.getRet() == 0 && (runningAppIds == null || runningAppIds.isEmpty() || !runningAppIds.contains(app.getAppid()))) {
								// The last argument is 0 when the package type is "wgt"
								// (case-insensitive) and 1 for any other type, including null.
								W2APreUpdate wap2AppBatchUpdate = new W2APreUpdate(getApplicationContext(), app.getAppid(), app.getUrl(), "wgt".equalsIgnoreCase(app
										.getType()) ? 0 : 1);
								wap2AppBatchUpdate.addUpdateTask();
							}
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Runs only the superclass onCreate and skips the stream-app setup done in onCreate below.
	 */
	protected void onCreate_Super(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Accepts "abc" but rejects "", ".", "..", "a/b" and "a\\b". The final equals check also
	 * rejects any name that File would shorten when taking its last path element.
	 */
	private static boolean isSingleNameComponent(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * Reset to false in onDestroy_StreamApp together with the other launch state.
	 */
	boolean isStart = false;
	/**
	 * checkClipBoard shows its prompt only while this is false; the prompt's dismiss listener sets
	 * it back to false.
	 */
	boolean showDialog = false;

	protected void onCreate_StreamApp(Bundle savedInstanceState) {
		Log.i("Main_Tag", "onCreate_StreamApp");
		// When STORAGE is granted, paths, control data and the logger are initialised again; when
		// it is denied, the activity finishes. The same three steps also run just below without
		// waiting for this result.
		PermissionUtil.usePermission(that, false, "STORAGE",
				new PermissionUtil.Request() {

					@Override
					public void onGranted(String streamPerName) {
						DeviceInfo.initPath(that);
						BaseInfo.parseControl(null, null);
						// 初始化日志工具类
						Logger.initLogger(that);
					}

					@Override
					public void onDenied(String streamPerName) {
						finish();
					}
				});
		StreamAppUtil.printTimeLine("OnCreate");
		AndroidResources.initAndroidResources(that);
		BaseInfo.parseControl(null, null);
		Log.i("version", BaseInfo.sBaseVersion);
		DeviceInfo.initPath(that);
		// 初始化日志工具类
		Logger.initLogger(that);
		// mInstance is published before super.onCreate and the launch logic, so callbacks fired
		// during start-up can already reach this activity.
		mInstance = this;
		// The same Intent object is later handed to initAppId, so the extras that
		// checkOtherSubentry adds to getIntent() are visible there.
		Intent intentflag = that.getIntent();
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 暂时只支持竖屏
		InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[] { Context.class }, that);
		// 设置透明模式
		that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		super.onCreate(savedInstanceState);
		// 提前初始化ImageLoader
		initImageLoader();
		// Must run before initAppId because it writes the appid and shortcut extras that initAppId
		// reads.
		checkOtherSubentry();
		// 根据应用id获取appid
		initAppId(intentflag);

	}

	/**
	 * Starts from the Subentry_appid meta value. If a marker JSON file exists on external storage,
	 * its "appid" replaces that value and the file is deleted; "shortCut": true also marks the
	 * intent as a shortcut launch. Any launch whose component class is <package>.Subentry and has
	 * a non-empty id is treated as a shortcut launch too. All exceptions are printed and ignored.
	 */
	private void checkOtherSubentry() {
		try {
			String appid = AndroidResources.getMetaValue("Subentry_appid");
			String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			String path = sdCardRoot + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
			File file = new File(path);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				// available() is taken as the file length and the whole buffer is filled in one
				// read before UTF-8 decoding.
				int length = fis.available();
				byte[] buffer = new byte[length];
				fis.read(buffer);
				String s = new String(buffer, "UTF-8");
				fis.close();
				JSONObject object = new JSONObject(s);
				// getString throws when "appid" is absent. The catch then skips the deletion and
				// the Subentry check, so the file stays in place.
				appid = object.getString("appid");
				boolean isShortCut = object.optBoolean("shortCut", false);
				if (!TextUtils.isEmpty(appid)) {
					// The marker file is deleted only once a non-empty id has been taken from it,
					// so it is consumed by one launch.
					file.delete();
					that.getIntent().putExtra("appid", appid);
					if (isShortCut) {
						that.getIntent().putExtra("from_short_cut_start", true);
						that.getIntent().putExtra("short_cut_appid", appid);
					}
				}
			}
			if (!TextUtils.isEmpty(appid) && that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")) {
				that.getIntent().putExtra("from_short_cut_start", true);
				that.getIntent().putExtra("short_cut_appid", appid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolution order: the "appid" extra; for shortcut launches, "short_cut_appid" replaces it
	 * and __start_from__ becomes 2; then the intent URI if the id is still null; then STREAM_APPID
	 * meta-data if it is still empty. Example: a shortcut intent with appid "A" and
	 * short_cut_appid "B" resolves to "B" and goes straight to initMainActivity, without the
	 * test-mode check.
	 */
	protected void initAppId(Intent intentflag) {
		boolean isCut = intentflag.getBooleanExtra("from_short_cut_start", false);
		String _appid = intentflag.getStringExtra("appid");
		// 是否是从快捷方式中启动应用
		if (isCut) {
			_appid = intentflag.getStringExtra("short_cut_appid");
			intentflag.putExtra("__start_from__", 2);
		}
		// Only null triggers the URI lookup. An empty string skips it and falls through to the
		// meta-data lookup.
		if (_appid == null && intentflag.getData() != null) {
			_appid = StreamAppUtil.getAppidFromScheme(intentflag);
		}
		// init streamapp manager
		if (StreamAppManager.getInstance() == null) {
			mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
		} else {
			mStreamAppManager = StreamAppManager.getInstance();
			mStreamAppManager.setCurrentContext(this);
		}
		// 从应用配置中获取
		if (TextUtils.isEmpty(_appid)) {
			try {
				ApplicationInfo info = that.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaDatas = info.metaData;
				if (metaDatas != null) {
					_appid = metaDatas.getString("STREAM_APPID");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Any resolved id means a direct launch: the list is disabled, a startup statistic is
		// sent, and wap2app ids that carry "direct_page" are flagged to open their first web page.
		if (!TextUtils.isEmpty(_appid)) {
			bHasAppList = false;
			// 打点统计
			Stream_start_statistic(that, _appid);
			// 标识从启动逻辑这里直接启动首个webview的轻应用
			if (BaseInfo.isWap2AppAppid(_appid)) {
				if (intentflag.hasExtra("direct_page")) {
					intentflag.putExtra("__start_first_web__", true);
				}
			}
		}
		// Normal launches go through checkStreamApp, which may show a dialog and defer the start.
		// Shortcut launches start at once and restore the test mark if one is recorded. With no
		// id, initMainActivity receives null or an empty id and only sets up the service for the
		// list.
		if (!isCut && !TextUtils.isEmpty(_appid)) {
			boolean isTestFile = BaseInfo.checkTestOpenFile();
			// An explicit "__am" extra overrides the default taken from the test-marker file.
			boolean isTest = intentflag.getBooleanExtra("__am", isTestFile);
			checkStreamApp(isTest, _appid, intentflag, true);
		} else if (isCut && !TextUtils.isEmpty(_appid)) {
			if(BaseInfo.checkAppIsTest(_appid)){
				BaseInfo.sAppIsTests.put(_appid, "__am=t");
			}
			initMainActivity(intentflag, _appid, false);
		} else {
			initMainActivity(intentflag, _appid, false);
		}
	}

	/***
	 * 图片缓存ImageLoader初始化
	 */
	private void initImageLoader() {
		// Two loader configurations are set up before the shared singleton is cached. onResume
		// uses it for shortcut icons, and onDestroy uses it to clear the memory cache.
		ImageLoaderUtil.initImageLoader(that);
		ImageLoaderUtil.initImageLoaderL(that);
		mImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Order: geolocation script injection, base onCreate, stream-app setup (which resolves and
	 * starts the app), the wap2app update request, then the daemon service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		StreamAppUtil.deviceInjectionGeoLocationJs(getApplicationContext());
		super.onCreate(savedInstanceState);
		onCreate_StreamApp(savedInstanceState);
		// 请求已安装轻应用的更新数据
		requestWap2AppsUpdateData();
		initDaemonService();
	}

	/**
	 * 打点统计
	 */
	void Stream_start_statistic(final Context context, final String appid) {
		// The statistic GET runs on a new thread and any exception is only printed. getIntent() is
		// read when the thread runs, so it sees the activity's current intent at that moment.
		new Thread() {
			public void run() {
				Intent i = getIntent();
				String sfd = DataInterface.getStreamappFrom(i);
				String url = StringConst.STREAMAPP_KEY_BASESERVICEURL()
						+ "collect/startup?s=0&"
						+ DataInterface.getUrlBaseData(context,
								appid,
								BaseInfo.getLaunchType(i),
								sfd);
				try {
					NetTool.httpGet(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Installed apps are started here and the method returns; a rules_msg extra can redirect the
	 * start. Uninstalled apps go to startApplicationUnStoreup when the list is shown. Otherwise
	 * the download service is set up and the splash page or first web page is shown.
	 */
	protected void initMainActivity(Intent intentflag, String sAppid, boolean isDeleteInfo) {
		boolean isStartWeb = intentflag.getBooleanExtra("__start_first_web__", false);
		String url = intentflag.getStringExtra("__first_web_url__");
		// 处理标准的Android启动过程
		if (!PdrUtil.isEmpty(sAppid)) {
			pointStreamApp(sAppid);
			// 检测是否安装了这个应用
			if (StreamAppUtil.checkAppisInstalledByID(sAppid)) {
				// The rules redirect replaces the normal start only when StartRulesUrlWebapp
				// returns true. Otherwise the update check and start below run.
				if(getIntent().hasExtra("rules_msg") && StartRulesUrlWebapp(sAppid)){
					return;
				}
				boolean ret = checkApplicationUpdataAndStart(sAppid, url);
				StreamAppUtil.printTimeLine("no applist StartApp By ID:" + sAppid);
				// 没有应用列表，则直接退出
				if (!ret && !bHasAppList) {
					finish();
					return;
				}
				// A launch marked with __start_from__ 6 sends the whole task to the back with no
				// transition animation.
				if (6 == intentflag.getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
				return;
			} else {
				InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", sAppid);
				// 有应用列表，则允许启动应用列表
				if (bHasAppList) {
					startApplicationUnStoreup(sAppid);
					return;
				}
			}
		}
		// 初始化服务
		if (!bHasAppList) {
			// The download service is created only once per activity. A later launch reuses it and
			// asks it for the new app (msSingleAppID and isStartDelete keep their first values).
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				if (sAppid != null) {
					StreamAppManager.mCurrentStartAppid = sAppid;
					mServiceOperator.msSingleAppID = sAppid;
					mServiceOperator.isStartDelete = isDeleteInfo;
				}
				// startService comes first because bindService with flag 0 does not create the
				// service by itself. Starting it explicitly keeps it running independently of this
				// binding.
				Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intent);
				bindService(intent, mServiceOperator, 0);
				// 注册应用下载服务，使应用具备下载功能
				mServiceOperator.regServiceOperator(this);
			} else if (sAppid != null) {
				StreamAppManager.mCurrentStartAppid = sAppid;
				// The service already exists, so only a new download task is queued for the id.
				mServiceOperator.startDownloadAppTaskByID(sAppid);
			}
		} else {
			// 直接显示列表
			StreamAppUtil.printTimeLine("Show AppList");
			if (mServiceOperator == null) {
				mServiceOperator = new StreamApp_ServiceOperator();
				Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
				startService(intent);
				bindService(intent, mServiceOperator, 0);
				// 注册应用下载服务，使应用具备下载功能
				mServiceOperator.regServiceOperator(this);
			}
		}
		// This rules check covers ids that were not installed; installed ids were handled by the
		// earlier return.
		if (!bHasAppList) {
			if(getIntent().hasExtra("rules_msg")){
				if(StartRulesUrlWebapp(sAppid))
					return;
			}
			// The "__start_first_web__" flag decides between opening the first web page with no
			// splash and showing the splash while the download runs.
			if (isStartWeb) {
				mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
			} else {
				showSplashPage(sAppid);
			}
		}
	}

	/**
	 * 启动到规则指定的地方
	 */
	public boolean StartRulesUrlWebapp(String appid) {
		// The extra is removed and the intent data cleared before the rules are acted on, so a
		// later initAppId on the same intent does not process them again. Only action "app" with
		// type "richurl" or "arguments" returns true; any other content, or malformed JSON caught
		// below, returns false.
		try {
			JSONObject rulesJson = new JSONObject(getIntent().getStringExtra("rules_msg"));
			getIntent().removeExtra("rules_msg");
			getIntent().setData(null);
			String action = rulesJson .optString("action");
			if(!TextUtils.isEmpty(action) && action.equals("app")) {
				JSONObject parameters = rulesJson.optJSONObject("parameters");
				if(parameters != null && parameters.has("type")){
					if(parameters.optString("type").equals("richurl")){
						startApplicationByRichUrl(appid, parameters.optString("richurl"));
						return true;
					}else if(parameters.optString("type").equals("arguments")){
						startApplicationByArguments(appid, parameters.optString("arguments"));
						return true;
					}
				}
			}
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Does nothing unless stream-app statistics are enabled. Before the app is recorded as
	 * "download_completed", it creates point timers with 7, 3, 1 and 3 slots, stamps slot 0 of
	 * three of them with the current time, and increments the stored start count. After
	 * completion, it increments the count only if one is already stored.
	 */
	public void pointStreamApp(String sAppid) {
		if (BaseInfo.useStreamAppStatistic(that)) {
			if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
			if (!TestUtil.PointTime.hasStreamAppStatus(that,
					sAppid,
					"download_completed")) {
				if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
					TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_cache_pages")
						.point(0, System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
					TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
				}
				TestUtil.PointTime.getPointTime("stream_app_start_times_activate")
						.point(0, System.currentTimeMillis());
				if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
					TestUtil.PointTime.createPointTime("stream_app_completed", 3);
				}
				TestUtil.PointTime.getPointTime("stream_app_completed")
						.point(0, System.currentTimeMillis());
				String s_times = TestUtil.PointTime.getData(that,
						sAppid,
						"stream_app_start_times");
				int i_times = 1;
				// Example: a stored "4" becomes "5"; no stored value saves "1". An unparsable
				// value leaves i_times at 1, so "1" is saved.
				if (!TextUtils.isEmpty(s_times)) {
					try {
						i_times = Integer.parseInt(s_times) + i_times;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				TestUtil.PointTime
						.saveData(that,
								sAppid,
								"stream_app_start_times",
								"" + i_times);
			} else {
				String s_times = TestUtil.PointTime.getData(that,
						sAppid,
						"stream_app_start_times");
				// After download completes, a missing count is not created, so counting continues
				// only for apps counted before completion.
				if (!TextUtils.isEmpty(s_times)) {
					int i_times = 1;
					try {
						i_times = Integer.parseInt(s_times) + i_times;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					TestUtil.PointTime.saveData(that,
							sAppid,
							"stream_app_start_times",
							"" + i_times);
				}
			}
		}
	}

	/**
	 * 检测应用更新并启动应用
	 * 
	 * @param sAppid
	 *            应用Appid
	 * @param url
	 *            应用首个url
	 * @return 是否新建了下载服务
	 */
	private boolean checkApplicationUpdataAndStart(String sAppid, String url) {
		// Reads two "pdr" flags: <appid>_smart_update_need_update (non-empty means an update is
		// pending) and <appid>_smart_update_packge_success (true means the package is already
		// downloaded). Returns true only when this call creates the download service operator. The
		// pending flag is removed on every path.
		boolean ret = false;
		boolean isStartWeb = that.getIntent().getBooleanExtra("__start_first_web__", false);
		// 找到应用安装信息中对应的数据结构
		AppInfoNode appnode = mStreamAppManager.getAppAllByAppid(sAppid);
		// 判断本地是否有智能升级更新标志
		SharedPreferences shp = PlatformUtil.getOrCreateBundle("pdr");
		boolean hasUpdate = !TextUtils.isEmpty(shp.getString(sAppid + "_smart_update_need_update", null));
		boolean needDownloadNewStreamapp = true;
		if(hasUpdate){
			// The package is already downloaded: it is applied before the start, then the app runs
			// from the updated files and its run count increments.
			if (shp.getBoolean(sAppid + "_smart_update_packge_success", false)) {
				// 已经下载完成,直接update
				Logger.i("update","存在需要更新状态标记 更新包下载完成");
				AppStreamUpdateManager.implementUpdate(sAppid);
				if (isStartWeb) {
					mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
				} else {
					mStreamAppManager.startStreamApp(sAppid, false);
				}
				if (appnode != null) {
					appnode.lAppRunTimes++;
				}
			} else {
				// 下载过程中点击了
				Logger.i("update","存在需要更新状态标记 更新包没有下载完成");
				// No service exists yet: one is created with isStartDelete true for this id, and
				// the return value becomes true.
				if (mServiceOperator == null) {
					mServiceOperator = new StreamApp_ServiceOperator();
					if (sAppid != null) {
						StreamAppManager.mCurrentStartAppid = sAppid;
						mServiceOperator.msSingleAppID = sAppid;
						mServiceOperator.isStartDelete = true;
					}
					Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
					startService(intent);
					bindService(intent, mServiceOperator, 0);
					// 注册应用下载服务，使应用具备下载功能
					mServiceOperator.regServiceOperator(this);
					ret = true;
				} else if (AppStreamUtils.checkAppStatus(sAppid) != 1) {
					Logger.i("update","流应用没有下载完成，需删除之前的应用，重新下载");
					mServiceOperator.removeDownloadAppTaskByID(sAppid);
					if (appnode != null) {
						// The install-state values used in this file are 2 when a download is
						// queued or running and 3 when the files are present.
						appnode.nInstallState = 2;
					}
					// 删除之前的下载文件
					String sNewPath = mStreamAppManager.renameInstalledApplication(sAppid);
					// 删除之前的流应用
					AppStreamUtils.removeInstalledApplication(sNewPath);
					// 下载新的流应用
					mServiceOperator.startDownloadAppTaskByID(sAppid);
				} else {
                    needDownloadNewStreamapp = false;
				}
				if (isStartWeb) {
					mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
				} else {
					// When a download was just queued, the splash page covers it; otherwise the
					// existing install starts directly.
					if(needDownloadNewStreamapp)
						showSplashPage(sAppid);
					else
						mStreamAppManager.startStreamApp(sAppid, false);
				}
			}
		} else {
			if (isStartWeb) {
				mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
			} else {
				mStreamAppManager.startStreamApp(sAppid, false);
			}
			if (appnode != null) {
				appnode.lAppRunTimes++;
			}
		}
		// 不论是否走了更新逻辑，都移除更新标志
		PlatformUtil.removeBundleData("pdr",
				sAppid + "_smart_update_need_update");
		// Callers use this to decide whether a list-less activity finishes; true means a service
		// was just created and the activity must stay.
		return ret;
	}

	/**
	 * Does nothing until the service operator has been created.
	 */
	public void removeDownloadAppTaskByID(String appid) {
		if (mServiceOperator != null) {
			mServiceOperator.removeDownloadAppTaskByID(appid);
		}
	}

	/**
	 * Returns false when a dialog will decide the start later and true otherwise. If the installed
	 * build's test mode differs from the requested mode, the user chooses between switching
	 * (delete and reinstall) and keeping the current build. When a test build is requested for an
	 * app that is not installed and has no stored "test_runing" record, the test warning is shown.
	 * Otherwise initMainActivity runs when isStart is set and an intent is given.
	 */
	public boolean checkStreamApp(final boolean isTest,
                                  final String appid,
                                  final Intent intent,
                                  final boolean isStart) {
		boolean isInstall = StreamAppUtil.checkAppisInstalledByID(appid);
		if (isInstall) {
			String appName = "";
			final AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(appid);
			if (streamAppItem != null) {
				appName = streamAppItem.sAppName;
			}
			final String s = appName;
			final boolean currentIsTest = BaseInfo.checkAppIsTest(appid);
			// Example: the app is installed as a release build (currentIsTest false) and the
			// launch carries __am true. The dialog then asks whether to switch to the test build.
			if (currentIsTest != isTest) {
				// The stored record is cleared before asking, and each button stores it again as
				// "popped".
				PlatformUtil.removeBundleData("pdr", "test_runing"
						+ appid);
				Dialog dialog;
				AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
				builder.setMessage(currentIsTest?"当前使用测试版，是否切换到正式版？":"当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 删除该应用
						AppStreamUtils.deleteAppStream(mInstance, mInstance.that, mStreamAppManager, appid, s, true);
						// After deletion the test mark is cleared and restored only when the
						// requested mode is test. The relaunch then passes isDeleteInfo true,
						// which becomes isStartDelete if this call creates the service.
						BaseInfo.sAppIsTests.remove(appid);
						PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
						if (isTest) {
							BaseInfo.createAppTestFile(appid);
							BaseInfo.sAppIsTests.put(appid, "__am=t");
						}
						if (isStart && intent != null) {
							initMainActivity(intent, appid, true);
						} else {
							startApplicationUnStoreup(appid, intent);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
						// Cancelling keeps the installed build, so the test mark is restored only
						// if that build is already the test one.
						if (currentIsTest) {
							BaseInfo.createAppTestFile(appid);
							BaseInfo.sAppIsTests.put(appid, "__am=t");
						}
						if (isStart && intent != null) {
							initMainActivity(intent, appid, false);
						} else {
							startApplicationUnStoreup(appid, intent);
						}
					}
				});
				dialog = builder.create();
				// Touching outside does not dismiss the dialog, so one of the two buttons always
				// resumes or redirects the launch.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return false;
			}
		}
		if (isTest) {
			BaseInfo.createAppTestFile(appid);
			BaseInfo.sAppIsTests.put(appid, "__am=t");
			String runType = PlatformUtil.getBundleData("pdr", "test_runing"
					+ appid);
			// The warning is shown only for test apps that are not installed and have no stored
			// record; any earlier answer has already stored one.
			if (TextUtils.isEmpty(runType) && !isInstall) {
				showTestDialog(appid, intent, isStart);
				return false;
			}
		}
		if (isStart && intent != null) {
			initMainActivity(intent, appid, false);
		}
		return true;
	}

	public void showTestDialog(final String appid,
                               final Intent intent,
                               final boolean isStart) {
		// A checkbox is placed under the message with a device-scaled left inset. Cancel finishes
		// the activity when the launch came with an intent. OK stores "popped", replaced by
		// "__am=t" when the box is ticked, and then starts the app. Both values are non-empty, so
		// checkStreamApp skips this dialog next time either way.
		AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
		final AlertDialog ad = builder.create();
		ad.setCanceledOnTouchOutside(false);
		final String msg = "当前应用为开发者测试版本，未经审核，可能存在安全隐患";
		final CheckBox trustCheckBox = new CheckBox(that);
		trustCheckBox.setText("信任此应用，不再提示");
		trustCheckBox.setTextColor(Color.RED);
		ad.setMessage(msg);
		ad.setView(trustCheckBox,
				StreamAppUtil.getDeivceSuitablePixel(that, 20),
				0,
				0,
				0);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int witch) {
				switch (witch) {
				// No neutral button is set on this dialog, so this case does nothing.
				case DialogInterface.BUTTON_NEUTRAL:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// 不启动应用
					ad.cancel();
					ad.dismiss();
					if (intent != null) {
						finish();
					}
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// 启动应用
					// 这里用户选择了不再提示，就需要把不再提示的操作写到数据中
					PlatformUtil.setBundleData("pdr", "test_runing"
							+ appid, "popped");
					if (trustCheckBox.isChecked()) {
						PlatformUtil.setBundleData("pdr", "test_runing"
								+ appid, "__am=t");
					}
					if (isStart && intent != null) {
						initMainActivity(intent, appid, false);
					} else {
						startApplicationUnStoreup(appid, intent);
					}
					ad.dismiss();
					break;
				}
			}
		};
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(android.R.string.cancel),
				listener);
		ad.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(android.R.string.ok),
				listener);
		ad.show();
	}

	/**
	 * checkStreamApp is given a null intent, so it never starts the app itself. It returns false
	 * when a dialog took over, and that dialog's buttons later start the app through the (String,
	 * Intent) overload.
	 */
	public void startApplicationUnStoreup(final String nAppid, boolean isTest) {
		if (checkStreamApp(isTest, nAppid, null, true)) {
			startApplicationUnStoreup(nAppid);
		}
	}

	/**
	 * Four cases. Files present with no manager record: the apps directory is rescanned and the
	 * app starts without downloading. No record: splash page and download. Record with files: the
	 * state is marked 3 and the update check starts it. Record without files: splash page, state 2
	 * and download.
	 */
	public void startApplicationUnStoreup(String nAppid) {
		Stream_start_statistic(that, nAppid);
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);

		StreamAppManager.mCurrentStartAppid = nAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);

			// 打开应用
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (streamAppItem == null) {
			showSplashPage(nAppid);
			mServiceOperator.startDownloadAppTaskByID(nAppid);
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				checkApplicationUpdataAndStart(nAppid, null);
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				showSplashPage(nAppid);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}

	/**
	 * Same four cases as the single-argument overload. A non-empty url is first stored as the
	 * "url" extra. In the no-record case, the download is queued only if the service operator
	 * exists.
	 */
	public void startApplicationUnStoreup(String nAppid, String url) {
		if(!TextUtils.isEmpty(url)) {
			getIntent().putExtra("url", url);
		} 
		Stream_start_statistic(that, nAppid);
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
		StreamAppManager.mCurrentStartAppid = nAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (streamAppItem == null) {
			showSplashPage(nAppid);
			if (mServiceOperator != null) {
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				checkApplicationUpdataAndStart(nAppid, null);
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				showSplashPage(nAppid);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}

	/**
	 * Storing "direct_page" and "__start_first_web__" on the activity intent makes
	 * checkApplicationUpdataAndStart open the first web page instead of the splash. A list-less
	 * activity finishes after a direct start, or after the update check when that check created no
	 * service.
	 */
	public void startApplicationByRichUrl(String appId, String richUrl) {
		if(!TextUtils.isEmpty(richUrl)) {
			getIntent().putExtra("direct_page", richUrl);
            getIntent().putExtra("__start_first_web__", true);
		}
		Stream_start_statistic(that, appId);
		if (BaseInfo.checkAppIsTest(appId)) {
			BaseInfo.sAppIsTests.put(appId, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(appId);
		StreamAppManager.mCurrentStartAppid = appId;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(appId);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(appId, false);
			if (!bHasAppList) {
				finish();
			}
		} else if (streamAppItem == null) {
			showSplashPage(appId);
			if (mServiceOperator != null) {
				mServiceOperator.startDownloadAppTaskByID(appId);
			}
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(appId);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				boolean ret = checkApplicationUpdataAndStart(appId, null);
				// 没有应用列表，则直接退出
				if (!ret && !bHasAppList) {
					finish();
				}else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + appId);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + appId);

				// 显示加载页面
				showSplashPage(appId);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(appId);
			}
		}
	}

	/**
	 * Identical to the rich-URL path, except that the arguments are stored as the "__extras__"
	 * extra and the normal start page is used.
	 */
	public void startApplicationByArguments(String nAppid, String arguments) {
		if (!TextUtils.isEmpty(arguments)) {
			getIntent().putExtra("__extras__", arguments);
		}
		Stream_start_statistic(that, nAppid);
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
		StreamAppManager.mCurrentStartAppid = nAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(nAppid, false);
			if (!bHasAppList) {
				finish();
			}
		} else if (streamAppItem == null) {
			showSplashPage(nAppid);
			if (mServiceOperator != null) {
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				boolean ret = checkApplicationUpdataAndStart(nAppid, null);
				// 没有应用列表，则直接退出
				if (!ret && !bHasAppList) {
					finish();
				}else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				}
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				showSplashPage(nAppid);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}

	/**
	 * The given intent's data and extras are copied onto the activity's own intent before the
	 * start, so the started app reads them from getIntent(). The branches are the same as
	 * startApplicationByArguments.
	 */
	public void startApplicationScheme(final String nAppid, Intent intent) {
		if (intent != null) {
			getIntent().setData(intent.getData());
			getIntent().putExtras(intent);
		}
		Stream_start_statistic(that, nAppid);
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
		StreamAppManager.mCurrentStartAppid = nAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(nAppid, false);
			if (!bHasAppList) {
				finish();
			}
		} else if (streamAppItem == null) {
			showSplashPage(nAppid);
			if (mServiceOperator != null) {
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				boolean ret = checkApplicationUpdataAndStart(nAppid, null);
				// 没有应用列表，则直接退出
				if (!ret && !bHasAppList) {
					finish();
				} else if (6 == getIntent().getIntExtra("__start_from__", -1)) {
					moveTaskToBack(false);
					overridePendingTransition(0, 0);
				} 
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				showSplashPage(nAppid);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}

	/**
	 * Merges the given intent's extras into the activity intent and then follows the four-case
	 * start without finishing or moving the task back.
	 */
	public void startApplicationUnStoreupT(final String nAppid, final Intent intent) {
		if (intent != null) {
			getIntent().putExtras(intent);
		}
		Stream_start_statistic(that, nAppid);
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
		StreamAppManager.mCurrentStartAppid = nAppid;
		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (isDownloaded && streamAppItem == null) {
			// 流应用文件存在，数据库中无信息，进行打开处理，不下载
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			mStreamAppManager.checkSDStreamapps(path);
			mStreamAppManager.startStreamApp(nAppid, false);
		} else if (streamAppItem == null) {
			showSplashPage(nAppid);
			if (mServiceOperator != null) {
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (isDownloaded) {
				streamAppItem.nInstallState = 3;
				// startStreamApp之前需要检测更新
				checkApplicationUpdataAndStart(nAppid, null);
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				showSplashPage(nAppid);
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}
	
	/**
	 * Unlike the other overloads, this one reads the start-web flag and URL from the passed intent
	 * and sends no statistic. The update check runs only when the record says state 3 and the
	 * files exist; any other record state downloads again even if files are present. An empty id
	 * returns at once.
	 */
	public void startApplicationUnStoreup(String nAppid, Intent intent) {
		if (TextUtils.isEmpty(nAppid)) {
			return;
		}
		if (BaseInfo.checkAppIsTest(nAppid)) {
			BaseInfo.sAppIsTests.put(nAppid, "__am=t");
		}
		boolean isStartWeb = false;
		String url = null;
		if (intent != null) {
			isStartWeb = intent.getBooleanExtra("__start_first_web__", false);
			url = intent.getStringExtra("__first_web_url__");
		}
		StreamAppManager.mCurrentStartAppid = nAppid;
		boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);

		AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
		if (streamAppItem == null) {
			if (isStartWeb) {
				mStreamAppManager.startFirstWebappNoSplash(nAppid, url);
			} else {
				showSplashPage(nAppid);
			}
			mServiceOperator.startDownloadAppTaskByID(nAppid);
		} else {
			streamAppItem.startTime = System.currentTimeMillis();
			pointStreamApp(nAppid);
			if (streamAppItem.nInstallState == 3
					&& isDownloaded) {
				checkApplicationUpdataAndStart(nAppid, url);
			} else {
				Log.d("download_manager",
						"stream_act startApplicationUnStoreup nAppid=" + nAppid);
				TestUtil.record(TestUtil.START_STREAM_APP,
						"stream_act startApplicationUnStoreup " + nAppid);

				// 显示加载页面
				if (isStartWeb) {
					mStreamAppManager.startFirstWebappNoSplash(nAppid, url);
				} else {
					showSplashPage(nAppid);
				}
				streamAppItem.nInstallState = 2;
				mServiceOperator.startDownloadAppTaskByID(nAppid);
			}
		}
	}

	// 下载应用成功后调用
	public void downloadApplicationSucceed(final String sAppid) {
		// "exec_new_intent" is set to false on the current intent. In list-less mode the app info
		// is saved (stream-app builds) or push is registered, and the activity finishes.
		Log.i("ylyl", "AppDownLoad Sucess " + sAppid);
		StreamAppUtil.printTimeLine("AppDownLoad Sucess id:" + sAppid);
		that.getIntent().putExtra("exec_new_intent", false);
		if (!bHasAppList) {
			StreamAppUtil.printTimeLine("Start App no applist:" + sAppid);
			if (BaseInfo.isStreamApp(that)) {
				StreamAppManager.getInstance().saveAppInfo(sAppid);
			} else {
				mStreamAppManager.registerPush(sAppid);
			}
			finish();
		} else {
			// 有应用列表的情况下，延后保存应用信息
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This runs 200 ms after the download succeeds; onDestroy's
					// removeCallbacksAndMessages drops it if the activity goes first. The task
					// moves to the back only when the finished app is the one last started and the
					// launch was marked 6. That marker is then removed so it acts only once.
					boolean isStartNow = false;
					StreamAppUtil.printTimeLine("Start App has applist:" + sAppid);
					if (StreamAppManager.mCurrentStartAppid != null) {
						if (StreamAppManager.mCurrentStartAppid.equals(sAppid)) {
							isStartNow = true;
						}
					}
					StreamAppManager.getInstance().saveAppInfo(sAppid);
					if (isStartNow && 6 == getIntent().getIntExtra("__start_from__", -1)) { 
						getIntent().removeExtra("__start_from__");
						moveTaskToBack(false);
						overridePendingTransition(0, 0);
					}
				}
			}, 200);
		}
		Log.v("StreamApp", "Start APP Byid:" + sAppid);
	}

	// 下载应用失败后调用
	public void downloadApplicationFailed(String appName, final String appId) {
		// Reports the failure to the service as point type 4 with the package name, preferring
		// DeviceInfo's value. A RemoteException is printed and the broadcast is still sent.
		StreamAppUtil.printTimeLine("downloadApplicationFailed");
		try {
			mServiceOperator
					.getIDownloadService()
					.commitPointData(
							appId,
							null,
							null,
							4,
							"&pn="
									+ (DeviceInfo.sPackageName == null ? AndroidResources.packageName
											: DeviceInfo.sPackageName), "");
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// 下载失败后，发送广播到需要显示的窗口
		Intent intent = new Intent("ACTION_APP_DOWNLOAD_FAILED");
		// setPackage limits delivery of the failure broadcast to receivers in this application.
		intent.setPackage(getPackageName());
		intent.putExtra("appid", appId);
		intent.putExtra("__name__", appName);
		sendBroadcast(intent);
	}

	protected void onNewIntent_Super(Intent intent) {
	}

	/**
	 * setIntent comes before initAppId so that later getIntent() calls, including the rules and
	 * start-web checks, read the new intent.
	 */
	protected void onNewIntent_StreamApp(Intent intent) {
		StreamAppUtil.printTimeLine("onNewIntent-- ");
		this.setIntent(intent);
		initAppId(intent);
	}

	/**
	 * Stream-app handling of the new intent runs before the superclass handling.
	 */
	public void onNewIntentImpl(Intent intent) {
		onNewIntent_StreamApp(intent);
		super.onNewIntentImpl(intent);
	}

	/**
	 * For each entry with an appid, the installed node's sort index is set from "sortindex"
	 * (default ""), and the id and node go to shortInstalldeData even when the node is null. Any
	 * exception ends the loop silently; entries already processed keep their changes.
	 */
	public void installedFresh(JSONArray list) {
		if (mHandler != null && mInstance != null && list != null) {
			try {
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					String appid = item.optString("appid");
					if (!TextUtils.isEmpty(appid)) {
						AppInfoNode node = mStreamAppManager
								.getAppInstalledByAppid(appid);
						if (node != null) {
							node.sSortIndexes = item.optString("sortindex", "");
						}
						mStreamAppManager.shortInstalldeData(appid, node);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 启动splash页面
	 */
	private void showSplashPage(String sAppid) {
		// The fourth argument receives bHasAppList, which is true when the list is shown.
		// 此处显示闪屏
		mStreamAppManager.startStreamappSplash(sAppid, null, null, bHasAppList);
		StreamAppUtil.printTimeLine("showSplashPage By Appid" + sAppid);
	}

	/**
	 * 关闭SplashPage页面
	 */
	public static void closeSplashPage(boolean toBack) {
		// Finishes the live instance only in list-less mode; with the list shown, the activity
		// stays.
		if (mInstance != null) {
			if (!mInstance.bHasAppList) {
				mInstance.finish();
			}
		}
	}

	public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * In list-less mode the back key finishes the activity; the key is passed to the superclass in
	 * every case.
	 */
	public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!bHasAppList) {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKeyDown_StreamApp(keyCode, event);
	}

	protected void onDestroy_Super() {
		super.onDestroy();
	}

	/**
	 * Unregistration errors are ignored so that saving and disposal of the manager still run. The
	 * static and launch fields are then reset for the next instance.
	 */
	protected void onDestroy_StreamApp() {
		Logger.e("IAN", "StreamAppMainActivity onDestroy_StreamApp");
		super.onDestroy();
		try {
			if (mServiceOperator != null) {
				mServiceOperator.unregServiceOperator();
			}
		} catch (Exception e) {
		}
		if (mStreamAppManager != null) {
			mStreamAppManager.saveCurrentAppData();
			mStreamAppManager.dispose();
		}
		bHasAppList = true;
		mInstance = null;
		isStart = false;
	}

	/**
	 * The image cache is cleared before onDestroy_StreamApp, because that call resets bHasAppList
	 * to true. Removing all callbacks and messages also drops a pending delayed save from
	 * downloadApplicationSucceed.
	 */
	@Override
	public void onDestroy() {
		Logger.e("IAN", "StreamAppMainActivity onDestroy");
		if (bHasAppList) {
			if (mImageLoader != null) {
				mImageLoader.clearMemoryCache();
			}
		}
		onDestroy_StreamApp();
		StreamAppManager.mCurrentStartAppid = null;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;
	}

	/**
	 * Returns null until the service operator has been created.
	 */
	public String getIconUrl(String appid) {
		return mServiceOperator != null ? mServiceOperator.getIconImageUrl(appid)
				: null;
	}

	/**
	 * Called last in onCreate: starts the localhost daemon that other apps use to start stream apps.
	 */
	protected void initDaemonService() {
		startService(new Intent(that, DaemonService.class));
	}

	/**
	 * If "record_run_short_cut" names an installed app and an icon URL exists, the icon is loaded
	 * synchronously on this thread and a desktop shortcut is created. The shortcut targets this
	 * class, or a fixed list activity in one helper mode reported by BaseInfo. The record is then
	 * removed. The clipboard is checked only when no record exists and the list is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pdrSharedPre = PlatformUtil.getOrCreateBundle("pdr");
		String appid = pdrSharedPre.getString("record_run_short_cut", "");
		if(!TextUtils.isEmpty(appid) && mStreamAppManager != null) {
			AppInfoNode node = mStreamAppManager.getAppInstalledByAppid(appid);
			if(node != null) {
				String iconUrl = DataInterface.getIconImageUrl(appid,
						StreamAppUtil.getDeviceScreenWidth(that));
				Bitmap bitmap = null;
				if(!TextUtils.isEmpty(iconUrl) && mImageLoader != null) {
					bitmap = mImageLoader.loadImageSync(iconUrl);
					String short_cut_class_name = getClass().getName();
					if(BaseInfo.isForQihooHelper(that)) {
						short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
					}
					ShortCutUtil.createShortcutToDeskTop(that, appid, node.sAppName, bitmap, short_cut_class_name, null, false);
					// The record is removed only after a shortcut is created. With no icon URL or
					// no image loader, it stays for the next resume.
					pdrSharedPre.edit().remove("record_run_short_cut").commit();
					ShortCutUtil.runShortCutToast(that);
				}
			}
		}
		if(TextUtils.isEmpty(appid) && bHasAppList) {
			checkClipBoard(true);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkClipBoard(boolean alert) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboardManager != null) {
			ClipData clipData = clipboardManager.getPrimaryClip();
			int size = 0;
			if(clipData != null) {
				size = clipData.getItemCount();
			}
			if (size > 0) {
			    ClipData.Item item = clipData.getItemAt(0);
				CharSequence text = item.coerceToText(that);
				if (!TextUtils.isEmpty(text)) {
					if (text.toString().startsWith("streamapp://") && !showDialog) {
						final String appid = StreamAppUtil.getAppidFromString(text.toString());
						if(!TextUtils.isEmpty(appid)) {
							clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
							if(alert) {
								final AlertDialog ad = new AlertDialog.Builder(that).create();
								ad.setTitle("提示");
								ad.setCanceledOnTouchOutside(false);
								final String msg = "检测到剪贴板里有流应用口令，是否打开？";
								ad.setMessage(msg);
								ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										showDialog = false;
									}
		                            });
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(DialogInterface dialog, int witch) {
										switch (witch) {
										case DialogInterface.BUTTON_NEUTRAL:
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
										case DialogInterface.BUTTON_POSITIVE:
											// On confirmation, the special-open record and the
											// start are handed to MessageHandler as a message
											// instead of running inside the click callback.
											MessageHandler.sendMessage(new MessageHandler.IMessages() {
		
												@Override
												public void execute(Object pArgs) {
													StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_STREAM_APP_COMMAND, appid);
													startApplicationUnStoreup(appid);
												}
											}, null);
											break;
	
										default:
											break;
										}
										ad.dismiss();
									}
								};
								// The back key dismisses the prompt, which resets showDialog
								// through the dismiss listener; returning false leaves the key to
								// default handling.
								ad.setOnKeyListener(new DialogInterface.OnKeyListener(){
		
									@Override
									public boolean onKey(DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if(keyCode == KeyEvent.KEYCODE_BACK) {
											ad.dismiss();
										}
										return false;
									}
								});
								// Cancel is set as the neutral button, so both the neutral and
								// negative cases leave the app unopened.
								ad.setButton(DialogInterface.BUTTON_NEUTRAL,
										"取消",
										listener);
								ad.setButton(DialogInterface.BUTTON_POSITIVE,
										"确定",
										listener);
								ad.show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the same order as initAppId: "appid" extra, then the shortcut id, then the URI. The URI
	 * result is returned as is, so the result can be null or empty.
	 */
	private String getAppIdFromIntent(Intent intent) {
		String appId = null;
		if(intent != null) {
			if(intent.hasExtra("appid")) {
				appId = intent.getStringExtra("appid");
				if(!TextUtils.isEmpty(appId)) {
					return appId;
				}
			}
			boolean isCut = intent.getBooleanExtra("from_short_cut_start", false);
			if(isCut) {
				if(intent.hasExtra("short_cut_appid")) {
					appId = intent.getStringExtra("short_cut_appid");
					if(!TextUtils.isEmpty(appId)) {
						return appId;
					}
				}
			}
			if(intent.getData() != null) {
				appId = StreamAppUtil.getAppidFromScheme(intent);
				if(!TextUtils.isEmpty(appId)) {
					
				}
			}
		}
		return appId;
	}

	/**
	 * The update query runs only in stream-app builds and only when the launch names no app. The
	 * worker posts its result to mHandler.
	 */
	protected void requestWap2AppsUpdateData() {
		if (BaseInfo.isStreamApp(that)) {
			String appId = getAppIdFromIntent(getIntent());
			if (TextUtils.isEmpty(appId)) {
				ThreadPool.self().addThreadTask(
						new RequestW2AUpdateData(that, mHandler));
			}
		}
	}
	public void streamBaseNeedUpdate(String newVersionName,
                                     int newVersionCode) {}

	/**
	 * Being static, the task holds no reference to the activity. It keeps the application context
	 * and holds the handler weakly, checking it before each send.
	 */
	static class RequestW2AUpdateData implements Runnable {

		private Context mContext = null;
		private WeakReference<Handler> mHandler = null;

		public RequestW2AUpdateData(Context context, Handler handler) {
			mContext = context.getApplicationContext();
			mHandler = new WeakReference<Handler>(handler);
		}

		/**
		 * Sends up to two queries with the same screen size, package version and base template:
		 * one for release apps with __am=r and one for test apps with __am=t. An empty list ("[]")
		 * is skipped. If the version lookup fails, the literal "null" is sent.
		 */
		@Override
		public void run() {
			String plus_version = null;
			int width = mContext.getResources().getDisplayMetrics().widthPixels;
			int height = mContext.getResources().getDisplayMetrics().heightPixels;
			String tv = AppStreamUtils.getBaseTemplate();
			String __am = "r";
			try {
				plus_version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Pair<String, String> apps = getInstalledW2As();
			if (apps != null) {
				String appsRStr = apps.first;
				if (!TextUtils.isEmpty(appsRStr) && !"[]".equals(appsRStr)) {
					try {
						// The JSON array is URL-encoded so that it fits in a single query
						// parameter.
						appsRStr = URLEncoder.encode(appsRStr, "utf-8");
						String params = "?apps=" + appsRStr + "&plus_version="
								+ plus_version + "&width=" + width + "&height="
								+ height + "&tv=" + tv + "&__am=" + __am;
						sendRequest(params);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
				String appsTStr = apps.second;
				if (!TextUtils.isEmpty(appsTStr) && !"[]".equals(appsTStr)) {
					try {
						appsTStr = URLEncoder.encode(appsTStr, "utf-8");
						__am = "t";
						String params = "?apps=" + appsTStr + "&plus_version="
								+ plus_version + "&width=" + width + "&height="
								+ height + "&tv=" + tv + "&__am=" + __am;
						sendRequest(params);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}

		}

		/**
		 * The response is decoded with the platform default charset and parsed. A non-null result
		 * is delivered as a REQUEST_WAP2APPS_UPDATE_SUCCESS message while the handler is still
		 * reachable.
		 */
		private void sendRequest(String params) {
			if (!TextUtils.isEmpty(params)) {
				byte[] result = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL()
						+ "check/update/list/v2" + params);
				if (result != null && result.length > 0) {
					String resultStr = new String(result);
					if (!TextUtils.isEmpty(resultStr)) {
						W2APreUpdateResponse wap2AppUpdate = W2APreUpdateResponse
								.parseJson(resultStr);
						if (wap2AppUpdate != null && mHandler.get() != null) {
							Message msg = Message.obtain();
							msg.obj = wap2AppUpdate;
							msg.what = REQUEST_WAP2APPS_UPDATE_SUCCESS;
							mHandler.get().sendMessage(msg);
						}
					}
				}
			}
		}

		/**
		 * Returns the release and test JSON arrays of installed wap2apps, or null when the apps
		 * directory is missing or both arrays are empty. Each entry carries appid, version, lre (1
		 * when handleEncryption returned content) and sv (the site-map version). competent
		 * defaults from genuineness and can be overridden by plus.stream.competent; it decides
		 * which array receives the entry.
		 */
		@SuppressWarnings("resource")
		private Pair<String, String> getInstalledW2As() {
			File installAppsDirectory = new File(BaseInfo.sBaseFsAppsPath);
			if (installAppsDirectory.exists()) {// apps目录存在
				InputStream appManifestFileIS = null;// apps/xx/www/manifest.json文件输入流
				String appManifestId = null;// apps/xx/www/manifest.json文件id标记
				InputStream appSiteMapFileIS = null;// sitemap.json文件输入流
				JSONArray wap2apps = new JSONArray();
				JSONArray wap2appsTest = new JSONArray();
				JSONObject wap2app = null;
				boolean competent = true;
				String[] appsFileName = installAppsDirectory.list();
				for (String appId : appsFileName) {
					// Per-app state is reset on each iteration, so competent starts at true for
					// every directory.
					wap2app = null;
					appManifestId = null;
					competent = true;
					// 不处理流引擎
					if ("cnc3ejE5".equals(appId)) {
						continue;
					}
					File appManifestFile = new File(BaseInfo.sBaseFsAppsPath
							+ File.separator + appId + File.separator + "www"
							+ File.separator + "manifest.json");// apps/xx/www/manifest.json文件
					if (appManifestFile.exists()) {
						try {
							appManifestFileIS = new FileInputStream(appManifestFile);
							appManifestFileIS = new UnicodeInputStream(appManifestFileIS, Charset.defaultCharset().name());
							byte[] bytes = IOUtil.getBytes(appManifestFileIS);
							IOUtil.close(appManifestFileIS);
							boolean mUseEncryption= false;// wap2App加密标记
							// A null result from handleEncryption means the bytes are used as
							// plain text and lre becomes 0.
							String manifestFileContent = BaseInfo.handleEncryption(this.mContext, bytes);
							if (manifestFileContent != null) {
								mUseEncryption = true;
							} else {
								manifestFileContent = new String(bytes); // 解密失败或者不是加密数据
							}
							if (!TextUtils.isEmpty(manifestFileContent)) {
								JSONObject appManifestJsonObject = new JSONObject(manifestFileContent);
								if (appManifestJsonObject != null) {
									if (appManifestJsonObject.has("id")) {
										appManifestId = appManifestJsonObject.getString("id");
									}
									if (BaseInfo.isWap2AppAppid(appManifestId)) {
										wap2app = new JSONObject();
										wap2app.put("appid", appManifestId);
										if (appManifestJsonObject.has("version")) {
											JSONObject versionJsonObject = appManifestJsonObject.getJSONObject("version");
											if (versionJsonObject.has("name")) {
												wap2app.put("version", versionJsonObject.getString("name"));
											}
										}
										wap2app.put("lre", mUseEncryption ? 1 : 0);
										if (AppStreamUtil.isAppStreamGenuine(appManifestId) && BaseInfo.isWap2AppAppid(appManifestId)) {// 正式版本
											competent = true;
										} else {// 测试版本
											competent = false;
										}
										JSONObject plus = JSONUtil.getJSONObject(appManifestJsonObject, "plus");
										if (plus != null) {
											JSONObject stream = JSONUtil.getJSONObject(plus, "stream");
											if (stream != null) {
												competent = stream.optBoolean("competent", competent);
											}
										}
									}
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							IOUtil.close(appManifestFileIS);
						}
					}
					// A site map at the old location is moved first, so the read below finds it at
					// the new path.
					copySiteMapFromOldPathToNewPath(appId);
					File appSiteMapFile = new File(
							AppStreamUtils.getSiteMapFilePath(appId));
					if (appSiteMapFile.exists()) {
						try {
							appSiteMapFileIS = new FileInputStream(appSiteMapFile);
							appSiteMapFileIS = new UnicodeInputStream(appSiteMapFileIS, Charset.defaultCharset().name());
							byte[] bytes = IOUtil.getBytes(appSiteMapFileIS);
							IOUtil.close(appSiteMapFileIS);
							String siteMapFileContent = new String(bytes);
							if (!TextUtils.isEmpty(siteMapFileContent)) {
								JSONObject appSiteMapJsonObject = new JSONObject(siteMapFileContent);
								if (appSiteMapJsonObject != null && appSiteMapJsonObject.has("version")) {
									// An app with a site map but no wap2app manifest entry gets an
									// entry named after its directory. competent is still true
									// there, so that entry goes into the release array.
									if (wap2app == null) {
										wap2app = new JSONObject();
										wap2app.put("appid", appId);
									}
									wap2app.put("sv", appSiteMapJsonObject.optString("version"));
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							IOUtil.close(appSiteMapFileIS);
						}
					}
					if (wap2app != null) {
						if (competent) {
							wap2apps.put(wap2app);
						} else {
							wap2appsTest.put(wap2app);
						}
					}
				}
				if (wap2apps.length() > 0 || wap2appsTest.length() > 0) {
					return new Pair<String, String>(wap2apps.toString(), wap2appsTest.toString());
				}
			}
			return null;
		}

		/**
		 * Moves a site map from the old path to the new one, creating the new directory first. If
		 * the new file is missing, an empty file is created before the rename. Any exception is
		 * swallowed, so a failed move leaves the old file where it was.
		 */
		private void copySiteMapFromOldPathToNewPath(String appId){
			try{
			if (!TextUtils.isEmpty(appId)) {
				File siteMapOld = new File(AppStreamUtils.getOldSiteMapFilePath(appId));
				if(siteMapOld.exists()) {
					File siteMapNewDirectory = new File(
							AppStreamUtils.getSiteMapFileDirectoryPath(appId));
					if(!siteMapNewDirectory.exists()) {
						siteMapNewDirectory.mkdirs();
					}
					File siteMapNew = new File(AppStreamUtils.getSiteMapFilePath(appId));
					if(!siteMapNew.exists()) {
						if(siteMapNew.createNewFile()) {
							siteMapOld.renameTo(siteMapNew);
						}
					} else {
						siteMapOld.renameTo(siteMapNew);
					}
				}
			}
			}catch(Exception e){

			}
		}

	}
}
