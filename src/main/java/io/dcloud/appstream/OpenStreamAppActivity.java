/*
 * Launches a stream app by its appid, which can come from intent extras, a one-shot marker file, a
 * launcher shortcut or a URI scheme. onCreate_StreamApp sets up paths, logging, resources and the
 * image loader; checkOtherSubentry may then write an appid into the intent before initAppId reads
 * it. onNewIntent_StreamApp runs initAppId again but does not create the manager. initAppId goes
 * through checkStreamApp, which may show test or release dialogs, to initMainActivity. That method
 * either starts an installed app through checkApplicationUpdataAndStart or binds the download
 * service and shows the splash page. The methods share mStreamAppManager, mServiceOperator,
 * bHasAppList and the static StreamAppManager.mCurrentStartAppid; download failures come back
 * through onAppDownloadFailed.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the manager's callback in initAppId only on the create path, so the download
 * callbacks at the end of the class reach whichever instance was created last.
 */
public class OpenStreamAppActivity extends StreamAppMainActivity implements StreamAppManager.StreamAppManagerCallBack{
    /**
     * Holds the simple name of StreamAppMainActivity, not of this subclass.
     */
    public static final String TAG = StreamAppMainActivity.class.getSimpleName();
    /**
     * Set in onCreate_StreamApp so that the static closeSplashPage and the dialog listeners in
     * checkStreamApp can reach the most recently created activity.
     */
    private static StreamAppMainActivity mInstance = null;

    public static boolean isMyListRuning = false;

    /**
     * These three scheme flags are cleared in onCreate and onDestroy. showTestDialog reads and
     * clears them, calling the matching hook for each flag that is set.
     */
    public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
    public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;//处理未初始化，未启动，非首次启动的处理
    public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;//处理已初始化BaseConfig、未启动的情况

    public ArrayList<String> mDwIconUrl = null;
    /**
     * Keeps the download-failure dialog so tryDownloadApp can dismiss it before it retries.
     */
    public AlertDialog mErrorAlert = null;
    private HashMap<String,Integer> mDownloadErrorDialogStatus = new HashMap<String, Integer>();

    public int mDiscoveryDataCurrentPage = -1;
    public int mDiscoveryDataLastPage = -1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    boolean isStart = false;


    @Override
    protected void onCreate_Super(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag","onCreate_StreamApp");

        // Callback-based storage request: a grant repeats the path and logger setup, and a denial
        // finishes the activity. The unconditional setup a few lines below runs whatever the
        // request's outcome.
        PermissionUtil.usePermission(OpenStreamAppActivity.this, false, "STORAGE", new PermissionUtil.Request() {
            @Override
            public void onGranted(String streamPerName) {
                // 根据移动应用手机 sd 卡是否存在选择 doc/basefs 路径位置
                DeviceInfo.initPath(that);
                Logger.initLogger(that);
            }

            @Override
            public void onDenied(String streamPerName) {
                finish();
            }
        });

        StreamAppUtil.printTimeLine("OnCreate");
        //获取应用包路径，读取 assets、http流、应用包内文档文件的接口
        AndroidResources.initAndroidResources(that);

        // Must run before the log call below, which prints BaseInfo.sBaseVersion.
        BaseInfo.parseControl(null,null);
        Log.i("version",BaseInfo.sBaseVersion);

        //日志输出需要用到BaseInfo对象
        DeviceInfo.initPath(that);
        Logger.initLogger(that);

        // Assigned before any dialog can open, because the dialog listeners in checkStreamApp call
        // back through mInstance.
        mInstance = this;
        Intent intentflag = that.getIntent();
        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Calls the helper's "create" entry by name with a single Context argument.
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, that);
        // 标题栏透明支持
        that.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        initImageLoader();

