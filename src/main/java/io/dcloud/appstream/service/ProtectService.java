/*
 * Exposes the same app-info query and stream-app launch as the socket daemon, but through an AIDL
 * binder. Each bind returns a new binder: getInfo and getApps both return the getAppsInfo JSON,
 * and startStreamApp forwards to start, which builds and fires the launch intent. onCreate sets up
 * DeviceInfo paths first. The remaining helpers build an intent that carries splash and icon
 * paths; the icon path is taken from the image loader's disc cache after a synchronous load.
 */
package io.dcloud.appstream.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.multiprocess.AppActivityMgr;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtectService extends Service {

	/**
	 * Binder methods run on binder threads in the caller's IPC, not on the main thread.
	 */
	private class MyBinder extends IService.Stub {
		@Override
		public String getInfo() {
			return getAppsInfo();
		}
		/**
		 * Returns the same JSON as getInfo.
		 */
		public String getApps() {
			return getAppsInfo();
		}
		@Override
		public void startStreamApp(String appid, String name, String extras)
				throws RemoteException {
			start(appid, name, extras);
		}
	}



	@Override
	public IBinder onBind(Intent intent) {
		// A new binder object is created for each bind.
		return new MyBinder();
	}

	@Override
	public void onCreate() {
		// Paths are initialised before any binder call can use them.
		DeviceInfo.initPath(getApplicationContext());
		super.onCreate();
	}


	/**
	 * Builds the same JSON as DaemonService.getAppsInfo: package version, package name, base
	 * version, the last run app as "active" and every other running app under "unactive".
	 */
	public String getAppsInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
			String appVer = "";
			Context context = getApplicationContext();
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appVer = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			json.put("ver", appVer);
			json.put("pname", context.getPackageName());
			json.put("vb", BaseInfo.sBaseVersion);

			JSONObject active = new JSONObject();
			if (!TextUtils.isEmpty(BaseInfo.sLastRunApp)) {
				active.put("appid", BaseInfo.sLastRunApp);
			}
			json.put("active", active);

			JSONArray array = new JSONArray();
			HashSet<String> runningAppIds = AppActivityMgr.getInstance(getBaseContext()).getRunningAppId();
			if (runningAppIds != null) {
				Iterator<String> iterator = runningAppIds.iterator();
				while (iterator.hasNext()) {
					String appid = iterator.next();
					if (!appid.equals(BaseInfo.sLastRunApp)) {
						JSONObject unactive = new JSONObject();
						unactive.put("appid", appid);
						array.put(unactive);
					}
				}
			}

			json.put("unactive", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * Uses the same extras parsing as DaemonService.startApp; an empty appid launches nothing.
	 */
	private void start(String appid, String appName, String extras){
		if (TextUtils.isEmpty(appid)) {
			return;
		}
		String className = "io.dcloud.appstream.StreamAppMainActivity";
		Intent action = new Intent();

		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("__name__", appName);
		}

		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (BaseInfo.isForQihooHelper(getApplicationContext())) {
			className = "io.dcloud.appstream.StreamAppListFakeActivity";
			action.setClassName("com.qihoo.appstore", className);
		} else {
			action.setClassName(getApplicationContext().getPackageName(),
					className);
		}
		String launchWhere = "scheme";
		if (!TextUtils.isEmpty(extras)){
			String[] extraInfo = extras.split("&");
			for (String each : extraInfo){
				// Values are cut at a second "=", and pairs without a value are ignored.
				String[] kv = each.split("=");
				if (kv.length >= 2) {					
					if (kv[0].equalsIgnoreCase("extras")){
						action.putExtra("__extras__", kv[1]);
					} else if (kv[0].equalsIgnoreCase("__sc")) {
						if (TextUtils.equals("none", kv[1])){
							action.putExtra("__sc", "none");
						} else if (TextUtils.equals("auto", kv[1])){
							action.putExtra("__sc", "auto");
						} else if (TextUtils.equals("force", kv[1])){
							action.putExtra("__sc", "force");
						}
					} else if (kv[0].equalsIgnoreCase("__am")) {
						// __am is true only for the exact value "t".
						action.putExtra("__am", TextUtils.equals(kv[1], "t"));
					} else if (kv[0].equalsIgnoreCase("__adurl")) {
						try {
							String value = URLDecoder.decode(kv[1], "UTF-8");
							action.putExtra("__first_web_url__", value);
							action.putExtra("__start_first_web__", true);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (kv[0].equalsIgnoreCase("launcher")) {
						// Any launcher value replaces the default "scheme".
						launchWhere = kv[1];
					}
				}				
			}
		}

		action.putExtra("__launcher__", launchWhere);
		action.putExtra("appid", appid);
		getApplicationContext().startActivity(action);
		
	}
	
	/**
	 * 创建启动指定应用的Intent，附带启动图与图标路径
	 */
	private Intent createWebAppIntent(String activityName, String appid,
			String appName, String splashPath) {
		Intent action = new Intent();
		action.setClassName(getApplicationContext(), activityName);

		// A fresh Intent has no data, so this branch always runs and the data URI ends with the
		// appid.
		if (action.getData() == null) {
			Uri content_url = Uri.parse("http://update.example/apps/" + appid);
			action.setData(content_url);
		}
		action.putExtra("appid", appid);

		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("__name__", appName);
		}

		action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		action.putExtra("app_splash_path", splashPath);
		// Loading the icon blocks this call until the image is fetched or already cached.
		String iconpath = getAppIconPath(getApplicationContext(), appid);
		action.putExtra("app_icon", iconpath);

		return action;
	}

	/**
	 * Builds the path STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png", e.g. appid "A" gives
	 * ".../splash/A.png", and returns null when that file does not exist.
	 */
	private String checkSplashFilePath(String sAppid) {
		String sSplashPath = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + sAppid
				+ ".png";
		File hFileHandle = new File(sSplashPath);
		if (!hFileHandle.exists()) {
			sSplashPath = null;
		}
		return sSplashPath;
	}
	
	/**
	 * The screen width in pixels is passed as a string when the icon URL is built, so the URL
	 * depends on the device width. loadImageSync downloads the image into the disc cache, and the
	 * cached file's path is returned; a null context gives "".
	 */
	public String getAppIconPath(Context act, final String sAppid) {
		if(null==act){
			return "";
		}
		String url = DataInterface.getIconImageUrl(
				sAppid,
				(act.getResources().getDisplayMetrics().widthPixels) + "");

		ImageLoaderUtil.initImageLoader(act);
		ImageLoader.getInstance().loadImageSync(url);
		return ImageLoader.getInstance().getDiscCache().get(url).getPath();
	}
}
