/*
 * Static helpers for stream apps. They broadcast download results and answer whether an app, page
 * or resource is downloaded. They parse an app's appstream.json into AppInfo, PageInfo and
 * ResourceInfo objects, keep the wap2app template directory current, build service URLs and local
 * paths, and delete an installed app. The status checks start from the _complete marker checked
 * through StorageUtils and fall back to the parsed AppInfo only when that marker is absent. The
 * parsed AppInfo comes from getAppInfo, which keeps one static cache entry shared by every status
 * call, so asking for a different appid replaces it.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;
import io.dcloud.streamdownload.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class desc 工具方法类
 */
public class AppStreamUtils implements IReflectAble {

    /**
     * 流式应用下载完成后发出的广播
     */
    public static String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadfinish";

    /**
     * 下载进行中，但尚未全部下载完成的状态
     */
    public static final int CONTRACT_STATUS_UNFINISHED = 0;
    /**
     * 下载成功的状态
     */
    public static final int CONTRACT_STATUS_SUCCESS = 1;
    /**
     * 下载失败的状态
     */
    public static final int CONTRACT_STATUS_FAIL = 2;
    /**
     * 不是流式应用，无下载记录的状态
     */
    public static final int CONTRACT_STATUS_NOT_FOUND = 3;
    /**
     * 页面或其资源下载失败的状态
     */
    public static final int CONTRACT_STATUS_PAGE_FAILED = 2;
    /**
     * 下载的是单个文件
     */
    public static final int CONTRACT_TYPE_SINGLE_FILE = 0;
    /**
     * 下载的是资源zip包文件
     */
    public static final int CONTRACT_TYPE_ZIP_FILE = 1;
    /**
     * 下载的是流式应用json文件
     */
    public static final int CONTRACT_TYPE_STREAM_JSON = 2;
    /**
     * 下载的是流式应用pags文件
     */
    public static final int CONTRACT_TYPE_STREAM_PAGE = 3;
    /**
     * 下载的是流式应用mainPages文件
     */
    public static final int CONTRACT_TYPE_STREAM_MAIN_PAGE = 4;
    /**
     * 下载的是流式应用zip文件
     */
    public static final int CONTRACT_TYPE_STREAM_APP = 5;
    /**
     * 下载的是流式应用pages.zip文件
     */
    public static final int CONTRACT_TYPE_PAGE_ZIP = 6;
    /**
     * 下载的是流式应用idle.zip文件
     */
    public static final int CONTRACT_TYPE_IDLE_ZIP = 7;
    /**
     * 下载的是wap2app init index.zip文件
     */
    public static final int CONTRACT_TYPE_WAP2APP_INDEX_ZIP = 8;

    /**
     * Extra keys filled by the eight-argument sendDownloadFinishBroadcast; status, type and code
     * are put as ints and url, filepath, appid and flag as strings, so receivers must read them
     * with the matching getter.
     */
    public static final String CONTRACT_INTENT_EXTRA_STATUS = "status";
    public static final String CONTRACT_INTENT_EXTRA_URL = "url";
    public static final String CONTRACT_INTENT_EXTRA_FILE = "filepath";
    public static final String CONTRACT_INTENT_EXTRA_APPID = "appid";
    public static final String CONTRACT_INTENT_EXTRA_FLAG = "flag";
    public static final String CONTRACT_INTENT_EXTRA_TYPE = "type";
    public static final String CONTRACT_INTENT_EXTRA_CODE = "code";


    /**
     * Page priorities set by parseAppJson: the main page gets PRIORITY_MIN (1), each entry under
     * pages gets PRIORITY_NORMAL (100) and the synthetic idle page gets PRIORITY_MAX (200).
     */
    public static final int PRIORITY_MAX = 200;
    public static final int PRIORITY_NORMAL = 100;
    public static final int PRIORITY_APP_LIST = 0;
    public static final int PRIORITY_MIN = 1;

    /**
     * Names relative to BaseInfo.sBaseWap2AppTemplatePath: the live template directory, the name
     * it is moved to while a replacement is written, and an archive that getBaseTemplate unpacks
     * when present.
     */
    public static final String F_WAP2APP = "wap2app__template/";
    public static final String F_WAP2APP_TEMP = "wap2app_temp/";
    public static final String F_WAP2APP_ZIP = "wap2app__template.zip";

    /**
     * 发送下载完成广播
     *
     * @param cx       全局Context上下文
     * @param status   广播状态
     * @param url      远程路径
     * @param filePath 本地文件路径
     */
    public static void sendDownloadFinishBroadcast(Context cx, final String url,
                                                   final String filePath, final String appid, final String flag, final int type, int status) {
        // Passes -1 as the code extra when the caller has no result code.
        sendDownloadFinishBroadcast(cx, url, filePath, appid, flag, type, status, -1);
    }

