/*
 * In multi-process mode, gives each app id one activity class from a fixed pool declared in the
 * manifest and launches the app's intent on that class; in single-process mode launches go to
 * WebAppActivity instead. A lazily built singleton decides the mode once per version code and
 * stores the choice in SharedPreferences. In multi mode it builds the pool from manifest
 * activities that use singleTask, run outside the main process with a different task affinity, and
 * directly extend MultiProcessBaseActivity. Three collections hold the state: free classes, app id
 * to class in access order, and class to info. Under the instance lock, startApp,
 * getAvailableClass, addClass2Running and the remove methods move classes between them, reclaiming
 * the least recently accessed app's class when none is free.
 */
package io.dcloud.multiprocess;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.bean.AppActivityInfo;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.FileDownloadTask;
import io.dcloud.streamdownload.W2APreUpdate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多进程时 -app的管理器，负责内存中所有应用时候数据信息和处理,包括存储到disk中
 *  在UI线程中操作
 *
 */

//ProcessModeSingle, ProcessModeMulti

public class AppActivityMgr implements IReflectAble {

    private static String mPackageName = null;
    /**
     * Fetched with GET_PROVIDERS in the constructor; its versionCode forms the SharedPreferences
     * key that holds the stored process mode.
     */
    private static PackageInfo mPackageInfo = null;
    private static PackageManager mPackageManager = null;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile AppActivityMgr mInstance = null;

    /**
     * Starts as the MultiProcessCount meta-data value and limits how many activities
     * initMultiProcessData collects; afterwards it is replaced by the number of classes that
     * actually loaded.
     */
    private int mMultiProcessCount;
    /**
     * Free classes in hand-out order: getAvailableClass takes from the front, and released classes
     * are reinserted at index 0, so the most recently freed class is reused first.
     */
    private List<Class> mAvailableActivities = null;  //accessed only by UI thread
    /**
     * Snapshot of the whole pool taken once at init; startAppMultiProcess checks a requested class
     * against it, so the free list's current contents do not matter there.
     */
    private List<Class> mAvailableActivitiesCopy = null;
    /**
     * Access-ordered map, so its first key is the least recently accessed app id. Several app ids
     * may share one class, which is why the remove methods check containsValue before freeing a
     * class.
     */
    private volatile Map<String, Class> mRunningAppActivities = null;	//appid -> 占用的activity类，并发访问
    /**
     * Also access-ordered; holds each running class with the process name looked up from
     * mActivityInfos.
     */
    private volatile Map<Class, AppActivityInfo> mRunningActivityStack = null;

    /**
     * Manifest entries chosen for the pool, with no two sharing a process name or a task affinity
     * (see collectActivityInfos).
     */
    private ArrayList<ActivityInfo> mActivityInfos = null;

    private Context mContext = null;
    private MultiProcessService mMPS = null;
    /**
     * Stays true unless the stored or computed mode is multi-process; in single mode the pool
     * collections are never created and stay null.
     */
    private boolean isSingleProcessMode = true;

    /**
     * The pool excludes the main process name and the main task affinity, so a pooled activity
     * runs in its own process and its own task.
     */
    private String mMainProcessName = null;
    private String mMainTaskAffinity = null;

    //多进程数量上限
    private final static int MAX_MULTI_PROCESS_COUNT = 5;

    /**
     * These three names are files in the app's private files directory, written and read with Java
     * serialization by the static helpers below.
     */
    private final static String AVAILABLE_ACTIVITIES_FILE_NAME = "MultiProcess_AvailableActivities.cache";
    private final static String RUNNING_APP_ACTIVITIES_FILE_NAME = "MultiProcess_RunningAppActivities.cache";
    private final static String RUNNING_ACTIVITY_STACK_FILE_NAME = "MultiProcess_RunningActivityStack.cache";

