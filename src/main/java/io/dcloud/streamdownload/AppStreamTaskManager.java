/*
 * Coordinates the download of a stream app's files. It loads or fetches the app's json
 * description, turns its resources into download tasks on the shared DownloadTaskListManager
 * queue, and reacts to each finished download by updating resource, page and app status and
 * sending finish broadcasts. Control starts at scheduleAppTask, which either queues a wap2app
 * index zip or goes through scheduleJsonTask and onStreamJsonCompleted to the main page's index
 * zip or resources; completion callbacks then chain into pages.zip and idle zip downloads.
 * mCurrentAppInfo, mPageInfo and mSilentAppList are shared state that handleJson and the callbacks
 * read and replace. Status 1 is handled as success and status 2 as failure throughout.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

/**
 * 作用：流应用任务管理类，管理当前正在下载的AppInfo, PageInfo等信息
 *
 */
public class AppStreamTaskManager {
    /**
     * Flag carried by the json download task and by every json success or failure broadcast, so
     * receivers can tell them apart from page and app broadcasts.
     */
    public static final String STREAM_JSON_FLAG = "appstreamjson";
    /**
     * Flag used for page broadcasts and for app broadcasts sent from resumeDownload and
     * scheduleJsonTask.
     */
    private static final String STREAM_FLAG = "appstream";
    private static final String TAG = AppStreamTaskManager.class.getSimpleName();

    private Context mContext;

    /**
     * App whose json handleJson last parsed or refreshed. It is cleared on an app switch, on
     * removal of that app, and when handleJson finds no json file; resourceCallback and
     * getPageInfos read it to find resources and pages.
     */
    private AppInfo mCurrentAppInfo;

    /**
     * Main page of the app last passed through onStreamJsonCompleted, or null once handleJson
     * finds no json file. Whether it has a pages.zip url decides whether scheduleResourcesTasks
     * does anything and whether setCurrentPage starts the zip.
     */
    private PageInfo mPageInfo;

    /**
     * Appids to be handled silently; sendPageInfoBroadcast removes an entry once that app's main
     * page succeeds, so the silent steps run once per registration.
     */
    ArrayList<String> mSilentAppList = new ArrayList<String>();

    public AppStreamTaskManager(Context cx) {
        mContext = cx;
    }

    /**
     * Adds the appid at most once and recreates the list if it was nulled. isExitsInSilents
     * reports false for a null or blank appid, so each call with one adds another entry.
     */
    public void setCurrentAppSilentDownload(String appid) {
        if (mSilentAppList == null) {
            mSilentAppList = new ArrayList();
        }
        if (!isExitsInSilents(appid)) {
            mSilentAppList.add(appid);
        }
    }

    /**
     * A null, empty or whitespace-only appid yields false without consulting the list.
     */
    public boolean isExitsInSilents(String appid) {
        boolean exist = false;
        if (appid != null && !"".equals(appid.trim()) && mSilentAppList != null) {
            exist = mSilentAppList.contains(appid);
        }
        return exist;
    }

    /**
     * 设置当前appid，之前appid下的所有任务优先级变为200，并调度当前appid的下载任务
     */
    public void scheduleAppTask(String appid, String launchType, String sfd) {
        // When a different app was current, its pages and unfinished tasks are given PRIORITY_MAX
        // before the reference is dropped. Dropping it means resourceCallback stops matching the
        // old app's resources until the new app's json is handled.
        if (mCurrentAppInfo != null && !mCurrentAppInfo.getAppid().equals(appid)) {
            // 暂停其他app下载任务
            LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp : reset former app task priority");
            resetAppTaskPriority(mCurrentAppInfo, AppStreamUtils.PRIORITY_MAX);
            mCurrentAppInfo = null;
        }
        LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp appid=" + appid);
        // The new app is never set here directly; scheduleJsonTask reaches handleJson, which makes
        // it current once its json parses.
        scheduleJsonTask(appid, launchType, mContext, sfd);
    }