    /**
     * 发送下载完成广播
     *
     * @param cx       全局Context上下文
     * @param status   广播状态
     * @param url      远程路径
     * @param filePath 本地文件路径
     */
    public static void sendDownloadFinishBroadcast(Context cx, final String url,
                                                   final String filePath, final String appid, final String flag, final int type, int status
            , int code) {
        // The action string is the package name followed by CONTRACT_BROADCAST_ACTION, so
        // receivers must register for that combined string; for a package p it reads
        // p.streamdownload.downloadfinish.
        Intent intent = new Intent(cx.getPackageName() + CONTRACT_BROADCAST_ACTION);
        intent.putExtra(CONTRACT_INTENT_EXTRA_STATUS, status);
        intent.putExtra(CONTRACT_INTENT_EXTRA_URL, url);
        intent.putExtra(CONTRACT_INTENT_EXTRA_FILE, filePath);
        intent.putExtra(CONTRACT_INTENT_EXTRA_APPID, appid);
        intent.putExtra(CONTRACT_INTENT_EXTRA_FLAG, flag);
        intent.putExtra(CONTRACT_INTENT_EXTRA_TYPE, type);
        intent.putExtra(CONTRACT_INTENT_EXTRA_CODE, code);
        cx.sendBroadcast(intent);
    }

    /**
     * Single-entry cache of the last parsed appstream.json; getAppInfo replaces it when a
     * different appid is asked for and clears it when that app has no json file.
     */
    private static AppInfo sAppInfoCache = null;

    /**
     * 根据appid返回相应的json解析后的AppInfo对象
     *
     * @param appid appid
     * @return AppInfo对象
     */
    private static AppInfo getAppInfo(String appid) {
        AppInfo ai = null;
        // On a hit the JSON is not read again; refreshStatus(true) updates the cached object
        // instead. appid must not be null while a cache entry exists, because equals is called on
        // it.
        if (sAppInfoCache != null && appid.equals(sAppInfoCache.getAppid())) {
            sAppInfoCache.refreshStatus(true);
            ai = sAppInfoCache;
        } else {
            String appStreamFilePath = getJsonFilePath(appid);
            // A missing json file means there is no stream download record, so the cache is
            // dropped and null returned; parseAppJson may also return null, which likewise leaves
            // the cache empty.
            if (!new File(appStreamFilePath).exists()) {
                sAppInfoCache = null;
            } else {
                sAppInfoCache = parseAppJson(appStreamFilePath, appid);
            }
            ai = sAppInfoCache;
        }
        return ai;
    }

