/*
 * Tests the wap2app update flow against the local test server: at launch StreamAppMainActivity
 * sends update-check requests, the answer writes a sitemap and downloads an update package and a
 * template, and a later launch unpacks the package over the installed app. setUpUpdates puts an
 * installed 1.0.0 manifest in the device app folder (appFile) and a served 1.1.0 app, sitemap and
 * template under appsDir. Downloads run off the test thread, so each test polls with runUntil.
 * State passes between steps through keys in the "pdr" bundle, read by packageReady and
 * getBundleData.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import io.dcloud.StreamTestBase;
import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.DownloadTaskListManager;
import io.dcloud.streamdownload.W2APreUpdate;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 7: the wap2app update check at start, update packages, templates and applying an update.
 */
public class W2AUpdateTest extends StreamTestBase {
	/**
	 * App id shared by the installed and the served copy; assertions match it literally inside
	 * decoded request bodies.
	 */
	private static final String W2A = "__W2A__demo";

	/**
	 * Parent folders are created first, so nested paths under a fresh folder can be written in one
	 * call; an existing file is overwritten.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Builds the smallest manifest the update check reads, for example manifest("x", "1.0.0",
	 * true) gives {"id":"x","name":"x","version":{"name":"1.0.0"}}. With competent false,
	 * plus.stream.competent false is added, and the first test expects such an app only in the
	 * __am=t list.
	 */
	private static String manifest(String id, String version, boolean competent) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":{\"name\":\"" + version + "\"}"
				+ (competent ? "" : ",\"plus\":{\"stream\":{\"competent\":false}}") + "}";
	}

	/** Installed 1.0.0 on the device, 1.1.0 with a sitemap on the service, and a newer template there. */
	private void setUpUpdates() throws Exception {
		write(appFile(W2A, "www/manifest.json"), manifest(W2A, "1.0.0", true));
		write(new File(appsDir, W2A + "/www/manifest.json"), manifest(W2A, "1.1.0", true));
		write(new File(appsDir, W2A + "/www/index.html"), "<h1>v1.1</h1>");
		write(new File(appsDir, W2A + "/sitemap.json"), "{\"version\":\"2\"}");
		write(new File(appsDir, "wap2app__template/__template.json"), "{\"version\":\"9.0.0\"}");
	}

	/**
	 * The download service is wired before the activity is built so the activity's bind reaches
	 * it; setClass replaces any component, so callers pass intents that carry only extras.
	 */
	private ActivityController<StreamAppMainActivity> launch(Intent intent) {
		wireDownloadService();
		return Robolectric.buildActivity(StreamAppMainActivity.class, intent.setClass(app, StreamAppMainActivity.class)).setup();
	}

	/**
	 * Flag the code under test sets once the update package has downloaded; the key is spelled
	 * exactly as the code stores it.
	 */
	private boolean packageReady(String appid) {
		return PlatformUtil.getOrCreateBundle("pdr").getBoolean(appid + "_smart_update_packge_success", false);
	}

	@Test
	public void updateCheckListsReleaseAndTestAppsSeparately() throws Exception {
		setUpUpdates();
		// An installed sitemap of version 1, which the release request must report as "sv":"1".
		write(appFile(W2A, "sitemap.json"), "{\"version\":\"1\"}");
		write(appFile("__W2A__beta", "www/manifest.json"), manifest("__W2A__beta", "0.5", false));
		// A manifest with no id; no assertion names this app, it only has to leave the check
		// working.
		write(appFile("noid", "www/manifest.json"), "{\"name\":\"noid\"}");
		// An app that has a sitemap but no manifest, expected in the release list as appid plus sv
		// only.
		write(appFile("__W2A__site", "sitemap.json"), "{\"version\":\"3\"}");
		launch(new Intent());
		// Waits for exactly two check requests, one per list.
		assertTrue(runUntil(() -> server.getRequests().stream().filter(r -> r.startsWith("/check/update/list/v2")).count() == 2));
		String release = null, test = null;
		for (String r : server.getRequests()) {
			// Requests arrive URL-encoded; decoding lets the JSON fragments below be matched
			// literally.
			String q = URLDecoder.decode(r, "utf-8");
			if (q.startsWith("/check/update/list/v2")) {
				if (q.endsWith("__am=r")) {
					release = q;
				} else {
					test = q;
				}
			}
		}
		assertTrue(release, release.contains("\"appid\":\"" + W2A + "\"") && release.contains("\"version\":\"1.0.0\"") && release.contains("\"sv\":\"1\""));
		// Counts occurrences by splitting: "a X b".split("X") has length 2, so one occurrence; a
		// duplicate entry would give 2.
		assertEquals(release, 1, release.split("\"appid\":\"" + W2A + "\"").length - 1);
		assertTrue(release, release.contains("{\"appid\":\"__W2A__site\",\"sv\":\"3\"}"));
		assertTrue(test, test.endsWith("__am=t") && test.contains("__W2A__beta") && !test.contains(W2A));
		// After the check, no sitemap.json is left in the installed app folder.
		assertFalse(appFile(W2A, "sitemap.json").exists());
	}

	@Test
	public void updateAnswerWritesSitemapAndDownloadsPackageAndTemplate() throws Exception {
		setUpUpdates();
		launch(new Intent());
		File template = new File(BaseInfo.sBaseWap2AppTemplatePath + AppStreamUtils.F_WAP2APP_ZIP);
		// Waits for both the package flag and the template zip, which come from separate
		// downloads.
		assertTrue(runUntil(() -> packageReady(W2A) && template.exists()));
		assertEquals("{\"version\":\"2\"}", read(new File(AppStreamUtils.getSiteMapFilePath(W2A))));
		assertTrue(PlatformUtil.getBundleData("pdr", W2A + "_smart_update_need_update").endsWith("/apps/" + W2A + "/www.zip"));
		assertEquals("9.0.0", AppStreamUtils.getBaseTemplate());
	}

	@Test
	public void nextLaunchAppliesTheDownloadedPackage() throws Exception {
		setUpUpdates();
		// Marks the installed copy complete, as the stream download does after its last file.
		appFile(W2A, "_complete").createNewFile();
		// Queues the package download directly instead of going through the check answer.
		new W2APreUpdate(app, W2A, server.getBaseUrl() + "apps/" + W2A + "/www.zip", 0).addUpdateTask();
		assertTrue(runUntil(() -> packageReady(W2A)));
		launch(new Intent().putExtra("appid", W2A));
		// The launcher forwards to an activity carrying the same appid after applying the package.
		assertEquals(W2A, shadowOf(app).getNextStartedActivity().getStringExtra("appid"));
		assertTrue(read(appFile(W2A, "www/manifest.json")).contains("1.1.0"));
		assertEquals("<h1>v1.1</h1>", read(appFile(W2A, "www/index.html")));
		// The need-update key is cleared once the package has been applied.
		assertNull(PlatformUtil.getBundleData("pdr", W2A + "_smart_update_need_update"));
	}

	@Test
	public void updateFlagWithoutPackageDownloadsTheAppAgain() throws Exception {
		installSample(true);
		File stale = appFile(SAMPLE, "www/stale.txt");
		write(stale, "old");
		// Sets the need-update key without the package-ready flag; the value is not a package
		// path.
		PlatformUtil.setBundleData("pdr", SAMPLE + "_smart_update_need_update", "x");
		StreamAppMainActivity a = launch(new Intent().putExtra("appid", SAMPLE)).get();
		// With no package to apply, the launcher deletes the app and downloads it again.
		assertTrue(a.mServiceOperator.isStartDelete);
		assertTrue(runUntil(() -> a.isFinishing()));
		assertEquals(WebAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("/apps/" + SAMPLE + "/appstream.json")));
		assertTrue(StreamAppUtil.checkAppisInstalledByID(SAMPLE));
		// The stale file disappearing shows the old app folder was cleared before the fresh
		// download.
		assertFalse(stale.exists());
	}

	@Test
	public void startingAnAppCancelsItsPendingUpdate() throws Exception {
		// Holds the download queue so the update task stays in the waiting list.
		BaseInfo.sLoadingLaunchePage = true;
		new W2APreUpdate(app, W2A, server.getBaseUrl() + "apps/" + W2A + "/www.zip", 0).addUpdateTask();
		assertTrue(DownloadTaskListManager.getInstance().hasWaitingTask());
		AppActivityMgr.getInstance(app).startApp(null, new Intent().putExtra("appid", W2A));
		// Starting the app drops its waiting update task and records it as the last run app.
		assertFalse(DownloadTaskListManager.getInstance().hasWaitingTask());
		assertEquals(W2A, BaseInfo.sLastRunApp);
	}
}