    private AppActivityMgr(Context context) {
        Logger.d("multi_process",
                "AppActivityMgr.AppActivityMgr()");
        // Keeping the application context stops the singleton from holding on to whichever
        // Activity first called getInstance.
        this.mContext = context.getApplicationContext();
        mPackageName = this.mContext.getPackageName();
        mMainProcessName = this.mContext.getApplicationInfo().processName;
        mMainTaskAffinity = this.mContext.getApplicationInfo().taskAffinity;
        try { mPackageManager = this.mContext.getPackageManager();
            mPackageInfo = mPackageManager.getPackageInfo(mPackageName, PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The key includes the version code, for example "processModeInfo_12". A new version code
        // therefore runs checkProcessMode once, and later starts of that version reuse the stored
        // mode without scanning the manifest again.
        SharedPreferences sp = context.getSharedPreferences("AppActivityMgr", Context.MODE_PRIVATE);
        String storedProcessMode = sp.getString("processModeInfo_"+ mPackageInfo.versionCode, "");
        if (TextUtils.isEmpty(storedProcessMode)) {


            //存储当前版本的运行模式，保证之后的启动也以相同模式运行
            isSingleProcessMode = checkProcessMode();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("processModeInfo_" + mPackageInfo.versionCode, isSingleProcessMode ? "ProcessModeSingle" : "ProcessModeMulti");
            // apply writes asynchronously and exists from API 9; older platforms fall back to the
            // synchronous commit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        } else {
            // A stored value that matches neither string leaves the default of single-process
            // mode.
            if ("ProcessModeMulti".equals(storedProcessMode)) {
                isSingleProcessMode = false;
            } else if ("ProcessModeSingle".equals(storedProcessMode)) {
                isSingleProcessMode = true;
            }
        }

        // In multi mode a broadcast restricted to this package by setPackage is sent with FLAG
        // 3000. The pool is then built, so pool-based methods work only after this constructor
        // path has run.
        if (!isSingleProcessMode) {
            Intent intent = new Intent();
            intent.setAction("SERVER_SEND_BROAD_CAST");

            intent.setPackage(mPackageName);
            intent.putExtra("FLAG", 3000);
            mContext.sendBroadcast(intent);
            initMultiProcessData();
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore the argument. A second null check inside the lock stops two racing threads from each
     * building an instance.
     */
    public static AppActivityMgr getInstance(Context c) {
        Logger.d("multi_process",
                "AppActivityMgr.getInstance()");
        if (null == mInstance) {
            synchronized (AppActivityMgr.class) {
                if (null == mInstance) {
                    mInstance = new AppActivityMgr(c);
                }
            }
        }
        return mInstance;
    }

    public boolean isSingleProcessMode() {
        return isSingleProcessMode;
    }

    /**
     * getAvailableClass needs this service when it reclaims a class; without it, the reclaimed app
     * is only removed from the map.
     */
    public void setMessengerService(MultiProcessService ms) {
        Logger.d("multi_process",
                "AppActivityMgr.setMessengerService()");
        this.mMPS = ms;
    }

    /**
     * Unbinds one app id. Its class goes back to the front of the free pool only when no other app
     * id still maps to it, so a class shared by two apps stays busy until both are removed.
     */
    public synchronized void removeClass4RunningByApp(String appId) {
        Logger.d("multi_process",
                "AppActivityMgr.removeClass4RunningByApp()");
        if (!TextUtils.isEmpty(appId)) {
            Class clazz = this.mRunningAppActivities.remove(appId);
            if (null != clazz
                    && !this.mRunningAppActivities.containsValue(clazz)) {//此时appId已被移除，检查该类是否仍被其他appId占用
                this.mRunningActivityStack.remove(clazz);
                if (!mAvailableActivities.contains(clazz)) {
                    this.mAvailableActivities.add(0, clazz);
                }
            }
        }
    }

    /**
     * Frees a class outright. Every app id bound to it is removed, along with its test flag, and
     * sLastRunApp is reset when it named one of them. The class is then placed at the front of the
     * free pool unless it is already there.
     */
    public synchronized void removeClass4Running(Class clazz) {
        Logger.d("multi_process",
                "AppActivityMgr.removeClass4Running()");
        if (null != clazz) {
            this.mRunningActivityStack.remove(clazz);
            if(this.mRunningAppActivities.containsValue(clazz)){
                //在副本上遍历，移除占用该类的appid
                Map<String,Class> runningCopy = new HashMap<String,Class>();
                runningCopy.putAll(this.mRunningAppActivities);
                for(String appid:runningCopy.keySet()){
                    if (runningCopy.get(appid) == clazz){
                        BaseInfo.sAppIsTests.remove(appid);
                        this.mRunningAppActivities.remove(appid);
                        if (!TextUtils.isEmpty(BaseInfo.sLastRunApp) && BaseInfo.sLastRunApp.equals(appid)) {
                            BaseInfo.sLastRunApp = "";
                        }
                    }
                }
                runningCopy.clear();
            }
            if (!mAvailableActivities.contains(clazz)) {
                this.mAvailableActivities.add(0, clazz);
            }
        }
    }

    /**
     * Binds the given app ids to a class and takes it out of the free pool. Classes are matched by
     * name, and only the first app id already bound to that class is unbound (the loop breaks).
     * Example: {A->C1, B->C2} with ids ["D"] and C1 becomes {B->C2, D->C1}. Null or empty ids, or
     * a null class, change nothing.
     */
    public synchronized void addClass2Running(String[] appIds, Class clazz) {
        Logger.d("multi_process",
                "AppActivityMgr.addClass2Running()");
        if (null != appIds && appIds.length > 0 && null != clazz) {
            mAvailableActivities.remove(clazz);
            //将要添加的activity对应的原有的appid释放。
            Map<String,Class> runningCopy = new LinkedHashMap<String, Class>(this.mRunningAppActivities.size());
            runningCopy.putAll(this.mRunningAppActivities);
            Iterator<String> it = runningCopy.keySet().iterator();
            while(it.hasNext()){
                String appid = it.next();
                String className = runningCopy.get(appid).getName();
                if (clazz.getName().equals(className)) {
                    it.remove();
                    this.mRunningAppActivities.remove(appid);
                    break;
                }
            }
            runningCopy.clear();
            for (String appid : appIds) {
                // put on an access-ordered map moves an existing key to the most-recent end as
                // well as replacing its class.
                this.mRunningAppActivities.put(appid, clazz);//重复的将会更新最新的值
            }
            // Records the class with the process name of its manifest entry, or null if the class
            // is not among mActivityInfos.
            this.mRunningActivityStack.put(
                    clazz,
                    new AppActivityInfo(clazz,
                            getActivityProcessName(clazz.getName())));
            this.mRunningActivityStack.get(clazz);
        }
    }

    /**
     * Returns a copy of the running app ids, or null (not an empty set) when nothing is running or
     * when the map was never created in single-process mode.
     */
    public synchronized HashSet<String> getRunningAppId() {
        HashSet<String> appIds = null;
        if (null != mRunningAppActivities && !mRunningAppActivities.isEmpty()) {
            appIds = new HashSet<String>();
            for (String appId : mRunningAppActivities.keySet()) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    /**
     * Writes the three collections to their own files one after another; a failure on one file
     * does not stop the others.
     */
    private void saveData2Disk() {
        Logger.d("multi_process",
                "AppActivityMgr.saveData2Disk()");
        saveData2Disk(mContext, mAvailableActivities, AVAILABLE_ACTIVITIES_FILE_NAME);
        saveData2Disk(mContext, mRunningAppActivities, RUNNING_APP_ACTIVITIES_FILE_NAME);
        saveData2Disk(mContext, mRunningActivityStack, RUNNING_ACTIVITY_STACK_FILE_NAME);
    }

    /**
     * Writes only when the object is Serializable and the name is non-empty, and replaces any
     * existing file. An IOException is printed and swallowed, so callers cannot tell whether the
     * write happened; the finally block closes the stream when writeObject fails.
     */
    public static void saveData2Disk(Context context, Object object, String fileName) {
        Logger.d("multi_process",
                "AppActivityMgr.saveData2Disk(Object object,String fileName)");
        if (null != object && object instanceof Serializable && !TextUtils.isEmpty(fileName)) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(fileName)));
                oos.writeObject(object);
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(oos);
            }
        }
    }

    /**
     * Restores state from the three files. A saved list replaces the free pool. A saved running
     * map replaces the live one only if it is a ConcurrentHashMap; otherwise its entries are
     * merged in. The stack map is replaced only when non-empty. Missing or empty files leave the
     * fields as they were.
     */
    @SuppressWarnings("unchecked")
    private void readData4Disk() {
        Logger.d("multi_process",
                "AppActivityMgr.readData4Disk()");
        Object ao = readData4Disk(mContext, AVAILABLE_ACTIVITIES_FILE_NAME);
        Object rao = readData4Disk(mContext, RUNNING_APP_ACTIVITIES_FILE_NAME);
        Object ras = readData4Disk(mContext, RUNNING_ACTIVITY_STACK_FILE_NAME);

        if (null != ao && ao instanceof List) {
            this.mAvailableActivities = (List) ao;
        }

        if (null != rao && rao instanceof Map && ((Map) rao).size() > 0) {
            if(rao instanceof ConcurrentHashMap){
            	this.mRunningAppActivities = (ConcurrentHashMap) rao;
            }else{
            	this.mRunningAppActivities.putAll((Map) rao);
            }
        }

        if (null != ras && ras instanceof Map && ((Map) ras).size() > 0) {
            this.mRunningActivityStack = (Map) ras;
        }
    }

    /**
     * Returns null for an empty name, a missing file, or any read or deserialization error, so
     * null cannot tell "no file" apart from "corrupt file".
     */
    public static Object readData4Disk(Context context, String fileName) {
        Logger.d("multi_process",
                "AppActivityMgr.readData4Disk(String fileName)");
        if (!TextUtils.isEmpty(fileName)) {
            Object object = null;
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(fileName)));
                object = ois.readObject();
                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(ois);
            }
            return object;
        }
        return null;
    }

    public synchronized Class getClass4RunningAppActivities(String appId) {
        Logger.d("multi_process",
                "AppActivityMgr.getClass4RunningAppActivities()");
        Class result = null;
        if (!TextUtils.isEmpty(appId) && this.mRunningAppActivities.containsKey(appId)) {
            BaseInfo.sLastRunApp = appId;
            result = this.mRunningAppActivities.get(appId);
            // The result is discarded; the lookup only moves the class to the most-recent end of
            // the access-ordered stack map.
            this.mRunningActivityStack.get(result);

        }
        return result;
    }

    /**
     * 通过应用上下文开启传入的应用
     */
    public synchronized void startAppByMain(Intent i) {
        Logger.d("multi_process",
                "AppActivityMgr.startAppByMain()");
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    public synchronized void startApp(Activity activity, Intent i) {
        Logger.d("multi_process",
                "AppActivityMgr.startApp()-1");
        startApp(activity, i, null);
    }

    /**
     * appTargetClass is only used in multi-process mode; single-process launches ignore it.
     */
    public synchronized void startApp(Activity activity, Intent i, Class appTargetClass) {
        Logger.d("multi_process",
                "AppActivityMgr.startApp()-2");
        if (isSingleProcessMode) {
            startAppSingleProcess(activity, i);
        } else {
            startAppMultiProcess(activity, i, appTargetClass);
        }
    }

    private synchronized void startAppSingleProcess(Activity activity, Intent i) {
        Logger.d("multi_process",
                "AppActivityMgr.startAppSingleProcess()");
        // A null intent is ignored and nothing is launched.
        if (null != i) {
            if (i.getComponent() == null || i.getComponent().getClass() == null || !WebAppActivity.class.getName().equals(i.getComponent().getClass().getName())) {
                i.setClass(mContext, WebAppActivity.class); //io.dcloud.WebAppActivity
            }
            realStartApp(activity, i);
        }
    }

    /**
     * Picks a class for an app id in three steps: its current binding; else the first free class,
     * taken out of the pool but not yet bound (the caller must call addClass2Running); else the
     * class of the least recently accessed app. Example: no free class and map order A then B
     * means A's class is reclaimed. Returns null for an empty id, or when nothing is free and
     * nothing is running.
     */
    public synchronized Class getAvailableClass(String appId) {
        Logger.d("multi_process",
                "AppActivityMgr.getAvailableClass()");
        Class targetClazz = null;
        if (!TextUtils.isEmpty(appId)) {
            if (mRunningAppActivities.containsKey(appId)) {
                targetClazz = mRunningAppActivities.get(appId);
                // The lookup result is discarded; it only refreshes the class's position in the
                // access-ordered stack map.
                this.mRunningActivityStack.get(targetClazz);
            }

            if (null == targetClazz) {
                if (mAvailableActivities.size() != 0) {
                    targetClazz = mAvailableActivities.iterator().next();
                    mAvailableActivities.remove(targetClazz);
                } else if(mRunningAppActivities.size()>0){
                    //没有空闲的activity时，结束最早运行的应用并复用其activity
                    String oldestAppId = mRunningAppActivities.keySet().iterator().next();
                    // Removing the oldest app id first means removeClass4Running below unbinds
                    // only the other app ids that still share this class.
                    targetClazz = mRunningAppActivities.remove(oldestAppId);
                    AppActivityInfo appActivityInfo = mRunningActivityStack.get(targetClazz);
                    if (null!=appActivityInfo) {
                        Logger.d("multi_process","AppActivityMgr.getAvailableClass().targetClazz="+targetClazz);
                        if (mMPS != null) {
                            Bundle data = new Bundle();
                            data.putInt("FLAG", 2001);
                            Logger.d("multi_process","AppActivityMgr.getAvailableClass().targetClazz="+targetClazz);
                            // A result other than 1 is only logged; the reclaim goes ahead either
                            // way.
                            final int code = mMPS.sendMessage2Client(targetClazz,data);
                            Logger.d("multi_process","AppActivityMgr.getAvailableClass().code="+code);
                            if (1 != code) {
                                Logger.d("multi_process","AppActivityMgr.getAvailableClass().targetClazz="+targetClazz);
                            }
                            mMPS.remove4RunningAppBinders(targetClazz);
                            // This puts the class back at the front of the free pool, and the
                            // caller's addClass2Running takes it out again when binding the new
                            // app.
                            removeClass4Running(targetClazz);
                        }
                    }
                }
            }
        }
        return targetClazz;
    }

    /**
     * Requires an "appid" extra. A requested class is used only if it is in the initial pool and
     * the app is either unbound or already bound to that class. If the app is bound to a different
     * class, the method returns without launching anything. Otherwise a class is allocated, bound,
     * and the intent is launched on it.
     */
    private synchronized void startAppMultiProcess(Activity activity, Intent i, Class appTargetClass) {
        Logger.d("multi_process",
                "AppActivityMgr.startAppMultiProcess()");
        if (null != i) {
            String appId = i.getStringExtra("appid");
            if (!TextUtils.isEmpty(appId)) {
                Class targetClazz = null;
                if (appTargetClass != null && mAvailableActivitiesCopy.contains(appTargetClass)) {
                    if (mRunningAppActivities.get(appId) == null || appTargetClass == mRunningAppActivities.get(appId)) {
                        targetClazz = appTargetClass;
                    } else {
                        return;
                    }
                }

                if(targetClazz == null){
                    //为该appid分配一个可用的activity类
                    targetClazz = getAvailableClass(appId);
                }

                if (null!=targetClazz) {
                    addClass2Running(new String[]{appId}, targetClazz);
                    Logger.d("multi_process","AppActivityMgr.startAppMultiProcess().targetClazz="+targetClazz);
                    i.setClass(mContext, targetClazz);
                    i.putExtra("injectionGeolocationJS", BaseInfo.injectionGeolocationJS);
                    // Saves the intent as a URI string (toUri(0) includes its extras) in a file
                    // named after the class's full name, so each pooled class has one file that is
                    // overwritten on every launch.
                    saveData2Disk(mContext, i.toUri(0), targetClazz.getName());
                    realStartApp(activity, i);
                }
            }
        }
    }

    /**
     * When the intent has an appid, records it as the last run app and cancels any pending update
     * download for it before launching.
     */
    private synchronized void realStartApp(Activity activity, Intent i) {
        Logger.d("multi_process",
                "AppActivityMgr.realStartApp()");
        if (null != i && i.hasExtra("appid")) {
            Logger.d("multi_process",
                    "appId=" + i.getStringExtra("appid"));
            String appid = i.getStringExtra("appid");
            BaseInfo.sLastRunApp = appid;
            cancelWap2AppBatchUpdateByWillStartAppId(appid);
        }
        if (null != i) {
            if (null != activity) {
                Logger.d("multi_process",
                        "AppActivityMgr.realStartApp()-2");
                activity.startActivity(i);
            } else {
                Logger.d("multi_process",
                        "AppActivityMgr.realStartApp()-3");
                // setFlags replaces the intent's existing flags with NEW_TASK, which a launch from
                // a non-Activity context needs.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        }
    }

    /**
     * Acts only for app ids that BaseInfo.isWap2AppAppid accepts and that have a download URL in
     * W2APreUpdate's map. It first tries to remove the queued task; if that fails and the task is
     * in the active download list, it clears that task's callback instead.
     */
    private void cancelWap2AppBatchUpdateByWillStartAppId(String appid) {

        //将要启动的应用如果有等待中的全版本更新，通过appid查到下载地址后取消该下载任务
        if (!TextUtils.isEmpty(appid) && BaseInfo.isWap2AppAppid(appid) && W2APreUpdate.mAppIdDownloadUrl != null && !W2APreUpdate.mAppIdDownloadUrl.isEmpty() && W2APreUpdate.mAppIdDownloadUrl.containsKey(appid)) {
            String downloadUrl = W2APreUpdate.mAppIdDownloadUrl.get(appid);
            if (!TextUtils.isEmpty(downloadUrl)) {
                boolean isSuccess = DownloadTaskListManager.getInstance().removeTask(downloadUrl);
                if (!isSuccess) {
                    FileDownloadTask taskInDownloadList = DownloadTaskListManager.getInstance().getTaskInDownloadList(downloadUrl);
                    //任务现在正在下载
                    if (taskInDownloadList != null) {
                        taskInDownloadList.setDownloadTaskCallback(null);
                    }
                }
            }
        }
    }

    /**
     * 根据清单配置判断是否以单进程模式运行
     */
    private boolean checkProcessMode() {
        Logger.d("multi_process",
                "AppActivityMgr.checkProcessMode()");
        //强制单进程（showTitle等）
        PackageManager pm = mContext.getPackageManager();
        try {
            if(BaseInfo.isShowTitleBar(mContext)){
                return true;
            }else{
                ApplicationInfo ai = pm.getApplicationInfo(mPackageName,PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (null != bundle && bundle.containsKey("MultiProcessCount")) {
                    int multiProcessCount = bundle.getInt("MultiProcessCount");
                    if (multiProcessCount <= 0) {
                        return true;
                    } else {
                        // Stored here so the count is set even on this path; initMultiProcessData
                        // reads it again from meta-data.
                        this.mMultiProcessCount = multiProcessCount;
                        boolean isHaveService = false;

                        PackageInfo pi = pm.getPackageInfo(mPackageName, PackageManager.GET_SERVICES);
                        ServiceInfo[] serviceInfos = pi.services;
                        if (null == serviceInfos
                                || serviceInfos.length == 0) {
                            return true;
                        } else {
                            for (ServiceInfo serviceInfo : serviceInfos) {
                                if (MultiProcessService.class.getName().equals(
                                        serviceInfo.name)&&mMainProcessName.equals(serviceInfo.processName)) {
                                    isHaveService = true;
                                    break;
                                }
                            }

                            if (!isHaveService) {
                                return true;
                            } else {
                                pi = pm.getPackageInfo(mPackageName,
                                        PackageManager.GET_ACTIVITIES);
                                ActivityInfo[] activityInfos = pi.activities;
                                if (null != activityInfos
                                        && activityInfos.length != 0) {
                                    for (ActivityInfo info : activityInfos) {
                                        if (ActivityInfo.LAUNCH_SINGLE_TASK == info.launchMode) {
                                            if (!TextUtils.isEmpty(info.processName)
                                                    && !mMainProcessName.equals(info.processName)) {
                                                if (!TextUtils.isEmpty(info.taskAffinity)
                                                        && !mMainTaskAffinity.equals(info.taskAffinity)) {
                                                    try {
                                                        Class<?> clz = Class.forName(info.name);
                                                        if(MultiProcessBaseActivity.class.getName().equals(clz.getSuperclass().getName())){
                                                            return false;
                                                        }
                                                    } catch (ClassNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return true;
                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 收集activity信息，进程名或taskAffinity已存在的不重复添加
     */
    private void collectActivityInfos(ActivityInfo actvityInfo) {
        Logger.d("multi_process",
                "AppActivityMgr.collectActivityInfos()");
        if (null == mActivityInfos) {
            mActivityInfos = new ArrayList<ActivityInfo>();
        }
        if (!mActivityInfos.isEmpty()) {
            boolean exists = false;
            for (ActivityInfo info : mActivityInfos) {
                if (info.processName.equals(actvityInfo.processName)
                        || info.taskAffinity.equals(actvityInfo.taskAffinity)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                mActivityInfos.add(actvityInfo);
            }
        } else {
            mActivityInfos.add(actvityInfo);
        }
    }

    /**
     * Builds the pool by scanning manifest activities in declared order and collecting those that
     * pass the filter until the collected count equals MultiProcessCount. Example: a count of 3
     * and five distinct qualifying activities gives the first three. If nothing qualifies, the
     * pool collections stay null.
     */
    private void initMultiProcessData() {
        Logger.d("multi_process",
                "AppActivityMgr.initMultiProcessData()");
        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(mPackageName,PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            this.mMultiProcessCount = metaData.getInt("MultiProcessCount");
            PackageInfo pi = mPackageManager.getPackageInfo(mPackageName,
                    PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activityInfos = pi.activities;
            if (null != activityInfos && activityInfos.length != 0) {
                for (ActivityInfo info : activityInfos) {
                    if (ActivityInfo.LAUNCH_SINGLE_TASK == info.launchMode) {
                        if (!TextUtils.isEmpty(info.processName)
                                && !mMainProcessName.equals(info.processName)) {
                            if (!TextUtils.isEmpty(info.taskAffinity)
                                    && !mMainTaskAffinity.equals(info.taskAffinity)) {
                                try {
                                    Class<?> clz = Class.forName(info.name);
                                    if(MultiProcessBaseActivity.class.getName().equals(clz.getSuperclass().getName())){
                                        collectActivityInfos(info);
                                        if (mMultiProcessCount == mActivityInfos.size()) {
                                            break;
                                        }
                                    }
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (null != mActivityInfos&&mActivityInfos.size()>0) {
                    // Synchronized wrappers guard single calls; the third LinkedHashMap argument
                    // true selects access order, which the oldest-app reclaim in getAvailableClass
                    // relies on.
                    mAvailableActivities = Collections.synchronizedList(new ArrayList<Class>(mActivityInfos.size()));
                    mAvailableActivitiesCopy = Collections.synchronizedList(new ArrayList<Class>(mActivityInfos.size()));//绝对不允许修改该集合
                    mRunningAppActivities = Collections.synchronizedMap(new LinkedHashMap<String, Class>(mActivityInfos.size(), 0.75f, true));
                    mRunningActivityStack = Collections.synchronizedMap(new LinkedHashMap<Class, AppActivityInfo>(mActivityInfos.size(), 0.75f, true));
                    for (ActivityInfo info : mActivityInfos) {
                        try {
                            mAvailableActivities.add(Class.forName(info.name));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    mAvailableActivitiesCopy.addAll(mAvailableActivities);
                    mMultiProcessCount = mAvailableActivities.size();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of the collected entries by full class name; returns null when the name is
     * absent or nothing was collected.
     */
    private String getActivityProcessName(String activityName) {
        if (null != mActivityInfos&&mActivityInfos.size()>0) {
            for (ActivityInfo info : mActivityInfos) {
                if (info.name.equals(activityName)) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Kills only the first running process whose name matches exactly; Android allows this only
     * for processes that share the app's uid, and any error is swallowed.
     */
    private void killProcess(String processName) {
        Logger.d("multi_process",
                "AppActivityMgr.killProcess()");
        Logger.d("multi_process",
                "AppActivityMgr.killProcess().processName="+processName);
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            Logger.d("multi_process",
                    "AppActivityMgr.killProcess().info="+info.pid+" "+info.processName);
            if (info.processName.equals(processName)) {
                try {
                    android.os.Process.killProcess(info.pid);
                } catch (Throwable t) {
                }
                break;
            }
        }
    }

    /**
     * True when any entry in the running-process list has exactly this name.
     */
    private boolean isProcessRunning(String processName){
        Logger.d("multi_process", "AppActivityMgr.isProcessRunning()");
        Logger.d("multi_process", "AppActivityMgr.isProcessRunning().processName=" + processName);

        boolean isRunning = false;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            Logger.d("multi_process", "AppActivityMgr.isProcessRunning().info=" + info.pid + " " + info.processName);
            if (info.processName.equals(processName)) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }


    /**
     * Clears and drops the activity infos, running map and pool lists, and resets the singleton so
     * the next getInstance builds a fresh manager that reads the stored mode again.
     */
    public void release() {
        Logger.d("multi_process",
                "AppActivityMgr.release()");
        if (null != this.mActivityInfos) {
            this.mActivityInfos.clear();
        }
        this.mActivityInfos = null;

        if (null != this.mRunningAppActivities) {
            this.mRunningAppActivities.clear();
        }
        this.mRunningAppActivities = null;

        if (null != this.mAvailableActivities) {
            this.mAvailableActivities.clear();
        }
        this.mAvailableActivities = null;

        if (null != this.mAvailableActivitiesCopy) {
            this.mAvailableActivitiesCopy.clear();
        }
        this.mAvailableActivitiesCopy = null;

        mInstance = null;
        mContext = null;
    }
}