    /**
     * 根据页面或资源文件本地路径，检查并标记在AppInfo对象中的记录状态
     *
     * @param filepath 页面或资源文件本地路径
     * @return true:已记录 false:不是流式应用或未下载
     */
    public static boolean checkFilepathValidity(final String filepath) {
        boolean isValid = false;
        // The appid is derived from the path itself; the check then succeeds only if that app's
        // parsed resources list exactly the same path.
        String appid = AppidUtils.getAppidByFilepath(filepath);
        AppInfo ai = AppStreamUtils.getAppInfo(appid);
        //如果有流应用下载数据，再进一步比对
        if (ai != null) {
            List<ResourceInfo> resources = ai.getResourceInfos();
            // 路径可能带有file://前缀，去掉后再比对
            String absoluteFilepath = filepath;
            if (absoluteFilepath.startsWith("file://")) {
                absoluteFilepath = absoluteFilepath.substring("file://".length());
            }
            // Each resource from getResourceInfos is compared; the first exact match ends the
            // loop, and no match leaves the result false.
            for (ResourceInfo info : resources) {
                if (absoluteFilepath.equals(info.getFilePath())) {
                    isValid = true;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * 获取应用下载状态
     */
    public static int checkAppStatus(String appid) {
        int status = CONTRACT_STATUS_FAIL;
        String path = AppidUtils.getAppFilePathByAppid(appid);
        // The _complete marker overrides everything, so an app downloaded in full reports success
        // even without a parsed json.
        if (StorageUtils.checkDirResourceComplete(path, appid)) {
            return CONTRACT_STATUS_SUCCESS;
        } else {
            AppInfo ai = AppStreamUtils.getAppInfo(appid);
            // No json record yields CONTRACT_STATUS_FAIL here, not CONTRACT_STATUS_NOT_FOUND, so
            // this value alone does not separate a never-downloaded app from a failed one.
            if (ai == null) {
                status = CONTRACT_STATUS_FAIL;
            } else {
                int st = ai.getStatus();
                // AppInfo status 0 and 1 map to the same numbers; 2 and any other value map to
                // CONTRACT_STATUS_FAIL.
                switch (st) {
                    case 0:
                        status = CONTRACT_STATUS_UNFINISHED;
                        break;
                    case 1:
                        status = CONTRACT_STATUS_SUCCESS;
                        break;
                    case 2:
                    default:
                        status = CONTRACT_STATUS_FAIL;
                        break;
                }
            }
        }

        return status;
    }

    /**
     * 全量下载完成后，创建complete的文件。
     */
    public static void createCompletedFile(String appid) {
        // Writes the marker that checkAppStatus, hasCompletedFile and the page checks treat as
        // proof that the whole app is present, so it belongs after a full download.
        StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appid));
    }

    /**
     * appid对应的路径下, 是否有_complete文件
     */
    public static boolean hasCompletedFile(String appid) {
        return StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid);
    }

    /**
     * 根据页面或资源文件本地路径返回相应的下载状态
     *
     * @param filePath 页面或资源文件本地路径
     * @return 下载状态 CONTRACT_STATUS_SUCCESS (下载完成) CONTRACT_STATUS_UNFINISHED (下载进行中)
     * CONTRACT_STATUS_FAIL (下载失败)
     */
    public static int checkPageOrResourceStatus(String filePath, String appid) {
        // 路径可能带有file://前缀，去掉
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        // 优先判断，文件是否存在，不存在直接返回错误；
        File file = new File(filePath);
        // Existence is tested before the _complete marker, so a file deleted from a completed app
        // still reports CONTRACT_STATUS_PAGE_FAILED, which has the same value 2 as
        // CONTRACT_STATUS_FAIL.
        if (!file.exists()) {
            LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : not exist " + filePath);
            return CONTRACT_STATUS_PAGE_FAILED;
        }


        // 根据_complete文件判断应用是否已全部下载完成
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
            return CONTRACT_STATUS_SUCCESS;
        } else {
            // 不是页面时，按资源检查状态
            int status = AppStreamUtils.checkPageStatus(filePath, appid);
            // Paths not listed as pages fall back to checkResourceStatus; the file was just found
            // to exist, so that fallback returns CONTRACT_STATUS_SUCCESS.
            if (status == CONTRACT_STATUS_NOT_FOUND) {
                LogUtils.debugStreamMsg("AppStreamUtils#checkPageOrResourceStatus : Not a page. Check resource status.");
                status = AppStreamUtils.checkResourceStatus(filePath);
            }
            return status;
        }
    }

    /**
     * 根据页面本地路径返回相应的下载状态
     *
     * @param pageFilePath 页面本地路径
     * @return 下载状态 CONTRACT_STATUS_SUCCESS (下载完成) CONTRACT_STATUS_UNFINISHED (下载进行中)
     * CONTRACT_STATUS_FAIL (下载失败) CONTRACT_STATUS_NOT_FOUND (不是页面)
     */
    public static int checkPageStatus(final String pageFilePath, String appid) {
        // 根据_complete文件判断应用是否已全部下载完成
        if (StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(appid), appid)) {
            return CONTRACT_STATUS_SUCCESS;
        } else {
            AppInfo ai = AppStreamUtils.getAppInfo(appid);
            // Without a parsed json no page can be matched, so this returns CONTRACT_STATUS_FAIL
            // rather than CONTRACT_STATUS_NOT_FOUND, and checkPageOrResourceStatus then skips its
            // resource fallback.
            if (ai == null) {
                return CONTRACT_STATUS_FAIL;
            }
            String actualFilePath = pageFilePath;
            // 路径可能带有file://前缀，去掉
            if (actualFilePath.startsWith("file://")) {
                actualFilePath = actualFilePath.substring("file://".length());
            }
            List<PageInfo> pages = ai.getPageInfos();
            // Pages are matched by exact path string and the first match decides: status 0 gives
            // unfinished, 1 success, and anything else CONTRACT_STATUS_PAGE_FAILED.
            for (PageInfo pi : pages) {
                if (pi.getFilePath().equals(actualFilePath)) {
                    int st = pi.getStatus();
                    switch (st) {
                        case 0:
                            return CONTRACT_STATUS_UNFINISHED;
                        case 1:
                            return CONTRACT_STATUS_SUCCESS;
                        case 2:
                        default:
                            return CONTRACT_STATUS_PAGE_FAILED;
                    }
                }
            }
        }