        // Must come before initAppId, because it writes the appid and shortcut extras into the
        // same intent that initAppId reads.
        checkOtherSubentry();
        initAppId(intentflag,true);
    }

    /**
     * Picks an appid in two steps. It starts from the manifest meta value "Subentry_appid" and
     * then lets a JSON marker file override it. The marker holds "appid" and an optional
     * "shortCut" flag. Any exception, such as a missing file permission, bad JSON or a missing
     * "appid" key, is printed and ends the method; extras already written stay in the intent.
     */
    private void checkOtherSubentry() {
        try {
            String appid = AndroidResources.getMetaValue("Subentry_appid");
            String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // A fixed file name under the shared external storage documents folder; the path does
            // not depend on this activity's package name.
            String path = sdCardRoot + "/Android/data/io.dcloud.streamapp/documents/" + ".5eff3dce-a029-4174-95c7-c6be0ca600cb";//固定的数据地址
            File file = new File(path);
            if(file.exists()){
                FileInputStream fis = new FileInputStream(file);
                // available() is used as the file length, and the whole file is read in one call
                // into a buffer of that size.
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                String s = new String(buffer, "UTF-8");
                fis.close();
                JSONObject object = new JSONObject(s);
                // getString throws when the key is absent, which jumps to the catch below and
                // skips the rest of the method.
                appid = object.getString("appid");
                boolean isShortCut = object.optBoolean("shortCut", false);
                if(!TextUtils.isEmpty(appid)){
                    // The marker is deleted once its appid has been applied, so it affects only
                    // one launch.
                    file.delete();
                    that.getIntent().putExtra("appid", appid);
                    if(isShortCut){
                        that.getIntent().putExtra("from_short_cut_start", true);
                        that.getIntent().putExtra("short_cut_appid", appid);
                    }
                }
            }

            // With no appid from either the meta value or the marker file, the intent is left
            // unchanged.
            if(TextUtils.isEmpty(appid))return;

            // Marks the launch as a shortcut start only when the activity was reached through the
            // component named package name plus ".Subentry". For example, package "a.b" requires
            // the class name "a.b.Subentry".
            if(that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")){
                that.getIntent().putExtra("from_short_cut_start", true);
                that.getIntent().putExtra("short_cut_appid", appid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the appid in this order: the "appid" extra, then "short_cut_appid" when
     * from_short_cut_start is true, then the URI scheme. The scheme is consulted only when the
     * value is still null, so an empty-string extra blocks that fallback. fromCreate is true only
     * from onCreate_StreamApp.
     */
    protected void initAppId(Intent intentflag,boolean fromCreate){
        boolean isCut = intentflag.getBooleanExtra("from_short_cut_start", false);

        String _appid = intentflag.getStringExtra("appid");
        if(isCut)
        {
            _appid = intentflag.getStringExtra("short_cut_appid");
            // Sets __start_from__ to 2 for shortcut launches; initMainActivity later compares this
            // extra with 6.
            intentflag.putExtra("__start_from__", 2);
        }

        if (_appid == null && intentflag.getData() != null) {
            _appid = StreamAppUtil.getAppidFromScheme(intentflag);
            // Scheme launches are recorded only from onNewIntent, not on first creation.
            if (!fromCreate && !TextUtils.isEmpty(_appid)) {
                StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_SCHEME, _appid);//是否针对scheme唤起的流应用给予保护，优先保证入口应用下载
            }
        }

        // Reuses the StreamAppManager singleton and rebinds its context to this activity, or
        // builds one rooted at the stream-app root path. Only the create path registers this
        // activity as the callback.
        if (fromCreate){
            if (StreamAppManager.getInstance() == null) {
                mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
            } else {
                mStreamAppManager = StreamAppManager.getInstance();
                mStreamAppManager.setCurrentContext(this);
            }
            mStreamAppManager.registerStreamAppManagerCallBack(this);
        }
        // An appid at creation switches off app-list mode. That makes initMainActivity bind the
        // download service itself and show the splash page.
        if (fromCreate&&!TextUtils.isEmpty(_appid)) {
            bHasAppList = false;// 带 appid 启动，不显示应用列表
        }
        if (!TextUtils.isEmpty(_appid)) {
            // Sends the startup statistic for every non-empty appid, including appids that arrive
            // through onNewIntent.
            Stream_start_statistic(that, _appid);
        }

        // Non-shortcut launches go through checkStreamApp, which may stop at a dialog. Shortcut
        // launches skip it, and only re-mark the app as test when its test marker exists. With no
        // appid, initMainActivity runs directly with that empty value.
        if (!isCut&&!TextUtils.isEmpty(_appid)){

            boolean isTestFile = BaseInfo.checkTestOpenFile();
            // An explicit "__am" extra overrides the default taken from the test-open file.
            boolean isTest = intentflag.getBooleanExtra("__am",isTestFile);
            checkStreamApp(isTest, _appid, intentflag, true);

        }else if (isCut&& !TextUtils.isEmpty(_appid)){
            if (BaseInfo.checkAppIsTest(_appid)){
                BaseInfo.sAppIsTests.put(_appid,"__am=t");
            }
            initMainActivity(intentflag, _appid,false);
        }else {
            initMainActivity(intentflag, _appid,false);
        }
    }

    private void initImageLoader() {
        ImageLoaderUtil.initImageLoader(that);
        ImageLoaderUtil.initImageLoaderL(that);
        // Cached after both loaders are initialised, so mImageLoader refers to the configured
        // singleton.
        mImageLoader  = ImageLoader.getInstance();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared here and again in onDestroy, so showTestDialog only acts on flags set during
        // this instance's lifetime.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

        super.onCreate(savedInstanceState);

    }
    @Override
    void Stream_start_statistic(final Context context,final String appid){
        new Thread(){
            public void run() {
                Intent i=getIntent();
                String sfd=DataInterface.getStreamappFrom(i);
                String url=StringConst.STREAMAPP_KEY_BASESERVICEURL()+"collect/startup?s=0"+"&"+DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(i), sfd);
                try {
                    NetTool.httpGet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected  void initMainActivity(Intent intentflag,String sAppid,boolean isDeleteInfo){
        boolean isStartWeb = intentflag.getBooleanExtra("__start_first_web__", false);
        String url = intentflag.getStringExtra("__first_web_url__");

        if(!PdrUtil.isEmpty(sAppid)){
            // Start counters are updated before the installed check, so both the installed and the
            // download paths are counted.
            pointStreamApp(sAppid);

            if(StreamAppUtil.checkAppisInstalledByID(sAppid)){
                //如果有 rules_msg，进入白名单
                if (getIntent().hasExtra("rules_msg") && StartRulesUrlWebapp(sAppid)){
                } else {
                    // A false result means the app was started from its existing package, so this
                    // launcher activity finishes. Only the case of binding a fresh service for an
                    // unfinished update returns true and keeps it open.
                    boolean ret = checkApplicationUpdataAndStart(sAppid, isStartWeb, url);
                    StreamAppUtil.printTimeLine("no applist StartApp By ID:" + sAppid);
                    if(!ret){
                        finish();
                        return;
                    }

                    // When the __start_from__ extra is 6, the task moves to the background without
                    // a transition animation.
                    if (6 == intentflag.getIntExtra("__start_from__", -1)) {

                        moveTaskToBack(false);
                        overridePendingTransition(0, 0);
                    }
                }
                return;
            }else{
                // Calls the helper's "statisticStreamApp" entry by name for apps that are not
                // installed.
                InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", sAppid);
                //防止首次启动调用下载服务实例出现两次
                if(bHasAppList){
                    if (mServiceOperator == null) {
                        mServiceOperator = new StreamApp_ServiceOperator();
                        if (sAppid!=null){
                            StreamAppManager.mCurrentStartAppid = sAppid;
                            mServiceOperator.msSingleAppID = sAppid;
                            mServiceOperator.isStartDelete = isDeleteInfo;
                        }
                        Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                        startService(intent);
                        bindService(intent, mServiceOperator, 0);
                        mServiceOperator.regServiceOperator(this);
                    }
                    // In app-list mode this hand-off and the return skip the service and splash
                    // branches below.
                    startApplicationUnStoreup(sAppid);
                    return;
                }
            }
        }

         //      获取 DownloadService 服务句柄，用于操作下载服务
        if(!bHasAppList && mServiceOperator != null){
            //已有下载服务：复用它下载新的应用
            if (sAppid!=null){
                StreamAppManager.mCurrentStartAppid = sAppid;
                mServiceOperator.startDownloadAppTaskByID(sAppid);
            }
        } else if(!bHasAppList){
            mServiceOperator = new StreamApp_ServiceOperator();
            if (sAppid!=null){
                StreamAppManager.mCurrentStartAppid = sAppid;
                mServiceOperator.msSingleAppID = sAppid;
                mServiceOperator.isStartDelete = isDeleteInfo;
            }
            Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
            // The service is both started and bound, and the operator registers this activity to
            // receive its events.
            startService(intent);
            bindService(intent, mServiceOperator, 0);
            mServiceOperator.regServiceOperator(this);
        } else if (mServiceOperator == null) {
            mServiceOperator = new StreamApp_ServiceOperator();
            Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(intent);
            bindService(intent, mServiceOperator, 0);
            mServiceOperator.regServiceOperator(this);
        }

        // With an app list this activity shows no start UI of its own. Otherwise the whitelist
        // route from rules_msg takes priority over the first-web or splash start.
        if(!bHasAppList){
            //如果有 rules_msg，进入白名单
            if (getIntent().hasExtra("rules_msg"))
            {
                if (StartRulesUrlWebapp(sAppid))
                    return;
            }

            if (isStartWeb){
                mStreamAppManager.startFirstWebappNoSplash(sAppid,url);
            }else {
                showSplashPage(sAppid);
            }
        }
    }


    @Override
    public void pointStreamApp(String sAppid){
        if(BaseInfo.useStreamAppStatistic(that)){
            //流应用监控
            if(!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
            if(!TestUtil.PointTime.hasStreamAppStatus(that, sAppid, "download_completed")){
                if(!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")){
                    TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
                if(!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")){
                    TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
                }
                TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());
                if(!TestUtil.PointTime.hasPointTime("stream_app_completed")){
                    TestUtil.PointTime.createPointTime("stream_app_completed", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());

                String s_times = TestUtil.PointTime.getData(that, sAppid,"stream_app_start_times");
                int i_times = 1;
                if(!TextUtils.isEmpty(s_times)){
                    try{
                        i_times = Integer.parseInt(s_times) + 1;
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                TestUtil.PointTime.saveData(that, sAppid, "stream_app_start_times","" + (i_times));
            }else{
                String s_times = TestUtil.PointTime.getData(that, sAppid, "stream_app_start_times");
                int i_times = 1;
                if(!TextUtils.isEmpty(s_times)){
                    try{
                        i_times = Integer.parseInt(s_times) + 1;
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                TestUtil.PointTime.saveData(that, sAppid, "stream_app_start_times","" + (i_times));
            }
        }
    }

    /**
     * Reads two "pdr" preference keys built from the appid, a need-update marker and a
     * package-success flag. With no marker it starts the app and counts a run. With both set it
     * applies the update, clears both keys, starts the app and counts a run. With only the marker
     * it resumes the download and shows the splash page, or starts directly when the status check
     * returns 1. It returns true only when it created and bound a new service operator.
     */
    private boolean checkApplicationUpdataAndStart(String sAppid,boolean isStartWeb,String url) {
        boolean ret = false;
        AppInfoNode appnode = mStreamAppManager.getAppAllByAppid(sAppid);
        SharedPreferences shp = PlatformUtil.getOrCreateBundle("pdr");
        boolean needDownloadNewStreamapp = true;
        //处理出现问题的情况，可能存在标记，但是没有更新数据包
        if (!TextUtils.isEmpty(shp.getString(sAppid + "_smart_update_need_update", null))) {
            if (!shp.getBoolean(sAppid + "_smart_update_packge_success", false)) {
                Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
                // With no operator yet, the new one is created with isStartDelete true and bound;
                // ret becomes true, so initMainActivity keeps the activity open.
                if (mServiceOperator == null) {
                    mServiceOperator = new StreamApp_ServiceOperator();
                    if (sAppid!=null){
                        StreamAppManager.mCurrentStartAppid = sAppid;
                        mServiceOperator.msSingleAppID = sAppid;
                        mServiceOperator.isStartDelete = true;
                    }
                    Intent intent = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(intent);
                    bindService(intent, mServiceOperator, 0);
                    mServiceOperator.regServiceOperator(this);
                    ret = true;
                } else {
                    // The installed copy is renamed first, and removal then works on the path the
                    // rename returns. Install state 2 is set on the node before the download
                    // restarts.
                    if (AppStreamUtils.checkAppStatus(sAppid) != 1) {
                        Logger.i("update","流应用没有下载完成，需删除之前的应用，重新下载");
                        mServiceOperator.removeDownloadAppTaskByID(sAppid);
                        if (appnode != null) {
                            appnode.nInstallState = 2;
                        }
                        String sNewPath = mStreamAppManager.renameInstalledApplication(sAppid);
                        AppStreamUtils.removeInstalledApplication(sNewPath);
                        mServiceOperator.startDownloadAppTaskByID(sAppid);
                    } else {
                      needDownloadNewStreamapp = false;
                    }
                }
                // The first-web request takes priority over both the splash page and a direct
                // start.
                if (isStartWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
                } else if (needDownloadNewStreamapp) {
                    showSplashPage(sAppid);
                } else {
                    mStreamAppManager.startStreamApp(sAppid, false);
                }
            } else {
                Logger.i("update", "存在需要更新状态标记 更新包下载完成");
                AppStreamUpdateManager.implementUpdate(sAppid);
                // Both keys are removed after implementUpdate, so the next launch takes the plain
                // start branch.
                PlatformUtil.removeBundleData("pdr", sAppid + "_smart_update_need_update");
                PlatformUtil.removeBundleData("pdr", sAppid + "_smart_update_packge_success");
                if (isStartWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
                } else {
                    mStreamAppManager.startStreamApp(sAppid, false);
                }
                if (appnode != null) {
                    appnode.lAppRunTimes += 1;
                }
            }
        } else {
            //                  之前已经下载的流应用，直接启动
            if (isStartWeb) {
                mStreamAppManager.startFirstWebappNoSplash(sAppid, url);
            } else {
                mStreamAppManager.startStreamApp(sAppid, false);
            }
            if (appnode != null) {
                appnode.lAppRunTimes += 1;
            }
        }
        return ret;
    }


    @Override
    public void removeDownloadAppTaskByID(String appid){
        if(mServiceOperator!=null){
            mServiceOperator.removeDownloadAppTaskByID(appid);
        }
    }

    /**
     * isStart 为 true 且 intent 不为空时执行 initMainActivity
     */
    @Override
    public boolean checkStreamApp(final boolean isTest, final String appid, final Intent intent, final boolean isStart){
        boolean isInstall = StreamAppUtil.checkAppisInstalledByID(appid);
        if (isInstall) {
            AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(appid);
            String appName = "";
            if(streamAppItem != null){
                appName = streamAppItem.sAppName;
            }
            final boolean currentIsTest = BaseInfo.checkAppIsTest(appid);

            if (currentIsTest != isTest) {
                // The stored choice is cleared before the dialog opens, so the not-installed check
                // below would see it as unanswered.
                PlatformUtil.removeBundleData("pdr", "test_runing" + appid);
                AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
                final String s = appName;
                // The message asks whether to switch from test to release, or from release to test
                // with a warning that the build is unreviewed, depending on the current mode.
                builder.setMessage(currentIsTest ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through the static mInstance, the most recently created activity,
                        // rather than the instance that opened the dialog.
                        AppStreamUtils.deleteAppStream(mInstance, mInstance.that, mStreamAppManager, appid, s, true);
                        BaseInfo.sAppIsTests.remove(appid);
                        PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
                        if (isTest) {
                            BaseInfo.createAppTestFile(appid);
                            BaseInfo.sAppIsTests.put(appid,"__am=t");
                        }
                        if (isStart && intent != null) {
                            // isDeleteInfo true is copied to the operator's isStartDelete when
                            // initMainActivity creates a new operator.
                            initMainActivity(intent, appid,true);
                        } else {
                            startApplicationUnStoreup(appid,intent);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
                        if (currentIsTest){
                            BaseInfo.createAppTestFile(appid);
                            BaseInfo.sAppIsTests.put(appid,"__am=t");
                        }

                        if (isStart && intent != null) {
                            initMainActivity(intent, appid,false);
                        } else {
                            startApplicationUnStoreup(appid,intent);
                        }
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }
        }

        // A test launch marks the app as test on disk and in sAppIsTests. The trust warning
        // appears only for an app that is not installed and has no stored test_runing answer.
        if(isTest){
            BaseInfo.createAppTestFile(appid);
            BaseInfo.sAppIsTests.put(appid,"__am=t");
            String runType = PlatformUtil.getBundleData("pdr", "test_runing" + appid);
            if (TextUtils.isEmpty(runType)&&!isInstall){
                showTestDialog(appid,intent,isStart);
                return false;
            }
        }

        // Without an intent, or with isStart false, the caller continues the launch itself when
        // this returns true.
        if (isStart&&intent != null) {
            initMainActivity(intent,appid,false);
        }
        return true;
    }

    @Override
    public void showTestDialog(final String appid,final Intent intent,final boolean isStart){
        AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
        final AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(false);
        String msg = "当前应用为开发者测试版本，未经审核，可能存在安全隐患";
        final CheckBox trustCheckBox = new CheckBox(that);
        trustCheckBox.setText("信任此应用，不再提示");
        trustCheckBox.setTextColor(Color.RED);
        ad.setMessage(msg);
        ad.setView(trustCheckBox,StreamAppUtil.getDeivceSuitablePixel(that, 20),0,0,0);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    ad.cancel();
                    ad.dismiss();
                    StreamAppManager.removeAllRecordSpecialApp();//去掉pending状态的data
                    if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        removeFirstStartFromSchemeUnInitedCommonData();
                    }
                    if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                        removeNotFirstStartFromSchemeUnInitedCommonData(appid);
                    }
                    isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    if (intent != null) {
                        finish();
                    }

                } else if (which == DialogInterface.BUTTON_NEUTRAL) {

                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                        handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(appid);
                        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                    }
                    if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(appid);
                    }
                    if (isCommonDataIsInitStreamBaseNotStartStartAppFromScheme) {
                        handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(appid);
                        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    }
                    // "popped" is written first and then replaced by "__am=t" if the box is
                    // ticked. Both values are non-empty, so checkStreamApp's empty check skips
                    // this dialog on later launches either way.
                    PlatformUtil.setBundleData("pdr", "test_runing" + appid, "popped");
                    if (trustCheckBox.isChecked())
                    {
                        PlatformUtil.setBundleData("pdr", "test_runing" + appid, "__am=t");
                    }
                    // Without a launch intent, the two-argument startApplicationUnStoreup
                    // continues with a null intent.
                    if (isStart && intent != null) {
                        initMainActivity(intent, appid,false);
                    } else {
                        startApplicationUnStoreup(appid, intent);
                    }
                    ad.dismiss();
                }
            }
        };
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), listener);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), listener);
        ad.show();
    }

    /**
     * Hooks called by showTestDialog for the matching scheme flags. They are public, non-final and
     * empty here, so a subclass override supplies their behaviour.
     */
    public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(String appId) {
    }

    public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(String appId) {
    }
    public void removeFirstStartFromSchemeUnInitedCommonData() {
    }
    public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(String appId) {
    }
    public void removeNotFirstStartFromSchemeUnInitedCommonData(String appId) {
    }

    @Override
    public void startApplicationUnStoreup(String nAppid,final boolean isTest){
        if (checkStreamApp(isTest, nAppid, null, true)){
            startApplicationUnStoreup(nAppid);
        }
    }


    @Override
    public void startApplicationUnStoreup(String nAppid){
        Stream_start_statistic(that, nAppid);
        if (BaseInfo.checkAppIsTest(nAppid)){
            BaseInfo.sAppIsTests.put(nAppid,"__am=t");
        }
        boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
        // Recorded before any start call, so whatever reads mCurrentStartAppid during the start
        // sees this appid.
        StreamAppManager.mCurrentStartAppid = nAppid;
        AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
        if(isDownloaded && streamAppItem == null) {

            String path = DeviceInfo.sBaseFsRootPath + "apps/";
            mStreamAppManager.checkSDStreamapps(path);
            mStreamAppManager.startStreamApp(nAppid, false);
        }else if (streamAppItem == null) {
            showSplashPage(nAppid);
            if (mServiceOperator != null) {
                mServiceOperator.startDownloadAppTaskByID(nAppid);
            }
        }else {
            streamAppItem.startTime = System.currentTimeMillis();
            pointStreamApp(nAppid);
            if (!isDownloaded) {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);
                //已添加 但是未下载完成 下载并显示启动小图
                showSplashPage(nAppid);
                streamAppItem.nInstallState = 2;
                // This branch requires mServiceOperator to be set.
                mServiceOperator.startDownloadAppTaskByID(nAppid);
            } else {// 已下载完成 升级 启动
                streamAppItem.nInstallState = 3;
                checkApplicationUpdataAndStart(nAppid,false,null);
            }
        }
    }
    @Override
    public void startApplicationUnStoreup(String nAppid,Intent intent){
        if (BaseInfo.checkAppIsTest(nAppid)){
            BaseInfo.sAppIsTests.put(nAppid,"__am=t");
        }

        boolean isStartWeb = false;
        String url = null;
        if(intent!=null){
            isStartWeb = intent.getBooleanExtra("__start_first_web__", false);
            url = intent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.mCurrentStartAppid = nAppid;
        boolean isDownloaded = StreamAppUtil.checkAppisInstalledByID(nAppid);
        AppInfoNode streamAppItem = mStreamAppManager.getAppAllByAppid(nAppid);
        if(streamAppItem == null){
            if (isStartWeb){
                mStreamAppManager.startFirstWebappNoSplash(nAppid,url);
            }else {
                showSplashPage(nAppid);
            }
            mServiceOperator.startDownloadAppTaskByID(nAppid);
        }else{
            streamAppItem.startTime = System.currentTimeMillis();
            pointStreamApp(nAppid);
            if (streamAppItem.nInstallState == 3&&isDownloaded){ // 已下载完成 升级 启动
                checkApplicationUpdataAndStart(nAppid,isStartWeb,url);
            }else{
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppid);

                if (isStartWeb){
                    mStreamAppManager.startFirstWebappNoSplash(nAppid,url);
                }else {
                    showSplashPage(nAppid);// 已添加 但是未下载完成 下载并显示启动小图
                }
                streamAppItem.nInstallState = 2;

                mServiceOperator.startDownloadAppTaskByID(nAppid);
            }
        }
    }
    @Override
    protected void onNewIntent_Super(Intent intent){
    }
    @Override
    protected void onNewIntent_StreamApp(Intent intent){
        StreamAppUtil.printTimeLine("onNewIntent-- ");
        setIntent(intent);

        initAppId(intent,false);
    }

    @Override
    public void onNewIntentImpl(Intent intent){
        super.onNewIntentImpl(intent);
    }


    public void applist_fresh(){
    }

    public void requestDiscoveryDataFail(){
    }
    @Override
    public void installedFresh(JSONArray list){
    }

    /**
     * 启动流应用启动页
     */
    private void showSplashPage(String sAppid) {
        // Passes the current app-list mode to the manager along with the appid.
        mStreamAppManager.startStreamappSplash(sAppid, null, null, bHasAppList);
        StreamAppUtil.printTimeLine("showSplashPage By Appid" + sAppid);
    }

    /**
     * Finishes the most recently created activity only when it runs without an app list; otherwise
     * it does nothing.
     */
    public static void closeSplashPage(boolean toBack){
        if(mInstance != null && !mInstance.bHasAppList){
            mInstance.finish();
        }

    }

    @Override
    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The back key is consumed and routed to onBackPressed; every other key goes to the parent's
     * onKeyDown.
     */
    private boolean onKeyDown_StreamAppT(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKeyDown_StreamAppT(keyCode, event);
    }


    @Override
    public void onDestroy(){
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        try{
            if(mServiceOperator != null){
                mServiceOperator.unregServiceOperator();
            }
        }catch (Exception e){}
        super.onDestroy();
    }
    @Override
    protected  void onDestroy_Super(){
        super.onDestroy();
    }


    /**
     * Dismisses the failure dialog first so that a retry leaves only one dialog open. With
     * statistics enabled it stamps slot 0 of the retry timer, creating the timer if absent, and
     * refreshes or creates the stream-app timer. It then restarts the download and so requires
     * mServiceOperator to be set.
     */
    public void tryDownloadApp(String appid){
        if (mErrorAlert != null) {
            mErrorAlert.dismiss();
            mErrorAlert = null;
        }
        if(BaseInfo.useStreamAppStatistic(that)){
            if(TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)){
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }else{
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }
            if(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            }else{
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }

        }
        mServiceOperator.startDownloadAppTaskByID(appid);
    }

    @Override
    protected void initDaemonService() {
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    public void showDiscoveryRequestWaiting(){
    }


    private void showDiscoveryRequestErrorDialog(){
    }


    //从 intent 中取 appid：依次查 appid、快捷方式 appid、intent data
    public String getAppId4IntentF(Intent intent){
        if(intent != null){
            String appId = null;
            if(intent.hasExtra("appid")){
                appId = intent.getStringExtra("appid");
            }
            if(!TextUtils.isEmpty(appId)){
                return appId;
            }
            if(intent.hasExtra("from_short_cut_start") && intent.getBooleanExtra("from_short_cut_start", false)){
                if(intent.hasExtra("short_cut_appid")){
                    appId = intent.getStringExtra("short_cut_appid");
                }
                if(!TextUtils.isEmpty(appId)){
                    return appId;
                }
            }

            if(intent.getData() != null){
                appId = StreamAppUtil.getAppidFromIntenData(intent);
            }
            if(!TextUtils.isEmpty(appId)){
                return appId;
            }

        }
        return null;
    }

    @Override
    public void onInstalledAppStart(AppInfoNode appInfoNode) {
    }

    @Override
    public void onNotInstalledAppStart(String appId) {
    }


    @Override
    public void onAppInstalled(AppInfoNode appInfoNode) {

    }

    //启动页上的应用下载失败：重试或退出
    @Override
    public void onAppDownloadFailed(final String appId) {
        // The dialog is kept in mErrorAlert and cannot be dismissed by touching outside it. Retry
        // hands off to tryDownloadApp, which closes this dialog before downloading again, and
        // cancel finishes the activity.
        AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
        builder.setMessage("下载失败").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tryDownloadApp(appId);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        mErrorAlert = builder.create();
        mErrorAlert.setCanceledOnTouchOutside(false);
        mErrorAlert.show();
    }
}