    /**
     * 删除下载队列中该app的任务
     */
    public void removeAppTask(String appid) {
        // The path is computed first because the json is parsed again from disk below, not taken
        // from mCurrentAppInfo.
        String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);
        // 清空当前正在下载的appInfo信息
        if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
            mCurrentAppInfo = null;
        }
        // Parsing from disk lets this remove tasks for an app that is not current. A missing or
        // unparsable json yields null and nothing is removed.
        AppInfo appInfo = AppStreamUtils.parseAppJson(jsonFilePath, appid);
        if (appInfo != null) {
            List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
            // Only resources whose status is not 1 become tasks, with duplicate urls merged, so
            // finished files are never touched by removal.
            List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
            if (!downloadTaskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#removeAppTask");
                DownloadTaskListManager.getInstance().removeTask(downloadTaskInfos);
            }
        }
    }

    /**
     * 当前页面变更时，重新调整优先级。
     *
     * @return 返回值：true ：pages.zip尚未下载，已开始下载；否则返回false
     */
    public boolean setCurrentPage(String pageUrl) {
        //数据在pages.zip中的页面需要判断是否已经下载
        String zipPagePath = AppStreamUtils.getPagesZipFilePath(mPageInfo.getAppid());
        // The zip counts as present only when the file exists with a length above zero; an empty
        // leftover file is downloaded again.
        File pageZip = new File(zipPagePath);

        // Example: main page with a pages.zip url and no file on disk leads to downloadZipPages
        // with retry, then true. If the zip is present, or there is no zip url, the page
        // priorities are adjusted and false is returned.
        if (!TextUtils.isEmpty(mPageInfo.getmZipPageUrl()) && !(pageZip.exists() && pageZip.length() > 0)) {
            downloadZipPages(mPageInfo, true);
            return true;
        }
        // The main page is checked first, then every page of the current app; the first page whose
        // url matches and whose status is final stops the search. The result is false either way.
        List<PageInfo> pageInfos = getPageInfos();
        if (mCurrentAppInfo != null) {
            if (resetPageTaskPriority(mCurrentAppInfo.getMainPageInfo(), pageUrl)) {
                return false;
            }
        }
        for (PageInfo pageInfo : pageInfos) {
            if (resetPageTaskPriority(pageInfo, pageUrl)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Gives the root url of mCurrentAppInfo, or null when no app json has been handled.
     */
    public String getCurrentAppRootUrl(String appid) {
        if (mCurrentAppInfo != null) {
            return mCurrentAppInfo.getUrl();
        }
        return null;
    }

    /**
     * For a page whose url equals pageUrl: when its status is already 1 or 2, only the broadcast
     * is sent and true is returned. Otherwise its unfinished resources move to PRIORITY_MIN and
     * each referring page gets its refer priority plus one, e.g. a refer priority of 3 becomes 4;
     * false is returned then, and also for a non-matching url.
     */
    private boolean resetPageTaskPriority(PageInfo pageInfo, String pageUrl) {
        if (pageInfo.getUrl().equals(pageUrl)) {
            if (sendPageInfoBroadcast(pageInfo)) {
                return true;
            } else {
                resetPageTaskPriority(pageInfo, AppStreamUtils.PRIORITY_MIN);
                List<PageInfo> referPageInfos = pageInfo.getReferPages();
                for (PageInfo referPageInfo : referPageInfos) {
                    resetPageTaskPriority(referPageInfo, referPageInfo.getReferPriority()+1);
                }
            }
        }
        return false;
    }

    /**
     * Reloads this app's json. An app whose pages.zip is not yet handled fetches (or unpacks) it
     * first, whatever the status, and resumes again once it is in. Otherwise the app finishes at
     * once when every resource is already done (status 1), or its unfinished resources are
     * rescheduled. A missing or unparsable json only logs an error; nothing is scheduled.
     */
    public void resumeDownload(String appid) {
        String filePath = AppStreamUtils.getJsonFilePath(appid);
        AppInfo appInfo = handleJson(filePath, appid);
        if (appInfo != null) {
            // Status is refreshed before the branches below read it, so a finished app is detected
            // without scheduling anything.
            appInfo.refreshStatus(true);
            PageInfo mi = appInfo.getMainPageInfo();
            // The pages.zip check comes before the status check, so a complete app whose pages.zip
            // is still unhandled fetches the zip rather than finishing.
            if (mi != null && !TextUtils.isEmpty(mi.getmZipPageUrl()) && !mi.isPagesZipDone()) {
                downloadZipPages(mi, true);
            } else if (appInfo.getStatus() == 1) {
                onStreamAppOver(appInfo, STREAM_FLAG);
            } else {
                scheduleResourcesTasks(appInfo);
            }
        }else{
            Logger.e("resumeDownload","appInfo为空，请查看数据信息是否正确");
        }
    }

    /**
     * Sets the page priority, then pushes the priorities of the page's unfinished resources to the
     * queue; an empty task list makes no queue call.
     */
    private void resetPageTaskPriority(PageInfo pageInfo, int priority) {
        pageInfo.setPriority(priority);
        List<ResourceInfo> resourceInfos = pageInfo.getResourceInfos();
        List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
        if (!downloadTaskInfos.isEmpty()) {
            DownloadTaskListManager.getInstance().resetTaskPriority(downloadTaskInfos);
        }
    }

    /**
     * Every page of the app gets the new priority, then the app's unfinished resources are
     * rescheduled with their own getPriority values in one queue call.
     */
    private void resetAppTaskPriority(AppInfo appInfo, int priority) {
        List<PageInfo> pageInfos = appInfo.getPageInfos();
        for (PageInfo pageInfo : pageInfos) {
            pageInfo.setPriority(priority);
        }
        List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
        List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
        if (!downloadTaskInfos.isEmpty()) {
            DownloadTaskListManager.getInstance().resetTaskPriority(downloadTaskInfos);
        }

    }

    /**
     * Builds tasks only for resources whose status is not 1. Resources sharing a url collapse into
     * one task that keeps the smallest priority: two resources at the same url with priorities 5
     * and 2 give one task with priority 2. The task keeps the callback of the first resource seen,
     * which is enough because resourceCallback updates every resource with that url. An empty
     * input gives an empty list.
     */
    private List<DownloadTaskListManager.DownloadTaskInfo> loadDownloadTasks(List<ResourceInfo> resourceInfos) {
        List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = new ArrayList<DownloadTaskListManager.DownloadTaskInfo>();
        for (ResourceInfo resourceInfo : resourceInfos) {
            if (resourceInfo.getStatus() != 1) {
                DownloadTaskListManager.DownloadTaskInfo downloadTaskInfo = getInfoByUrl(resourceInfo.getUrl(), downloadTaskInfos);
                if (downloadTaskInfo == null) {
                    downloadTaskInfos.add(makeupDownloadTaskInfo(resourceInfo));
                } else {
                    downloadTaskInfo.priority = Math.min(downloadTaskInfo.priority, resourceInfo.getPriority());
                }
            }
        }
        return downloadTaskInfos;
    }

    /**
     * The callback is bound to this resource, but resourceCallback matches by url, so one task's
     * result reaches all resources sharing it.
     */
    private DownloadTaskListManager.DownloadTaskInfo makeupDownloadTaskInfo(ResourceInfo resourceInfo) {
        DownloadTaskListManager.DownloadTaskInfo info = new DownloadTaskListManager.DownloadTaskInfo();
        info.url = resourceInfo.getUrl();
        info.filePath = resourceInfo.getFilePath();
        info.priority = resourceInfo.getPriority();
        info.callback = generateStreamResourceCallback(resourceInfo);
        return info;
    }

    /**
     * 开始调度下载一个App中所有定义的资源文件。
     */
    private synchronized void scheduleResourcesTasks(AppInfo appInfo) {
        //数据在pages.zip中的页面不在此调度
        if (mPageInfo == null || TextUtils.isEmpty(mPageInfo.getmZipPageUrl())) {
            // This runs only when mPageInfo is null or has no pages.zip url; mPageInfo is the main
            // page of the last json handled, not necessarily of appInfo.
            List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
            List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(resourceInfos);
            if (!downloadTaskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
            }
        }
    }

    /**
     * Linear search by url equality; the url being looked up must not be null.
     */
    private DownloadTaskListManager.DownloadTaskInfo getInfoByUrl(String url, List<DownloadTaskListManager.DownloadTaskInfo> infos) {
        for (DownloadTaskListManager.DownloadTaskInfo info : infos) {
            if (url.equals(info.url)) {
                return info;
            }
        }
        return null;
    }

    /**
     * An empty list when no app is current lets resourceCallback loop without a null check.
     */
    private List<ResourceInfo> getResourceInfos() {
        if (mCurrentAppInfo != null) {
            return mCurrentAppInfo.getResourceInfos();
        }
        return new ArrayList<ResourceInfo>();
    }

    /**
     * An empty list when no app is current lets setCurrentPage loop without a null check.
     */
    private List<PageInfo> getPageInfos() {
        if (mCurrentAppInfo != null) {
            return mCurrentAppInfo.getPageInfos();
        }
        return new ArrayList<PageInfo>();
    }

    /**
     * 生成stream下载资源回调。
     */
    private DownloadTaskCallback generateStreamResourceCallback(final ResourceInfo resourceInfo) {
        // The callback forwards to the synchronized resourceCallback, so results arriving together
        // are applied one at a time on this manager.
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                resourceCallback(resourceInfo, url, filePath, flag, status, code);
            }
        };
    }

    /**
     * Two passes over the current app. First, each resource with the finished url updates its
     * status; a changed resource refreshes its page and, when the page changes, its app. Second,
     * the main page's resources with that url do the same, record a nonzero code as error info,
     * and when page and app both change, also start pages.zip and record statistics points 3 and
     * 4.
     */
    private synchronized void resourceCallback(final ResourceInfo callbackResourceInfo, String url, String filePath,
                                               String flag, int status, int code) {
        // 当前app中，url相同的资源，同时通知下载结果
        List<ResourceInfo> resourceInfos = getResourceInfos();
        for (ResourceInfo resourceInfo : resourceInfos) {
            if (resourceInfo.getUrl().equals(url)) {
                // 更新下载资源状态
                if (resourceInfo.onDownloadFinish(status)) {
                    PageInfo pageInfo = resourceInfo.getPageInfo();
                    // 更新页面状态
                    if (refreshPageInfo(pageInfo)) {
                        refreshAppInfo(pageInfo.getAppInfo(), flag);
                    }
                }
            }
        }

        // Without a current app the second pass is skipped, so no pages.zip download is triggered
        // from this callback.
        if (mCurrentAppInfo != null) {
            List<ResourceInfo> pagesWithImageInfos = mCurrentAppInfo.getMainPageInfo().getResourceInfos();
            for (ResourceInfo pagesWithImageInfo : pagesWithImageInfos) {
                if (pagesWithImageInfo.getUrl().equals(url)) {
                    if (code != 0) {
                        TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(code, 3);
                        TestUtil.PointTime.addErrorInfo(errorInfo);
                    }
                    // 更新下载资源状态
                    if (pagesWithImageInfo.onDownloadFinish(status)) {
                        PageInfo pageInfo = pagesWithImageInfo.getPageInfo();
                        // 更新页面状态
                        if (refreshPageInfo(pageInfo)) {
                            // refreshAppInfo returns true only when the app's status changes, so
                            // the pages.zip download starts once, after the main page resources
                            // finished.
                            if (refreshAppInfo(pageInfo.getAppInfo(), flag)) {
                                //在获取资源文件成功之后再下载压缩包
                                downloadZipPages(pageInfo, true);
                                if (BaseInfo.useStreamAppStatistic(mContext)) {
                                    TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                                    if (pt != null) {
                                        pt.point(3);
                                        pt.point(4, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Sends the page broadcast only when refreshStatus reports a change, and returns that result
     * so callers refresh the app only after a page changed.
     */
    private boolean refreshPageInfo(PageInfo pageInfo) {
        if (pageInfo.refreshStatus(false)) {
            sendPageInfoBroadcast(pageInfo);
            return true;
        }
        return false;
    }

    /**
     * Skips when a shortcut with this name already exists, so repeated silent installs add no
     * duplicate icons.
     */
    private void createShortCut(Context context, String appid, String name, Bitmap icon, String className, String toast, JSONObject extraJSON) {
        // 判断是否已经创建过快捷方式
        if (ShortCutUtil.hasShortcut(context, name)) {
            Logger.i(TAG, "alread has shortcut.");
            return;
        }

        ShortCutUtil.createShortcutToDeskTop(context, appid, name, icon,
                className, extraJSON, true);
    }

    /**
     * Builds the icon url from the appid and the screen width in pixels, then loads it through the
     * message handler. A failed load whose host can be changed is retried with the same listener,
     * so each further failure may retry again while canChangeHost accepts the url. A loaded bitmap
     * becomes a desktop shortcut only when the BaseInfo check on mContext passes.
     */
    public void downloadWebAppIcon(final String appid, final String name) {

        final String url = DataInterface.getIconImageUrl(appid, "" + mContext.getResources().getDisplayMetrics().widthPixels);
        MessageHandler.sendMessage(new MessageHandler.IMessages() {
            @Override
            public void execute(Object pArgs) {
                ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                        if (StringConst.canChangeHost(arg0)) {
                            String s = StringConst.changeHost(arg0);
                            // Reusing this listener keeps the host-change retry and the shortcut
                            // step for the retried url.
                            ImageLoader.getInstance().loadImage(s, this);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                        if (BaseInfo.isForQihooHelper(mContext)) {
                            createShortCut(mContext, appid, name, arg2, "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                    }

                });
            }
        }, null);
    }

    /**
     * Reads the app manifest and returns its "name" value. The decrypted text from
     * handleEncryption is used when it is not null, else the raw bytes in the default charset. An
     * IO failure or a json parse failure leaves the appid as the name; the stream is closed in
     * every case.
     */
    private String getAppName(String appid) {
        String appName = appid;
        InputStream pConfigIs = null;
        try {
            String filePath = StorageUtils.getAppManifestPath(appid);
            pConfigIs = new FileInputStream(filePath);

            String configStr = null;
            if (pConfigIs != null) {
                pConfigIs = new UnicodeInputStream(pConfigIs, Charset.defaultCharset().name());
                byte[] bytes = IOUtil.getBytes(pConfigIs);
                configStr = new String(bytes);
                String s = handleEncryption(bytes);
                if (s != null) {
                    configStr = s;
                }
            }

            try {
                JSONObject appConfigInfoJSON = new JSONObject(configStr);
                appName = JSONUtil.getString(appConfigInfoJSON, "name");
            } catch (Exception e) {
                // 解析失败时沿用appid作为名称
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
        } finally {
            IOUtil.close(pConfigIs);
        }
        return appName;
    }

    /**
     * Delegates to BaseInfo with mContext; a null result means the bytes are used as read.
     */
    private String handleEncryption(byte[] bytes) {
        return BaseInfo.handleEncryption(mContext, bytes);
    }

    /**
     * 发送PageInfo广播：pageinfo下载成功，需要通知web页面显示 PageInfo下载失败，需要通知web页面显示无网络页面。若pageInfo是mainpage，则需要通知UI显示tab。
     */
    private boolean sendPageInfoBroadcast(PageInfo pageInfo) {
        // Returns true when a broadcast was sent, which happens only for status 1 (success) or 2
        // (failure); any other status sends nothing and returns false. The main page uses the
        // main-page contract type.
        String appid = pageInfo.getAppid();
        String pageUrl = pageInfo.getUrl();
        String pageFilePath = pageInfo.getFilePath();
        int type = AppStreamUtils.CONTRACT_TYPE_STREAM_PAGE;
        if (pageInfo.isMainPage()) {
            type = AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE;
        }
        if (pageInfo.getStatus() == 1) {
            if (type == AppStreamUtils.CONTRACT_TYPE_STREAM_MAIN_PAGE) {
                // For a silent app whose main page succeeded: the launch type is stored as
                // "silent", the icon is fetched for a shortcut, the rest of the app's resources
                // are scheduled, and the appid is removed last so this block runs once.
                if (mSilentAppList.contains(appid)) {
                    SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");

                    //创建快捷方式
                    downloadWebAppIcon(appid, getAppName(appid));

                    scheduleResourcesTasks(pageInfo.getAppInfo());
                    mSilentAppList.remove(appid);
                }
                LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
            }
            LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + pageUrl);
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
            return true;
        } else if (pageInfo.getStatus() == 2) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageUrl, pageFilePath, appid, STREAM_FLAG, type, AppStreamUtils.CONTRACT_STATUS_FAIL);
            return true;
        }
        return false;
    }

    /**
     * 刷新app状态，状态变化时处理app下载结束
     */
    private boolean refreshAppInfo(AppInfo appInfo, String flag) {
        // Passes mPageInfo as the main page, so a finished app can chain into pages.zip or idle
        // zip downloads in onStreamAppOver.
        return refreshAppInfo(appInfo, flag, false, mPageInfo);
    }

    private boolean refreshAppInfo(AppInfo appInfo, String flag, boolean isPagesLatestZip, PageInfo mainInfo) {
        // onStreamAppOver runs only when the app's status changes, so the finish broadcast is sent
        // once per change.
        if (appInfo.refreshStatus(false)) {
            onStreamAppOver(appInfo, flag, isPagesLatestZip, mainInfo);
            return true;
        }
        return false;
    }

    /**
     * Without a main page, success always writes the directory-complete marker and never starts a
     * zip download.
     */
    private void onStreamAppOver(AppInfo appInfo, String flag) {
        onStreamAppOver(appInfo, flag, false, null);
    }

    /**
     * On status 1: a main page with a pages.zip url starts that zip; else one with only an idle
     * zip url starts that; else the flag defaults to "complete" and the directory-complete marker
     * is written. The success broadcast follows in all three cases. Status 2 sends a failure
     * broadcast; any other status does nothing.
     */
    private void onStreamAppOver(AppInfo appInfo, String flag, boolean isPagesLatestZip, PageInfo mainInfo) {
        String appid = appInfo.getAppid();
        String appUrl = appInfo.getUrl();
        String appFilePath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppid());

        if (appInfo.getStatus() == 1) {

            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + appInfo.getUrl());
            if (mainInfo != null && !TextUtils.isEmpty(mainInfo.getmZipPageUrl())) {
                downloadZipPages(mainInfo, true);
            } else if (mainInfo != null && TextUtils.isEmpty(mainInfo.getmZipPageUrl()) && !TextUtils.isEmpty(mainInfo.getmZipIdleUrl())) {
                downloadIdleZip(mainInfo, true);
            } else {
                // The flag default applies only in this branch, so the zip branches broadcast with
                // the flag as given, even when empty.
                if (TextUtils.isEmpty(flag)) {
                    flag = "complete";
                }
                StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppid()));
            }
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appid, flag, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
        } else if (appInfo.getStatus() == 2) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + appInfo.getUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appid, flag, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_FAIL);
        }
    }

    /**
     * A null pageInfo falls back to mPageInfo; both null does nothing, and so does a page with no
     * pages.zip url. A non-empty zip already on disk is unpacked at once; otherwise it is queued
     * at PRIORITY_MIN. A failure with retry set queues once more with retry false; a second
     * failure marks the page failed, broadcasts it and records the appid in PageFailedHolder.
     * Success clears that appid.
     */
    public void downloadZipPages(final PageInfo pageInfo, final boolean retry) {
        if (pageInfo == null && mPageInfo == null) {
            return;
        }

        PageInfo newPageInfo = pageInfo;
        if (pageInfo == null) {
            newPageInfo = mPageInfo;
        }

        String appid = newPageInfo.getAppInfo().getAppid();
        if (!TextUtils.isEmpty(newPageInfo.getmZipPageUrl())) {
            String zipPagePath = AppStreamUtils.getPagesZipFilePath(appid);
            File pageZip = new File(zipPagePath);
            if (pageZip.exists() && pageZip.length() > 0) {
                onPageZipDownload(newPageInfo);
            } else {
                DownloadTaskListManager.DownloadTaskInfo pageZipFile = new DownloadTaskListManager.DownloadTaskInfo();
                pageZipFile.url = newPageInfo.getmZipPageUrl();
                pageZipFile.filePath = AppStreamUtils.getPagesZipFilePath(appid);
                pageZipFile.priority = AppStreamUtils.PRIORITY_MIN;
                pageZipFile.callback = new DownloadTaskCallback() {
                    @Override
                    public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                        if (status == 2) {
                            if (retry) {
                                // With a null pageInfo, mPageInfo is read when the callback runs,
                                // so it follows whichever main page is current then.
                                if (pageInfo == null) {
                                    downloadZipPages(mPageInfo, false);
                                } else {
                                    downloadZipPages(pageInfo, false);
                                }
                            } else {
                                if (pageInfo == null) {
                                    mPageInfo.setStatus(2);
                                    sendPageInfoBroadcast(mPageInfo);
                                    PageFailedHolder.getInstance().setAppid(mPageInfo.getAppid());
                                } else {
                                    pageInfo.setStatus(2);
                                    sendPageInfoBroadcast(pageInfo);
                                    PageFailedHolder.getInstance().setAppid(pageInfo.getAppid());
                                }
                            }
                        } else {
                            if (pageInfo == null) {
                                onPageZipDownload(mPageInfo);
                            } else {
                                onPageZipDownload(pageInfo);
                            }
                            PageFailedHolder.getInstance().setAppid("");
                        }
                    }
                };
                DownloadTaskListManager.getInstance().scheduleTask(mContext, pageZipFile);
            }
        }
    }

    /**
     * A nonzero code is logged and recorded with the appid, but onStreamJsonCompleted runs in
     * every case; it reparses the file when mCurrentAppInfo is null and reports failure if that
     * also yields nothing.
     */
    private DownloadTaskCallback generateStreamJsonCallback(final String appid) {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                if (code != 0) {
                    LogUtils.debugDownloadMsg("AppStreamTaskManager generateStreamJsonCallback " + appid + " appstream.json failed " + code);
                    TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(code, 1);
                    TestUtil.PointTime.addErrorInfo(errorInfo);
                }
                onStreamJsonCompleted(mCurrentAppInfo, appid, url, filePath, false, code);
            }
        };
    }

    /**
     * Forwards the given status unchanged with the wap2app index contract type.
     */
    private void onWap2AppIndexZipCompleted(final String appid, String url, String filePath, int status) {
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, "wap2app_index", AppStreamUtils.CONTRACT_TYPE_WAP2APP_INDEX_ZIP, status);
    }

    /**
     * With code 0, status starts as failure and becomes success only when a non-empty file unzips
     * into the app's www directory; the zip file is deleted either way. With a nonzero code, the
     * received status stands. A non-success whose url host can be changed is queued again on the
     * changed host with no broadcast; otherwise the error is recorded (14 when unzipping threw,
     * else the download code) and the status is broadcast.
     */
    private DownloadTaskCallback wap2AppIndexCallback(final String appid, final String launchType, final Context cx, final String sfd) {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                boolean unZipWrong = false;
                if (code == 0) {
                    status = AppStreamUtils.CONTRACT_STATUS_FAIL;
                    File zipIndexFile = new File(filePath);
                    if (zipIndexFile.exists() && zipIndexFile.length() > 0) {
                        try {
                            ZipUtils.upZipFile(zipIndexFile, AppidUtils.getWWWFilePathByAppid(appid) + "/");
                            status = AppStreamUtils.CONTRACT_STATUS_SUCCESS;
                        } catch (IOException e) {
                            e.printStackTrace();
                            unZipWrong = true;
                        }
                    }
                    zipIndexFile.delete();
                }
                if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS && StringConst.canChangeHost(url)) {
                    String s = StringConst.changeHost(url);
                    checkAndScheduleWap2AppTask(appid, s, filePath, cx, sfd);
                } else {
                    if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
                        LogUtils.debugDownloadMsg("AppStreamTaskManager wap2AppIndexCallback " + appid + " wap2app_index.zip failed " + code);
                        TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(unZipWrong ? 14 : code, 4);
                        TestUtil.PointTime.addErrorInfo(errorInfo);
                    }

                    onWap2AppIndexZipCompleted(appid, url, filePath, status);
                }
            }
        };
    }

    /**
     * Returns whether the appid is a wap2app one, so scheduleJsonTask skips the json path for it.
     * For such an app, stored bundle data is deleted and the index zip is queued at priority 0
     * with its flag, appid and timing point.
     */
    private boolean checkAndScheduleWap2AppTask(String appId, String url, String launchType, Context cx, String sfd) {
        boolean isWap2App = BaseInfo.isWap2AppAppid(appId);
        LogUtils.debugDownloadMsg("AppStreamTaskManager checkAndScheduleWap2AppTask " + appId + ";" + isWap2App);
        if (isWap2App) {
            deleteAppBundleData(appId);

            String filePath = AppStreamUtils.getWap2AppIndexFilePath(appId);

            DownloadTaskListManager.DownloadTaskInfo indexZipFile = new DownloadTaskListManager.DownloadTaskInfo();
            indexZipFile.url = url;
            indexZipFile.filePath = filePath;
            indexZipFile.priority = 0;
            indexZipFile.callback = wap2AppIndexCallback(appId, launchType, cx, sfd);
            indexZipFile.flag = "wap2app_index";
            indexZipFile.appid = appId;
            indexZipFile.needPoint = true;
            TestUtil.PointTimeExt.point(appId);
            DownloadTaskListManager.getInstance().scheduleTask(mContext, indexZipFile);
        }
        return isWap2App;
    }

    private void deleteAppBundleData(String appid) {
        AppStreamUtils.deleteAppBundleData(mContext, appid);
    }

    /**
     * A wap2app appid ends here after queuing its index zip. Otherwise a usable json on disk with
     * status 1 only sends the app success broadcast; one with any other status continues as if the
     * json had just been downloaded. With no usable json, bundle data is deleted and the json is
     * queued at priority 0.
     */
    private void scheduleJsonTask(String appId, String launchType, Context cx, String sfd) {
        if (checkAndScheduleWap2AppTask(appId, AppStreamUtils.getWap2AppIndexUrl(appId, launchType, cx, sfd), launchType, cx, sfd)) {
            return;
        }
        String url = AppStreamUtils.getJsonUrl(appId, launchType, cx, sfd);
        String filePath = AppStreamUtils.getJsonFilePath(appId);
        AppInfo appInfo = handleJson(filePath, appId);
        if (appInfo != null) {
            if (appInfo.getStatus() == 1) {
                String appUrl = appInfo.getUrl();
                String appFilePath = AppidUtils.getWWWFilePathByAppid(appId);
                AppStreamUtils.sendDownloadFinishBroadcast(mContext, appUrl, appFilePath, appId, STREAM_FLAG, AppStreamUtils.CONTRACT_TYPE_STREAM_APP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
            } else {
                onStreamJsonCompleted(appInfo, appId, url, filePath, false);
            }
        } else {
            deleteAppBundleData(appId);
            LogUtils.debugDownloadMsg("AppStreamTaskManager scheduleJsonTask will download " + appId + " appstream.json");
            // 异步调度下载json文件
            DownloadTaskListManager.DownloadTaskInfo jsonFile = new DownloadTaskListManager.DownloadTaskInfo();
            jsonFile.url = url;
            jsonFile.filePath = filePath;
            jsonFile.priority = 0;
            jsonFile.callback = generateStreamJsonCallback(appId);
            jsonFile.flag = STREAM_JSON_FLAG;
            DownloadTaskListManager.getInstance().scheduleTask(mContext, jsonFile);
        }
    }

    /**
     * A missing file clears both the current app and the main page and returns null. The same
     * appid as the current app is refreshed and reused without reparsing. A successful parse
     * becomes the current app. A parse failure leaves mCurrentAppInfo unchanged and deletes the
     * file, retrying once after 5 ms, so the next scheduleJsonTask downloads the json again; a
     * second failure is recorded as error info.
     */
    private AppInfo handleJson(String filePath, String appid) {
        File file = new File(filePath);
        if (!file.exists()) {
            mCurrentAppInfo = null;
            mPageInfo = null;
            return null;
        }
        LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : find json file");
        AppInfo appInfo = null;
        // 假如当前APPID下json解析过，则尝试刷新，不用再次解析
        if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
            mCurrentAppInfo.refreshStatus(true);
            appInfo = mCurrentAppInfo;
        }

        if (appInfo == null) {
            appInfo = AppStreamUtils.parseAppJson(filePath, appid);
        }

        if (appInfo != null) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
            mCurrentAppInfo = appInfo;
        } else {
            if (!file.delete()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第一次失败");
                try {
                    Thread.sleep(5);
                    if (!file.delete()) {
                        LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第二次失败");
                        TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(11, 1);
                        TestUtil.PointTime.addErrorInfo(errorInfo);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return appInfo;
    }

    /**
     * Code -1 marks a call that did not come from a download callback.
     */
    private void onStreamJsonCompleted(AppInfo appInfo, final String appid, String url, String filePath,
                                       boolean post) {
        onStreamJsonCompleted(appInfo, appid, url, filePath, post, -1);
    }

    private void onStreamJsonCompleted(AppInfo appInfo, final String appid, String url, String filePath,
                                       boolean post, int code) {
        // Statistics point 1 is recorded before the result is known, so it is recorded even when
        // the json then fails.
        if (BaseInfo.useStreamAppStatistic(mContext)) {
            Logger.d("download_manager", "over stream.json ");
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) {
                pt.point(1);
            }
        }
        if (appInfo == null) {
            appInfo = handleJson(filePath, appid);
        }
        int type = AppStreamUtils.CONTRACT_TYPE_STREAM_JSON;
        // A json still unusable after handleJson ends the flow with a failure broadcast carrying
        // the download code; nothing is scheduled.
        if (appInfo == null) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, type, AppStreamUtils.CONTRACT_STATUS_FAIL, code);
            return;
        }

        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, type, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
        if (BaseInfo.useStreamAppStatistic(mContext)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) {
                pt.point(2);
            }
        }
        final PageInfo mi = appInfo.getMainPageInfo();
        // mPageInfo is replaced here on every successful json, which is what later callbacks and
        // scheduleResourcesTasks read.
        mPageInfo = mi;
        // With an index zip, the main page waits for that zip, reusing a non-empty one already on
        // disk. Otherwise only the main page's own resources are queued at this point; a main page
        // already done (a cut-off download) is announced as if just downloaded, so the app opens
        // and the rest resumes.
        if (!TextUtils.isEmpty(mi.getZipUrl())) {
            String zipIndexPath = AppStreamUtils.getIndexZipFilePath(appid);
            File indexZip = new File(zipIndexPath);
            if (indexZip.exists() && indexZip.length() > 0) {
                Log.d("zipcheck", "存在zip下载");
                onIndexZipCompleted(mi, null);
            } else {
                DownloadTaskListManager.DownloadTaskInfo indexZipFile = new DownloadTaskListManager.DownloadTaskInfo();
                indexZipFile.url = mi.getZipUrl();
                indexZipFile.filePath = AppStreamUtils.getIndexZipFilePath(appid);
                indexZipFile.priority = AppStreamUtils.PRIORITY_MIN;
                indexZipFile.callback = new DownloadTaskCallback() {
                    @Override
                    public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                        // A failed index zip is not retried; the main page is marked failed and
                        // its failure broadcast sent.
                        if (status == 2) {
                            TestUtil.DCErrorInfo errorInfo = new TestUtil.DCErrorInfo(code, 2);
                            TestUtil.PointTime.addErrorInfo(errorInfo);
                            mi.setStatus(2);
                            sendPageInfoBroadcast(mi);
                        } else {
                            onIndexZipCompleted(mi, flag);
                        }
                    }
                };
                DownloadTaskListManager.getInstance().scheduleTask(mContext, indexZipFile);
            }
        } else {
            List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(mi.getResourceInfos());
            if (!downloadTaskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
            } else {
                // No task being built means every main page resource has status 1.
                sendPageInfoBroadcast(mi);
            }
        }
    }

    /**
     * checkDownloadFile returns the resources still missing after the zip. When none are missing,
     * the page and app are finalized, and the presence of a pages.zip url is passed on as
     * isPagesLatestZip; a main page already done (a cut-off download) is announced as if just
     * downloaded, so the app opens and the rest resumes.
     */
    private void onIndexZipCompleted(final PageInfo mi, String flag) {
        // Statistics points 3 and 4 bracket the checking and scheduling below.
        if (BaseInfo.useStreamAppStatistic(mContext)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) {
                pt.point(3);
            }
        }
        List<ResourceInfo> res = mi.checkDownloadFile();
        if (res.size() == 0) {
            if (refreshPageInfo(mi)) {
                // Only when the page status actually changes is the app refreshed with the main
                // page, which can then start pages.zip or the idle zip.
                refreshAppInfo(mi.getAppInfo(), flag, !TextUtils.isEmpty(mi.getmZipPageUrl()), mi);
            } else {
                sendPageInfoBroadcast(mi);
            }
        } else {
            // Missing resources are queued; the page is not refreshed here, as its completion
            // arrives later through resourceCallback.
            List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = loadDownloadTasks(res);
            if (!downloadTaskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskListManager.getInstance().scheduleTasks(mContext, downloadTaskInfos);
            }
        }
        if (BaseInfo.useStreamAppStatistic(mContext)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) {
                pt.point(4);
            }
        }
    }

    /**
     * 针对pages.zip数据下载成功之后，通知web重新加载信息
     */
    private void onPageZipDownload(PageInfo pageInfo) {
        // Does nothing for a null page.
        if (pageInfo == null) {
            return;
        }
        // After unpacking, every resource of the page is set to status 1 in memory, then
        // resumeDownload reloads the app. With the same appid current, handleJson reuses that
        // in-memory app.
        pageInfo.unZipPageFile();
        List<ResourceInfo> resourceInfos = pageInfo.getResourceInfos();
        for (ResourceInfo resourceInfo : resourceInfos) {
            resourceInfo.setStatus(1);
        }
        resumeDownload(pageInfo.getAppid());
        // The success broadcast carries an empty file path; the idle zip is attempted afterwards
        // with one retry allowed.
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getmZipPageUrl(), "", pageInfo.getAppid(), "stream_page_zip", AppStreamUtils.CONTRACT_TYPE_PAGE_ZIP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
        downloadIdleZip(pageInfo, true);
    }

    private void downloadIdleZip(final PageInfo pageInfo, final boolean retry) {
        // Does nothing for a null page.
        if (pageInfo == null) {
            return;
        }
        String appid = pageInfo.getAppInfo().getAppid();
        if (!TextUtils.isEmpty(pageInfo.getmZipIdleUrl())) {
            String idleZipFile = AppStreamUtils.getIdleZipFilePath(appid);
            File idleZip = new File(idleZipFile);
            // Only a missing or empty idle zip is queued, at PRIORITY_MIN; a non-empty file
            // already on disk leads to no unpacking and no marker here. One failure with retry set
            // queues it once more; a second failure is dropped silently.
            if (!(idleZip.exists() && idleZip.length() > 0)) {
                DownloadTaskListManager.DownloadTaskInfo idleZipTask = new DownloadTaskListManager.DownloadTaskInfo();
                idleZipTask.url = pageInfo.getmZipIdleUrl();
                idleZipTask.filePath = AppStreamUtils.getIdleZipFilePath(appid);
                idleZipTask.priority = AppStreamUtils.PRIORITY_MIN;
                idleZipTask.callback = new DownloadTaskCallback() {
                    @Override
                    public void onDownloadFinish(String url, String filePath, String flag, int status, int code) {
                        if (status == 2) {
                            if (retry) {
                                downloadIdleZip(pageInfo, false);
                            }
                        } else {
                            onIdleZipDownload(pageInfo);
                        }
                    }
                };
                DownloadTaskListManager.getInstance().scheduleTask(mContext, idleZipTask);
            }
        } else {
            // Without an idle zip url, the app directory is marked complete at once.
            StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
        }
    }

    /**
     * Unpacks the idle zip into the app's www directory. Unzip errors are only printed, and the
     * complete marker and success broadcast follow regardless. A page without an app does nothing.
     */
    private void onIdleZipDownload(PageInfo pageInfo) {
        if (pageInfo == null) {
            return;
        }
        AppInfo appInfo = pageInfo.getAppInfo();
        if (appInfo != null) {
            String idleZipFilePath = AppStreamUtils.getIdleZipFilePath(appInfo.getAppid());
            try {
                ZipUtils.upZipFile(new File(idleZipFilePath), AppidUtils.getWWWFilePathByAppid(appInfo.getAppid()) + "/");
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getmZipPageUrl(), "", pageInfo.getAppid(), "stream_idle_zip", AppStreamUtils.CONTRACT_TYPE_IDLE_ZIP, AppStreamUtils.CONTRACT_STATUS_SUCCESS);
        }
    }
}