        // Reached when no page path matches, telling the caller that the path is not a page.
        return CONTRACT_STATUS_NOT_FOUND;
    }

    /**
     * 根据资源文件本地路径返回相应的下载状态
     *
     * @param resourceFilePath 资源文件本地路径
     * @return 下载状态
     * CONTRACT_STATUS_SUCCESS (下载完成)
     * CONTRACT_STATUS_FAIL (下载失败)
     */
    public static int checkResourceStatus(String resourceFilePath) {
        // 路径可能带有file://前缀，去掉
        if (resourceFilePath.startsWith("file://")) {
            resourceFilePath = resourceFilePath.substring("file://".length());
        }

        File file = new File(resourceFilePath);
        // Existence alone decides, regardless of the file's size or content.
        return (file.exists()) ? CONTRACT_STATUS_SUCCESS : CONTRACT_STATUS_FAIL;
    }

    /**
     * 解析AppStream Json文件，转换成AppInfo对象
     *
     * @param appStreamFilePath appstream.json 的存储路径
     * @param appid
     * @return AppInfo对象
     */
    public static AppInfo parseAppJson(final String appStreamFilePath, String appid) {
        String jsonStr = "";
        try {
            // The bytes are decoded with the platform default charset. If readAll returns null the
            // text stays empty, the JSONObject constructor rejects it, and the method ends through
            // the JSONException branch with null.
            byte[] bytes = DHFile.readAll(appStreamFilePath);
            if (bytes != null) {
                jsonStr = new String(bytes);
            } else {
                LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : FileNotFoundException.");
            }

        } catch (Exception e) {
            // A read failure ends parsing with null, the same result callers get for a missing or
            // malformed file.
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : IOException.");
            e.printStackTrace();
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
            return null;
        }
        // 解析json：包含 rooturl、index、pages、idle 四部分
        AppInfo ai = null;
        try {
            // getString makes rooturl mandatory: without it a JSONException ends parsing with
            // null, while index, pages and idle are each optional.
            JSONObject jObject = new JSONObject(jsonStr);
            // rooturl
            String rooturl = jObject.getString("rooturl");
            ai = new AppInfo(rooturl, appid);
            ai.setAppid(appid);
            // index
            JSONObject jPageRoot = jObject.optJSONObject("index");
            if (jPageRoot != null) {
                PageInfo pi = parsePageJson(jPageRoot, rooturl, appid);
                // An index with an empty href rejects the whole file, unlike an empty href under
                // pages, which only skips that page; an index href outside the app directory also
                // rejects it, through the exception thrown by parsePageJson.
                if (pi == null) {
                    // Without a main page the app cannot open, so the whole file is dropped
                    throw new JSONException("index without href");
                }
                ai.setMainPageInfo(pi);
                pi.setAppInfo(ai);
                pi.setPriority(PRIORITY_MIN);
                pi.setMainPage(true);
                // isNull is true for both absent keys and JSON null, so only present zip URLs are
                // stored, and each is kept as given, without rooturl.
                if (!jPageRoot.isNull("zip")) {
                    pi.setZipUrl(jPageRoot.optString("zip"));
                }
                if (!jPageRoot.isNull("zip_pages")) {
                    pi.setmZipPageUrl(jPageRoot.optString("zip_pages"));
                }

                if (!jPageRoot.isNull("zip_idle")) {
                    pi.setmZipIdleUrl(jPageRoot.optString("zip_idle"));
                }

            }
            // pages
            JSONObject jPagesRoot = jObject.optJSONObject("pages");
            if (jPagesRoot != null) {
                // Each key under pages becomes the page title; each value must be an object,
                // otherwise getJSONObject throws and the whole app is rejected.
                Iterator<String> iterator = jPagesRoot.keys();
                while (iterator.hasNext()) {
                    String title = iterator.next();
                    JSONObject jPage = jPagesRoot.getJSONObject(title);
                    PageInfo pi = parsePageJson(jPage, rooturl, appid);
                    if (pi == null) {
                        // A page without href is skipped, as resources with an empty url are
                        continue;
                    }
                    pi.setTitle(title);
                    pi.setAppInfo(ai);
                    pi.setPriority(PRIORITY_NORMAL);
                    ai.addPageInfo(pi);
                }
            }
            // idle
            JSONObject jIdleRoot = jObject.optJSONObject("idle");
            if (jIdleRoot != null) {
                // Idle resources are grouped under a synthetic page whose URL is rooturl plus idle
                // and whose file path is the literal idle, so they are held and prioritised like a
                // page.
                PageInfo idleResourcePageInfo = new PageInfo(rooturl + "idle",
                        "idle", appid);
                JSONArray jIdleResourcesArray = jIdleRoot.optJSONArray("resources");
                if (jIdleResourcesArray != null) {
                    for (int i = 0; i < jIdleResourcesArray.length(); i++) {
                        String url = jIdleResourcesArray.optString(i);
                        // Empty entries and paths that resolve outside the app directory are
                        // dropped silently here, whereas a bad page href rejects the whole file.
                        if (!url.equals("") && isInsideAppDir(url, appid)) {
                            String file_path = url; //本地存为相对路径
                            // The file path keeps the raw relative entry while the URL gets
                            // rooturl plus the escaped entry; for rooturl R and entry a b.png the
                            // URL is R followed by a%20b.png and the path stays a b.png.
                            url = rooturl + encodeSomeChar(url);
                            ResourceInfo ref = new ResourceInfo(url, file_path, appid);
                            String lp = ref.getFilePath();
                            // Resources already on disk start with status 1; the others keep the
                            // status ResourceInfo starts with.
                            if (StorageUtils.checkFileExist(lp)) {
                                ref.setStatus(1);
                            }
                            idleResourcePageInfo.addResourceInfo(ref);
                            ref.setPageInfo(idleResourcePageInfo);
                        }
                    }
                }
                idleResourcePageInfo.setTitle("idle");
                idleResourcePageInfo.setAppInfo(ai);
                idleResourcePageInfo.setPriority(PRIORITY_MAX);
                ai.addPageInfo(idleResourcePageInfo);
            }
            // Called after every page is attached, so the refreshed status takes the complete page
            // list into account.
            ai.refreshStatus(true);
        } catch (JSONException e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson : JSONException.");
            TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 1));
            // Any JSON error, including those thrown on purpose for a bad index or href, discards
            // the partly built AppInfo.
            ai = null;
        }
        return ai;
    }

    /**
     * 对路径中的部分特殊字符进行编码
     * <p>
     * #：%23
     * %：%25
     * （空格）：%20
     * ?：%3f
     * = :%3d
     * & :%26
     * + :%2b
     *
     * @param urlPage
     * @return
     */
    static String encodeSomeChar(String urlPage) {
        // % must be replaced first; done later, it would escape the % signs the other replacements
        // produce, turning a space into %2520 instead of %20. Example: a b#1.html becomes
        // a%20b%231.html. Characters not listed pass through unchanged.
        return urlPage.replace("%", "%25")
                .replace(" ", "%20")
                .replace("#", "%23")
                .replace("+", "%2b")
                .replace("?", "%3f")
                .replace("&", "%26")
                .replace("=", "%3d");

    }

    /**
     * 解析PageInfo单项
     *
     * @param jPage   json对应资源单项
     * @param rooturl 资源跟路径
     * @return PageInfo对象，href为空时返回null
     * @throws JSONException
     */
    private static PageInfo parsePageJson(JSONObject jPage, String rooturl, String appid) throws JSONException {
        String urlPage = jPage.optString("href");
        PageInfo pi = null;
        // A missing or empty href returns null, which parseAppJson treats as fatal for the index
        // and as a skip for a page.
        if (!urlPage.equals("")) {
            // An href that escapes the app directory is an error for the whole file, while
            // resource entries that escape are only skipped.
            if (!isInsideAppDir(urlPage, appid)) {
                throw new JSONException("invalid href: " + urlPage);
            }
            String file_path = urlPage; //本地存为相对路径
            urlPage = rooturl + encodeSomeChar(urlPage);
            pi = new PageInfo(urlPage, file_path, appid);
            // 创建这个页面的href资源ResourceInfo;
            ResourceInfo hrefResourceInfo = new ResourceInfo(urlPage, file_path, appid);
            String hrefFilePath = hrefResourceInfo.getFilePath();
            // Only this href resource is checked against the disk; the entries from resources
            // below are added without that check.
            if (StorageUtils.checkFileExist(hrefFilePath)) {
                hrefResourceInfo.setStatus(1);
            }
            pi.addResourceInfo(hrefResourceInfo);
            hrefResourceInfo.setPageInfo(pi);
            // 创建这个页面的resources资源列表
            JSONArray jResourcesArray = jPage.optJSONArray("resources");
            if (jResourcesArray != null) {
                for (int i = 0; i < jResourcesArray.length(); i++) {
                    String url = jResourcesArray.optString(i);
                    if (!url.equals("") && isInsideAppDir(url, appid)) {
                        String resource_file_path = url; //本地存为相对路径
                        url = rooturl + encodeSomeChar(url);

                        ResourceInfo ref = new ResourceInfo(url, resource_file_path, appid);
                        pi.addResourceInfo(ref);
                        ref.setPageInfo(pi);
                    }
                }
            }
            // refer entries are stored as given, with no rooturl prefix, escaping or directory
            // check; only empty strings are skipped.
            JSONArray jReferArray = jPage.optJSONArray("refer");
            if (jReferArray != null) {
                for (int i = 0; i < jReferArray.length(); i++) {
                    String url = jReferArray.optString(i);
                    if (!url.equals("")) {
                        pi.addReferPage(url);
                    }
                }
            }

            // PageInfo优先级
            int priority = jPage.optInt("priority", 1);
            // priority defaults to 1 when absent or not a number and is stored as the refer
            // priority, separate from the priority parseAppJson sets afterwards.
            pi.setReferPriority(priority);
        }
        return pi;
    }

    /**
     * 判断相对路径是否位于应用目录之内
     */
    private static boolean isInsideAppDir(String relativePath, String appid) {
        try {
            // Both paths are canonicalized, so .. segments and symbolic links are resolved before
            // comparing; an entry of ../other/a.html ends outside and returns false.
            File base = new File(AppidUtils.getAppFilePathByAppid(appid)).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            // Appending the separator stops a sibling directory such as app1x from passing for
            // base app1, and also rejects the base directory itself, so an entry of . is outside.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // If canonicalization fails the entry is treated as outside the directory.
            return false;
        }
    }


    /**
     * 获取模板版本号
     *
     * @param inputStream
     * @return TemplateVersion
     */
    public static String getTemplateVersion(InputStream inputStream) {
        String templateVersion = null;
        try {
            // The stream is wrapped with the default charset name and read to the end; this method
            // does not close it, so callers do, as getBaseTemplate does.
            UnicodeInputStream is = new UnicodeInputStream(inputStream, Charset.defaultCharset().name());

            byte[] b = IOUtil.getBytes(is);
            String strTV = new String(b);
            JSONObject josnTV = new JSONObject(strTV);
            // optString gives an empty string when version is missing; a read or parse failure
            // instead leaves null.
            templateVersion = josnTV.optString("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateVersion;
    }

    private static void copyTemplate2FS() {
        try {
            // The live template directory is moved aside before copying, so the packaged template
            // is written to a fresh directory instead of merging with old files.
            int delResult = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
            DHFile.copyDir("data/wap2app", BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
            // The moved-aside copy is deleted on the thread pool only when rename returned 1;
            // otherwise it stays on disk.
            if (delResult == 1) {
                ThreadPool.self().addThreadTask(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前基座老版本__template文件存储引用
     *
     * @return
     */
    public static String getBaseTemplate() {
        String templateVersion = null;
        boolean flag = false;// 模板有更新，需要重新读取版本
        try {
            // 覆盖安装后运行时，比较APK与文件系统中的模板版本
            if (BaseInfo.sCoverApkRuning) {
                // 获取json数据对象
                if (new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
                    // After a cover install, the APK's template version from
                    // BaseInfo.sBaseConfigTemplatePath is compared with the file-system copy; when
                    // compareVersion returns true the packaged template is copied over and flag
                    // forces the version to be read again.
                    InputStream is = PlatformUtil.getInputStream(BaseInfo.sBaseConfigTemplatePath);
                    String apkTV = getTemplateVersion(is);
                    IOUtil.close(is);
                    is = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
                    String fsTV = getTemplateVersion(is);
                    IOUtil.close(is);
                    // 提取版本号
                    if (BaseInfo.BaseAppInfo.compareVersion(apkTV, fsTV)) {
                        flag = true;
                        copyTemplate2FS();
                    }
                }
            }

            // 判断文件系统中是否存在模板压缩包文件
            File zipFile = new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
            // A template archive takes precedence: the live directory is moved aside and the
            // archive unpacked in its place. The archive and moved copy are deleted in the
            // background only if rename returned 1, so otherwise the archive remains and is
            // unpacked again on the next call.
            if (DHFile.isExist(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP)) {
                flag = true;
                int delResult = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
                io.dcloud.common.util.ZipUtils.upZipFile(zipFile, BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP);
                if (delResult == 1) {
                    ThreadPool.self().addThreadTask(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_TEMP);
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP_ZIP);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (!new File(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json").exists()) {
                // With no archive and no __template.json, the packaged template is copied in, so a
                // missing template directory is refilled from the package.
                flag = true;
                copyTemplate2FS();
            }

            // The cached BaseInfo.sWap2AppTemplateVersion is reused only when nothing changed
            // above; after a copy or unzip, or when the cache is empty, the version is read from
            // __template.json and cached. An exception before that read leaves the result null.
            if (!flag && !TextUtils.isEmpty(BaseInfo.sWap2AppTemplateVersion)) {
                templateVersion = BaseInfo.sWap2AppTemplateVersion;
            } else {
                // 获取json数据对象
                InputStream is = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + F_WAP2APP + "__template.json");
                templateVersion = getTemplateVersion(is);
                BaseInfo.sWap2AppTemplateVersion = templateVersion;
                IOUtil.close(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateVersion;
    }

    public static String getWap2AppIndexUrl(String appid, String launchAppid, Context context, String base) {
        StringBuilder builder = new StringBuilder();
        // Builds root, then w2a/index/v2?, the base query, and &tv= with the template version.
        // getBaseTemplate runs on the calling thread and may copy or unzip the template first; a
        // null version is appended as the text null.
        builder.append(URL_ROOT());
        builder.append("w2a/index/v2");
        builder.append("?");
        builder.append(DataInterface.getUrlBaseData(context, appid, launchAppid, base));
        // 添加模版版本号
        builder.append("&");
        builder.append("tv=");
        builder.append(getBaseTemplate());
        return builder.toString();
    }

    public static String URL_ROOT() {
        return StringConst.STREAMAPP_KEY_BASESERVICEURL();
    }

    public static String getJsonUrl(String appid, String launchAppid, Context context, String base) {
        // Delegates to DataInterface with the same service root that getWap2AppIndexUrl uses.
        return DataInterface.getJsonUrl(URL_ROOT(), appid, launchAppid, context, base);
    }

    public static String getWap2AppIndexFilePath(String appid) {
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        // Like the other file helpers below that use AppidUtils, the file sits directly in the app
        // directory, joined with a forward slash.
        return filepath + "/wap2app_index.zip";
    }

    public static String getJsonFilePath(String appid) {
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        // getAppInfo checks for the file at this path and parseAppJson reads it.
        return filepath + "/appstream.json";
    }

    //地图分享支持, 新写入的sitemap都要写到这个统一位置
    public static String getSiteMapFilePath(String appid) {
        // Sitemaps live under StorageUtils.FILE_ROOT, outside the app directory, so the directory
        // delete in removeInstalledApplication does not reach them.
        return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid + "/_sitemap.json";
    }

    //存放离线地图sites的文件目录
    public static String getSiteMapFileDirectoryPath(String appid) {
        return StorageUtils.FILE_ROOT + File.separator + "sitemap" + File.separator + appid;
    }

    //老版本存放sitemap.json文件位置
    public static String getOldSiteMapFilePath(String appid) {
        // Unlike getSiteMapFilePath, this location is inside the app directory and is removed with
        // it.
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        return filepath + "/sitemap.json";
    }

    /*
     * 获取index.zip文件存储地址
     */
    public static String getIndexZipFilePath(String appid) {
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        return filepath + "/index.zip";
    }

    /*
     * 获取pages.zip文件存储地址
     */
    public static String getPagesZipFilePath(String appid) {
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        return filepath + "/pages.zip";
    }

    /*
     * 获取idle.zip文件存储地址
     */
    public static String getIdleZipFilePath(String appid) {
        String filepath = AppidUtils.getAppFilePathByAppid(appid);
        return filepath + "/idle.zip";
    }

    /**
     * 删除流应用
     *
     * @param mainActivity
     * @param appid
     * @param isTestCheck   true : checkAvailable时删除
     */

    public static void deleteAppStream(StreamAppMainActivity mainActivity, Activity activity, StreamAppManager streamAppManager,
                                       String appid, String appName, boolean isTestCheck) {
        // 删除正在运行的下载任务
        if (mainActivity != null) {
            // When a main activity is given, the app's download tasks are removed before its files
            // are deleted.
            mainActivity.removeDownloadAppTaskByID(appid);
        }
        // 移除文件缓存
        String path = AppidUtils.getAppFilePathByAppid(appid);
        // Deletion runs on a background thread, so the app's files may still exist when this
        // method returns.
        removeInstalledApplication(path);

        // 移除splash缓存
        StorageUtils.removeAppSplash(appid);

        // 移除ICON文件缓存
        StorageUtils.removeIconFile(activity, appid);

        // 移除应用启动缓存
        if (StreamAppManager.getInstance() != null) {
            StreamAppManager.getInstance().deleteInstalledAppID(appid);
        }

        // 移除桌面快捷图标
        String short_cut_class_name = activity.getClass().getName();
        // The shortcut is identified by the class name of the activity that owns it; a fixed
        // list-activity class name is used when this BaseInfo check on the activity returns true.
        if (BaseInfo.isForQihooHelper(activity)) {//qihoo
            short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
        }
        ShortCutUtil.removeShortcutFromDeskTop(activity, appid, appName, short_cut_class_name, null);//流应用

        // The reminder is skipped during availability checks; otherwise the same toast asks the
        // user to remove the desktop shortcut by hand, either when shortcuts can be created and
        // the launcher does not delete them, or when shortcuts cannot be created and are not
        // disabled.
        if (!isTestCheck) {//非体验可用性检测
            if (ShortcutCreateUtil.canCreateShortcut(activity) && !ShortcutCreateUtil.isDeleteLaucher(activity)) {// 支持创建快捷方式，才弹出提示
                Toast.makeText(activity.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
            } else if (!ShortcutCreateUtil.isDisableShort(activity) && (!ShortcutCreateUtil.canCreateShortcut(activity))) {// 不支持创建快捷方式的提示
                Toast.makeText(activity.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
            }
        }
        // 移除应用相关的存储数据
        deleteAppBundleData(activity, appid);

        // 发送消息
        Intent intent = new Intent("remove-app_action");
        // Receivers of remove-app_action get the removed app's id in the appid extra.
        intent.putExtra("appid", appid);
        activity.sendBroadcast(intent);

        // 清理应用记录
        AppidUtils.clearData(appid);
        BaseInfo.sAppIsTests.remove(appid);
    }


    /**
     * Removes per-app preference keys, the stored installed status and every permission saved for
     * the appid; keys are the appid plus a suffix, so appid abc clears
     * abc_smart_update_need_update and abcLAUNCHTYPE in the pdr store.
     */
    public static void deleteAppBundleData(Context context, String appid) {
        // 是否强制更新
        PlatformUtil.removeBundleData("pdr", appid + "_smart_update_need_update");

        // 更新流应用安装状态
        TestUtil.PointTime.deleteStreamAppStatus(context, appid, "installed");
        SP.removeBundleData("pdr", appid + "LAUNCHTYPE");

        // 删除该应用下所有权限信息
        PermissionUtil.clearPermission(context, appid);
    }

    /**
     * Context-only variant: it deletes files, splash, cached icon and shortcut and broadcasts the
     * removal, but does not remove download tasks, bundle data or the StreamAppManager record, and
     * it has no flag to suppress the reminder toast.
     */
    public static void deleteAppStream(Context context, String appid, String appName) {
        // 异步删除流应用资源文件
        String sAppPath = AppidUtils.getAppFilePathByAppid(appid);
        if (!TextUtils.isEmpty(sAppPath)) {

            // Same rename-then-delete on a new thread as removeInstalledApplication.
            new Thread() {
                public void run() {
                    try {
                        File f = new File(sAppPath);
                        if (f.exists()) {
                            File f2 = new File(sAppPath + "delete");
                            f.renameTo(f2);
                            DHFile.delete(f2.getPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        // 移除splash文件缓存
        StorageUtils.removeAppSplash(appid);
        // 删除应用icon
        String uri = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
        // The icon is looked up by the icon URL built for the current screen width, removed from
        // the memory cache and deleted from the disk cache; the loader is initialized first so
        // getInstance can be used.
        ImageLoaderUtil.initImageLoader(context);
        File file = ImageLoader.getInstance().getDiscCache().get(uri);
        ImageLoader.getInstance().getMemoryCache().remove(uri);
        if (file.exists()) {
            file.delete();
        }
        //移除桌面快捷图标
        String short_cut_class_name = "io.dcloud.appstream.StreamAppMainActivity";
        // The shortcut is always matched against the main activity class name here, not the
        // caller's class.
        ShortCutUtil.removeShortcutFromDeskTop(context, appid, appName, short_cut_class_name, null);//流应用
        if (ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)) {// 支持创建快捷方式，才弹出提示
            Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
        } else if (!ShortcutCreateUtil.isDisableShort(context) && (!ShortcutCreateUtil.canCreateShortcut(context))) {// 不支持创建快捷方式的提示
            Toast.makeText(context.getApplicationContext(), "请手动删除桌面“" + appName + "”快捷方式", Toast.LENGTH_SHORT).show();
        }
        // 发送应用删除广播
        Intent intent = new Intent("remove-app_action");
        intent.putExtra("appid", appid);
        context.sendBroadcast(intent);
        // 清理应用记录
        AppidUtils.clearData(appid);
        BaseInfo.sAppIsTests.remove(appid);
    }

    public static boolean removeInstalledApplication(final String sAppPath) {
        // An empty or null path skips deletion, yet the method still returns true, so the result
        // does not report whether anything was deleted.
        if (!TextUtils.isEmpty(sAppPath)) {
            new Thread() {
                public void run() {
                    try {
                        File f = new File(sAppPath);
                        if (f.exists()) {
                            // Renaming to the path plus delete moves the tree aside so the
                            // original path is free while the recursive delete runs; for /a/app1
                            // the tree is deleted as /a/app1delete.
                            File f2 = new File(sAppPath + "delete");
                            f.renameTo(f2);
                            DHFile.delete(f2.getPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        return true;
    }
}
