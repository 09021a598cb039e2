/*
 * Exercises AppStreamUtils: parsing appstream.json into AppInfo and PageInfo, status checks for
 * apps, pages and files, the wap2app base template, the wap2app index URL, and deleting an
 * installed app. json() writes the manifest for app "x" with rooturl ROOT, so every expected URL
 * is ROOT plus a relative path and every file path lies under appFile("x", …). The status tests
 * depend on order: a check before json() sees no manifest, and after it, written files and the
 * _complete marker change the result.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.StreamTestBase;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppInfo;
import io.dcloud.streamdownload.PageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 6: the status queries and helpers of AppStreamUtils. */
public class AppStreamUtilsTest extends StreamTestBase {
	/**
	 * Appears here only as the prefix of parsed URLs.
	 */
	private static final String ROOT = "http://h/apps/x/";

	private File file(String rel) {
		return appFile("x", rel);
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Writes apps/x/appstream.json (single quotes for double) and parses it. */
	private AppInfo json(String body) throws Exception {
		// The rooturl entry is prepended to each body; because every apostrophe becomes a double
		// quote, bodies cannot contain a literal apostrophe.
		String path = write(file("appstream.json"), ("{'rooturl':'" + ROOT + "'," + body + "}").replace('\'', '"')).getPath();
		return AppStreamUtils.parseAppJson(path, "x");
	}

	/**
	 * A main page with resource c.css and page p with resource q.css, used by the status tests.
	 */
	private static final String APP = "'index':{'href':'www/i.html','resources':['www/c.css']},'pages':{'p':{'href':'www/p.html','resources':['www/q.css']}}";

	private String path(String rel) {
		return file(rel).getPath();
	}

	@Test
	public void parseAppJsonReadsIndexPagesAndIdle() throws Exception {
		// Per the assertions, the main page gets priority 1 with c.css at index 1 of its
		// resources, page p gets priority 100 with referPriority 4, and idle becomes a second page
		// at ROOT + "idle" with priority 200.
		AppInfo ai = json("'index':{'href':'www/i.html','resources':['www/c.css'],'zip':'z1','zip_pages':'z2','zip_idle':'z3'},"
				+ "'pages':{'p':{'href':'www/p.html','priority':4}},'idle':{'resources':['www/d.txt']}");
		PageInfo main = ai.getMainPageInfo();
		assertEquals(ROOT + "www/i.html", main.getUrl());
		assertTrue(main.isMainPage());
		assertEquals(1, main.getPriority());
		assertEquals(path("www/c.css"), main.getResourceInfos().get(1).getFilePath());
		assertEquals("z1z2z3", main.getZipUrl() + main.getmZipPageUrl() + main.getmZipIdleUrl());
		List<PageInfo> pages = ai.getPageInfos();
		assertEquals(2, pages.size());
		assertEquals(100, pages.get(0).getPriority());
		assertEquals(4, pages.get(0).getReferPriority());
		assertEquals(ROOT + "idle", pages.get(1).getUrl());
		assertEquals(200, pages.get(1).getPriority());
		assertEquals(ROOT + "www/d.txt", pages.get(1).getResourceInfos().get(0).getUrl());
	}

	@Test
	public void hrefOutsideTheAppDropsTheWholeFile() throws Exception {
		// One href leaving the app folder through ../ makes parseAppJson return null for the whole
		// manifest.
		assertNull(json("'index':{'href':'www/i.html'},'pages':{'p':{'href':'../y/p.html'}}"));
	}

	@Test
	public void pageWithoutHrefIsSkippedAndIndexWithoutHrefDropsTheFile() throws Exception {
		// Page p has no href and is skipped, so only r remains; an empty index href makes the
		// whole result null.
		List<PageInfo> pages = json("'index':{'href':'www/i.html'},'pages':{'p':{'resources':['www/q.css']},'r':{'href':'www/r.html'}}").getPageInfos();
		assertEquals(1, pages.size());
		assertEquals(ROOT + "www/r.html", pages.get(0).getUrl());
		assertNull(json("'index':{'href':''},'pages':{'r':{'href':'www/r.html'}}"));
	}

	@Test
	public void resourceOutsideTheAppIsSkipped() throws Exception {
		// Resources that escape the folder are skipped one by one: the main page keeps 2 entries
		// with b.js at index 1, and idle loses its only resource.
		AppInfo ai = json("'index':{'href':'www/i.html','resources':['../y/a.js','www/b.js']},'idle':{'resources':['../../e.txt']}");
		assertEquals(2, ai.getMainPageInfo().getResourceInfos().size());
		assertEquals(ROOT + "www/b.js", ai.getMainPageInfo().getResourceInfos().get(1).getUrl());
		assertTrue(ai.getPageInfos().get(0).getResourceInfos().isEmpty());
	}

	@Test
	public void specialCharactersAreEncodedInUrlsOnly() throws Exception {
		PageInfo main = json("'index':{'href':'www/a b#c%d+e?f&g=h.html'}").getMainPageInfo();
		// The URL percent-encodes space, #, %, +, ?, & and = with lowercase hex, for example '+'
		// as %2b, while the file path keeps the raw name.
		assertEquals(ROOT + "www/a%20b%23c%25d%2be%3ff%26g%3dh.html", main.getUrl());
		assertEquals(path("www/a b#c%d+e?f&g=h.html"), main.getFilePath());
	}

	@Test
	public void checkAppStatusFollowsMarkerThenRecord() throws Exception {
		// 2 without a manifest, also for the unknown app y; 0 with a manifest; 1 once the
		// _complete marker exists.
		assertEquals(2, AppStreamUtils.checkAppStatus("x"));
		json(APP);
		assertEquals(0, AppStreamUtils.checkAppStatus("x"));
		assertEquals(2, AppStreamUtils.checkAppStatus("y"));
		file("_complete").createNewFile();
		assertEquals(1, AppStreamUtils.checkAppStatus("x"));
	}

	@Test
	public void completedFileIsCreatedAndFound() throws Exception {
		assertFalse(AppStreamUtils.hasCompletedFile("x"));
		AppStreamUtils.createCompletedFile("x");
		assertTrue(file("_complete").exists());
		assertTrue(AppStreamUtils.hasCompletedFile("x"));
	}

	@Test
	public void checkPageStatusFollowsThePageOrReportsNotAPage() throws Exception {
		assertEquals(2, AppStreamUtils.checkPageStatus(path("www/p.html"), "x"));
		json(APP);
		write(file("www/p.html"), "p");
		assertEquals(0, AppStreamUtils.checkPageStatus("file://" + path("www/p.html"), "x"));
		write(file("www/q.css"), "q");
		assertEquals(1, AppStreamUtils.checkPageStatus(path("www/p.html"), "x"));
		assertEquals(3, AppStreamUtils.checkPageStatus(path("www/q.css"), "x"));
	}

	@Test
	public void checkPageOrResourceStatusNeedsTheFileThenAsksPageOrResource() throws Exception {
		json(APP);
		// 2 while the file itself is missing; 1 for an existing file the manifest does not list;
		// the _complete marker turns p.html into 1 although q.css was never written.
		assertEquals(2, AppStreamUtils.checkPageOrResourceStatus(path("www/p.html"), "x"));
		write(file("www/p.html"), "p");
		assertEquals(0, AppStreamUtils.checkPageOrResourceStatus("file://" + path("www/p.html"), "x"));
		write(file("www/other.js"), "o");
		assertEquals(1, AppStreamUtils.checkPageOrResourceStatus(path("www/other.js"), "x"));
		file("_complete").createNewFile();
		assertEquals(1, AppStreamUtils.checkPageOrResourceStatus(path("www/p.html"), "x"));
	}

	@Test
	public void checkFilepathValidityMatchesOnlyListedFiles() throws Exception {
		json(APP);
		assertTrue(AppStreamUtils.checkFilepathValidity("file://" + path("www/c.css")));
		assertFalse(AppStreamUtils.checkFilepathValidity(path("www/other.js")));
		assertFalse(AppStreamUtils.checkFilepathValidity("/elsewhere/a.js"));
	}

	@Test
	public void baseTemplateIsCopiedFromAssetsWhenMissing() {
		// With no template present, the first call copies it from assets and reports version
		// 1.0.0.
		assertEquals("1.0.0", AppStreamUtils.getBaseTemplate());
		assertTrue(new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json").exists());
	}

	@Test
	public void downloadedTemplateZipIsUnpackedAndItsVersionRead() throws Exception {
		// The first call makes sure the template exists; a zip dropped next to it is then unpacked
		// by the next call, which reads 2.0.0, and the zip disappears later, hence the polling.
		assertEquals("1.0.0", AppStreamUtils.getBaseTemplate());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			z.putNextEntry(new ZipEntry("__template.json"));
			z.write("{\"version\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8));
		}
		File zip = new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template.zip");
		Files.write(zip.toPath(), bos.toByteArray());
		assertEquals("2.0.0", AppStreamUtils.getBaseTemplate());
		assertTrue(runUntil(() -> !zip.exists()));
	}

	@Test
	public void wap2AppIndexUrlAsksTheServiceWithTheTemplateVersion() {
		// The URL starts with the service base plus w2a/index/v2?appid=… and ends with the
		// template version as tv.
		String url = AppStreamUtils.getWap2AppIndexUrl("__W2A__a", "", app, "");
		assertTrue(url, url.startsWith(server.getBaseUrl() + "w2a/index/v2?appid=__W2A__a&"));
		assertTrue(url, url.endsWith("&tv=1.0.0"));
	}

	/** Files, splash, cached icon, test flag and a shortcut of app x. */
	private File[] installed(Context cx) throws Exception {
		// The image loader must be initialized before its disc cache is used; the icon key depends
		// on the app id and the screen width of cx.
		ImageLoaderUtil.initImageLoader(app);
		String icon = DataInterface.getIconImageUrl("x", cx.getResources().getDisplayMetrics().widthPixels + "");
		File[] files = {write(file("www/i.html"), "i"), write(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/x.png"), "s"),
				write(ImageLoader.getInstance().getDiscCache().get(icon), "png"), BaseInfo.getAppTestFile("x")};
		// Creates the test file and marks the app as under test in sAppIsTests, so deletion can be
		// checked to clear both.
		BaseInfo.createAppTestFile("x");
		BaseInfo.sAppIsTests.put("x", "__am=t");
		app.getSystemService(ShortcutManager.class).addDynamicShortcuts(Collections.singletonList(
				new ShortcutInfo.Builder(app, "x").setShortLabel("X").setIntent(new Intent(Intent.ACTION_VIEW)).build()));
		return files;
	}

	private void assertRemoved(File[] files) throws Exception {
		// Deletion is polled because the app folder may disappear after deleteAppStream returns.
		assertTrue(runUntil(() -> !file("").exists()));
		for (File f : files) assertFalse(f.getPath(), f.exists());
		assertFalse(BaseInfo.sAppIsTests.containsKey("x"));
		assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
		// The last broadcast must be remove-app_action carrying the app id.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("remove-app_action", last.getAction());
		assertEquals("x", last.getStringExtra("appid"));
	}

	@Test
	public void deleteAppStreamFromContextRemovesTheApp() throws Exception {
		File[] files = installed(app);
		AppStreamUtils.deleteAppStream(app, "x", "X");
		assertRemoved(files);
	}

	@Test
	public void deleteAppStreamFromActivityAlsoDropsRecordAndBundleData() throws Exception {
		// The activity is only built, not driven through its lifecycle.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File[] files = installed(activity);
		StreamAppManager mgr = new StreamAppManager(activity, BaseInfo.sBaseFsAppsPath, true);
		mgr.saveAppInfo("x");
		PlatformUtil.setBundleData("pdr", "xLAUNCHTYPE", "silent");
		PlatformUtil.setBundleData("pdr", "x_smart_update_need_update", "1");
		app.getSharedPreferences("x_permission", 0).edit().putString("CAMERA", "1").commit();
		app.getSharedPreferences("stream_point_x", 0).edit().putBoolean("status_installed", true).commit();
		// This overload also takes the manager and true; afterwards the saved app record, the
		// bundle keys prefixed with the app id, the permission preferences and the installed point
		// status must all be gone.
		AppStreamUtils.deleteAppStream(null, activity, mgr, "x", "X", true);
		assertRemoved(files);
		assertNull(mgr.getAppAllByAppid("x"));
		assertNull(PlatformUtil.getBundleData("pdr", "xLAUNCHTYPE"));
		assertNull(PlatformUtil.getBundleData("pdr", "x_smart_update_need_update"));
		assertTrue(app.getSharedPreferences("x_permission", 0).getAll().isEmpty());
		assertFalse(TestUtil.PointTime.hasStreamAppStatus(app, "x", "installed"));
	}
}
