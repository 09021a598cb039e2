/*
 * Tests the stream download pipeline: AppStreamTaskManager, called directly or through
 * DownloadService's IDownloadService binder, fetches an app's appstream.json, then its main page,
 * and on resume or setCurrentPage the other pages and idle resources, or the matching zip bundles,
 * writing under the device app folder. Progress is sent as broadcasts with type and status extras;
 * listen records each one in got, and at and await find them, so tests check order by comparing
 * indices. addApp builds served apps in appsDir, flakyUrl and custom HttpServers provide hosts
 * that fail or hold answers, and tasks reads the queue lists of DownloadTaskListManager.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.StreamTestBase;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 6: the stream pipeline of the download service and its task manager. */
public class AppStreamTaskManagerTest extends StreamTestBase {
	/**
	 * Every contract broadcast in arrival order; at returns the first match, so an earlier index
	 * means an earlier broadcast.
	 */
	private final List<Intent> got = new ArrayList<>();
	private HttpServer flaky;
	/**
	 * Counts requests to the custom host; the handler runs on server threads, hence the atomic
	 * counter.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void listen() {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stopFlaky() {
		// stop(0) closes the custom host at once without waiting for open exchanges.
		if (flaky != null) flaky.stop(0);
	}

	private IDownloadService service() {
		// The service's binder is wrapped with Stub.asInterface so calls go through the AIDL stub
		// as a bound client's would.
		return IDownloadService.Stub.asInterface(wireDownloadService().onBind(new Intent(app, DownloadService.class)));
	}

	/**
	 * Returns the index of the first broadcast with both extras equal, or -1; the -1 defaults mean
	 * a broadcast missing an extra never matches a real type.
	 */
	private int at(int type, int status) {
		for (int i = 0; i < got.size(); i++)
			if (got.get(i).getIntExtra("type", -1) == type && got.get(i).getIntExtra("status", -1) == status) return i;
		return -1;
	}

	private void await(int type, int status) throws Exception {
		assertTrue("broadcast type " + type + " status " + status, runUntil(() -> at(type, status) >= 0));
	}

	private boolean requested(String part) {
		// Plain substring match over every path the test server has been asked for.
		return server.getRequests().stream().anyMatch(r -> r.contains(part));
	}

	/** Writes a served app: appstream.json (single quotes for double) and files whose content is their path. */
	private void addApp(String id, String json, String... files) throws Exception {
		File dir = new File(appsDir, id);
		// Each served file contains its own path, so tests can tell a served file from one
		// unpacked from a local zip.
		for (String f : files) write(new File(dir, f), f);
		// With json null no appstream.json is served, as for wap2app apps.
		if (json != null) write(new File(dir, "appstream.json"), json.replace('\'', '"'));
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos)) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				// Every entry holds "local", which distinguishes files unpacked from a locally
				// written zip.
				z.write("local".getBytes(StandardCharsets.UTF_8));
			}
		}
		return bos.toByteArray();
	}

	/** A host that answers 500 to its first {@code failures} requests, then serves {@code body}. */
	private String flakyUrl(int failures, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port; the same handler answers every path.
		flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", ex -> {
			if (hits.incrementAndGet() <= failures) {
				// Length -1 sends the 500 with no body.
				ex.sendResponseHeaders(500, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		flaky.start();
		return "http://127.0.0.1:" + flaky.getAddress().getPort() + "/z.zip";
	}

	/** The app's json on disk as the service would have sent it (single quotes for double). */
	private void jsonOnDisk(String id, String json) throws Exception {
		// Inserts rooturl as the first key, pointing at the app's served folder: {"index":...}
		// becomes {"rooturl":"<base>apps/id/","index":...}.
		write(appFile(id, "appstream.json"), json.replace('\'', '"').replaceFirst("\\{", "{\"rooturl\":\"" + url(id, "") + "\","));
	}

	private void sampleJsonOnDisk() throws Exception {
		jsonOnDisk(SAMPLE, new String(Files.readAllBytes(new File(appsDir, SAMPLE + "/appstream.json").toPath()), StandardCharsets.UTF_8));
	}

	private Map<String, Integer> waiting() throws Exception {
		return tasks("mWaitingTasks");
	}

	/** url to priority of the tasks in a list of the download queue */
	private Map<String, Integer> tasks(String list) throws Exception {
		Map<String, Integer> m = new HashMap<>();
		DownloadTaskListManager mgr = DownloadTaskListManager.getInstance();
		// Holds the manager's monitor while copying, so the lists are read as a whole.
		synchronized (mgr) {
			for (Object t : (List<?>) getField(mgr, list))
				m.put(((FileDownloadTask) t).getUrl(), ((FileDownloadTask) t).getPriority());
		}
		return m;
	}

	private String url(String appid, String rel) {
		return server.getBaseUrl() + "apps/" + appid + "/" + rel;
	}

	@Test
	public void scheduleFetchesJsonThenOnlyTheMainPage() throws Exception {
		service().scheduleAppTask(SAMPLE, "", "");
		await(4, 1);
		// The json broadcast (2, 1) must come before the main-page broadcast (4, 1).
		assertTrue(at(2, 1) >= 0 && at(2, 1) < at(4, 1));
		assertTrue(appFile(SAMPLE, "www/js/app.js").exists());
		// After scheduling only, nothing is left queued or downloading and the second page was
		// never fetched.
		assertTrue(waiting().isEmpty() && tasks("mDownloadingTasks").isEmpty());
		assertFalse(requested("second.html"));
		assertFalse(appFile(SAMPLE, "_complete").exists());
	}

	@Test
	public void resumeFetchesTheRestAndMarksTheAppComplete() throws Exception {
		IDownloadService s = service();
		s.scheduleAppTask(SAMPLE, "", "");
		await(4, 1);
		// Resuming fetches the rest, and only then is the _complete marker written.
		s.resumeDownload(SAMPLE);
		await(5, 1);
		assertTrue(at(3, 1) >= 0);
		assertTrue(appFile(SAMPLE, "www/idle/readme.txt").exists());
		assertTrue(appFile(SAMPLE, "_complete").exists());
	}

	@Test
	public void missingResourceFailsItsPageAndTheApp() throws Exception {
		// www/gone.js is not served, so page p's resource fails.
		addApp("broken", "{'index':{'href':'www/index.html'},'pages':{'p':{'href':'www/p.html','resources':['www/gone.js']}}}",
				"www/index.html", "www/p.html");
		IDownloadService s = service();
		s.scheduleAppTask("broken", "", "");
		await(4, 1);
		s.resumeDownload("broken");
		// The page failure (3, 2) is followed by the app failure (5, 2).
		await(3, 2);
		await(5, 2);
	}

	@Test
	public void unknownAppReportsJsonFailure() throws Exception {
		service().scheduleAppTask("nosuchapp", "", "");
		await(2, 2);
		// An app the server does not know reports code 5 on the json failure.
		assertEquals(5, got.get(at(2, 2)).getIntExtra("code", -1));
	}

	@Test
	public void jsonOnDiskIsReused() throws Exception {
		sampleJsonOnDisk();
		service().scheduleAppTask(SAMPLE, "", "");
		await(4, 1);
		assertTrue(at(2, 1) >= 0);
		// The json already on disk is used without asking the server.
		assertFalse(requested("appstream.json"));
	}

	@Test
	public void appAlreadyOnDiskIsReportedDoneAtOnce() throws Exception {
		sampleJsonOnDisk();
		// With the json and every www file on disk, the app is reported done with no json
		// broadcast and no request at all.
		copyDir(new File(appsDir, SAMPLE + "/www").toPath(), appFile(SAMPLE, "www").toPath());
		service().scheduleAppTask(SAMPLE, "", "");
		await(5, 1);
		assertEquals(-1, at(2, 1));
		assertTrue(server.getRequests().isEmpty());
	}

	@Test
	public void indexZipIsUnpackedIntoWww() throws Exception {
		addApp("zipapp", "{'index':{'href':'www/index.html','resources':['www/a.js'],'zip':'index.zip'}}",
				"index/index.html", "index/a.js");
		service().scheduleAppTask("zipapp", "", "");
		await(4, 1);
		assertTrue(appFile("zipapp", "www/a.js").exists());
		assertTrue(requested("/apps/zipapp/index.zip"));
		// The main page comes from index.zip, so no single www file is requested.
		assertFalse(requested("/apps/zipapp/www/"));
	}

	@Test
	public void indexZipOnDiskIsReused() throws Exception {
		addApp("zipapp", "{'index':{'href':'www/index.html','zip':'index.zip'}}", "index/index.html");
		appFile("zipapp", "").mkdirs();
		// A local index.zip whose entry reads "local"; finding that content proves the local zip
		// was unpacked instead of a download.
		Files.write(appFile("zipapp", "index.zip").toPath(), zip("index.html"));
		service().scheduleAppTask("zipapp", "", "");
		await(4, 1);
		assertEquals("local", new String(Files.readAllBytes(appFile("zipapp", "www/index.html").toPath()), StandardCharsets.UTF_8));
		assertFalse(requested("index.zip"));
	}

	@Test
	public void setCurrentPageStartsPagesZipThenIdleZipWithOneRetry() throws Exception {
		// The idle zip host fails once and then serves, so two hits mean one failure and one
		// retry.
		String idle = flakyUrl(1, zip("idle/r.txt"));
		addApp("zipall", "{'index':{'href':'www/index.html','zip':'index.zip','zip_pages':'pages.zip','zip_idle':'" + idle
				+ "'},'pages':{'s':{'href':'www/s.html'}},'idle':{'resources':['www/idle/r.txt']}}", "index/index.html", "pages/s.html");
		AppStreamTaskManager m = new AppStreamTaskManager(app);
		m.scheduleAppTask("zipall", "", "");
		await(4, 1);
		// Asking for the pages-zip page starts pages.zip (6, 1), then the idle zip (7, 1).
		assertTrue(m.setCurrentPage(url("zipall", "www/s.html")));
		await(6, 1);
		assertTrue(appFile("zipall", "www/s.html").exists());
		await(7, 1);
		assertEquals(2, hits.get());
		assertTrue(appFile("zipall", "www/idle/r.txt").exists());
		assertTrue(appFile("zipall", "_complete").exists());
	}

	@Test
	public void launchedZipAppIsMarkedCompleteOnlyAfterPagesZipThenGetsIdleZip() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", ex -> { // holds pages.zip, then hands on the stand-in's
			hits.incrementAndGet();
			// Opens the test server's pages.zip at once but waits on the latch, up to 20 seconds,
			// before answering, so the pages zip stays in flight.
			try (InputStream in = new URL(url("zipapp", "pages.zip")).openStream()) {
				release.await(20, TimeUnit.SECONDS);
				byte[] body = in.readAllBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		flaky.start();
		addApp("zipapp", "{'index':{'href':'www/index.html','zip':'index.zip','zip_idle':'idle.zip','zip_pages':'http://127.0.0.1:"
				+ flaky.getAddress().getPort() + "/pages.zip'}}", "index/index.html", "pages/p.html", "idle/r.txt");
		wireDownloadService();
		Robolectric.buildActivity(StreamAppMainActivity.class, new Intent(app, StreamAppMainActivity.class).putExtra("appid", "zipapp")).setup();
		// The main page is done while pages.zip is held, and the app must not be marked complete
		// yet.
		assertTrue(runUntil(() -> hits.get() == 1 && at(4, 1) >= 0));
		assertFalse(appFile("zipapp", "_complete").exists());
		// Releasing the held answer lets pages.zip finish, after which the idle zip is fetched.
		release.countDown();
		await(7, 1);
		assertTrue(at(6, 1) >= 0 && appFile("zipapp", "_complete").exists());
		assertTrue(appFile("zipapp", "www/p.html").exists() && appFile("zipapp", "www/r.txt").exists());
	}

	@Test
	public void zipAppCutOffAfterItsMainPageOpensAndCompletesOnItsNextLaunch() throws Exception {
		addApp("zipapp", "{'index':{'href':'www/index.html','zip':'index.zip','zip_idle':'idle.zip','zip_pages':'pages.zip'},'pages':{'s':{'href':'www/s.html'}}}",
				"index/index.html", "pages/s.html", "idle/r.txt");
		for (String f : new String[] { "appstream.json", "index.zip", "index/index.html" }) { // what the cut-off left
			// index/index.html is copied to www/index.html, as unpacking index.zip would leave it.
			File to = appFile("zipapp", f.replace("index/", "www/"));
			to.getParentFile().mkdirs();
			try (InputStream in = new URL(url("zipapp", f)).openStream()) {
				Files.copy(in, to.toPath());
			}
		}
		wireDownloadService();
		Robolectric.buildActivity(StreamAppMainActivity.class, new Intent(app, StreamAppMainActivity.class).putExtra("appid", "zipapp")).setup();
		// On relaunch the main page is ready and the remaining zips finish the app.
		await(4, 1);
		await(7, 1);
		assertTrue(appFile("zipapp", "_complete").exists() && appFile("zipapp", "www/s.html").exists());
	}

	@Test
	public void pagesZipMissingOnTheServiceIsAskedOnce() throws Exception {
		addApp("zipapp", "{'index':{'href':'www/index.html','zip':'index.zip','zip_pages':'pages.zip'}}", "index/index.html");
		new AppStreamTaskManager(app).scheduleAppTask("zipapp", "", "");
		assertTrue(runUntil(() -> appFile("zipapp", "_complete").exists()));
		Thread.sleep(300); // a loop would ask again within milliseconds
		// pages.zip is not served here, yet exactly one request for it is expected.
		assertEquals(1, server.getRequests().stream().filter(r -> r.contains("pages.zip")).count());
	}

	@Test
	public void pagesZipIsRetriedOnceThenTheMainPageFails() throws Exception {
		// 99 failures outlast any retry; two hits mean the first try plus one retry before the
		// main page fails (4, 2).
		String pages = flakyUrl(99, new byte[0]);
		addApp("zipfail", "{'index':{'href':'www/index.html','zip':'index.zip','zip_pages':'" + pages
				+ "'},'pages':{'s':{'href':'www/s.html'}}}", "index/index.html");
		AppStreamTaskManager m = new AppStreamTaskManager(app);
		m.scheduleAppTask("zipfail", "", "");
		await(4, 1);
		assertTrue(m.setCurrentPage(url("zipfail", "www/s.html")));
		await(4, 2);
		assertEquals(2, hits.get());
	}

	@Test
	public void setCurrentPageRaisesThePageAndItsReferredPages() throws Exception {
		jsonOnDisk("referapp", "{'index':{'href':'www/index.html'},'pages':{'a':{'href':'www/a.html','refer':['www/b.html']},"
				+ "'b':{'href':'www/b.html','priority':5}}}");
		BaseInfo.sLoadingLaunchePage = true; // holds the queue
		AppStreamTaskManager m = new AppStreamTaskManager(app);
		m.scheduleAppTask("referapp", "", "");
		m.resumeDownload("referapp");
		// Before setCurrentPage, page a waits at priority 100.
		assertEquals(Integer.valueOf(100), waiting().get(url("referapp", "www/a.html")));
		// Returns false here, where the page is not in a pages zip.
		assertFalse(m.setCurrentPage(url("referapp", "www/a.html")));
		assertEquals(Integer.valueOf(1), waiting().get(url("referapp", "www/a.html")));
		// a is raised to 1, and b, which a refers to, goes from its own priority 5 to 6.
		assertEquals(Integer.valueOf(6), waiting().get(url("referapp", "www/b.html")));
	}

	@Test
	public void removeAppTaskDropsTheAppsWaitingTasks() throws Exception {
		sampleJsonOnDisk();
		BaseInfo.sLoadingLaunchePage = true;
		IDownloadService s = service();
		s.scheduleAppTask(SAMPLE, "", "");
		s.resumeDownload(SAMPLE);
		// Resuming the sample app queues 7 waiting tasks.
		assertEquals(7, waiting().size());
		s.removeAppTask(SAMPLE);
		assertTrue(waiting().isEmpty());
	}

	@Test
	public void anotherAppLowersThePreviousAppsTasksTo200() throws Exception {
		sampleJsonOnDisk();
		BaseInfo.sLoadingLaunchePage = true;
		IDownloadService s = service();
		s.scheduleAppTask(SAMPLE, "", "");
		s.resumeDownload(SAMPLE);
		assertEquals(Integer.valueOf(1), waiting().get(url(SAMPLE, "www/index.html")));
		// Scheduling another app lowers the sample app's waiting tasks from their earlier
		// priorities, such as 1 for index, to 200.
		s.scheduleAppTask("otherapp", "", "");
		Map<String, Integer> w = waiting();
		assertEquals(Integer.valueOf(200), w.get(url(SAMPLE, "www/second.html")));
		assertEquals(Integer.valueOf(200), w.get(url(SAMPLE, "www/idle/readme.txt")));
	}

	@Test
	public void silentDownloadStoresLaunchTypeFetchesAllAndTheIcon() throws Exception {
		write(new File(appsDir, SAMPLE + "/icon.png"), "png");
		ImageLoaderUtil.initImageLoader(app); // done by the launcher before it binds the service
		AppStreamTaskManager m = new AppStreamTaskManager(app);
		// Set before scheduling, so the launch type is stored as "silent" and every file is
		// fetched without a resume.
		m.setCurrentAppSilentDownload(SAMPLE);
		m.scheduleAppTask(SAMPLE, "", "");
		await(5, 1);
		assertEquals("silent", PlatformUtil.getBundleData("pdr", SAMPLE + "LAUNCHTYPE"));
		assertTrue(appFile(SAMPLE, "www/idle/readme.txt").exists());
		// The icon is requested from the server's /icon/ path after the download.
		assertTrue(runUntil(() -> requested("/icon/" + SAMPLE)));
	}

	@Test
	public void wap2appIndexZipIsUnpackedIntoWww() throws Exception {
		// No appstream.json is served, matching the wap2app path that downloads a zip instead.
		addApp("__W2A__demo", null, "www/index.html");
		service().scheduleAppTask("__W2A__demo", "", "");
		await(8, 1);
		assertTrue(appFile("__W2A__demo", "www/index.html").exists());
		assertFalse(appFile("__W2A__demo", "wap2app_index.zip").exists());
		assertFalse(requested("appstream.json"));
	}

	@Test
	public void wap2appUnzipFailureReportsStatus2() throws Exception {
		addApp("__W2A__demo", null, "www/index.html");
		// A plain file named www blocks the unpack, which reports status 2.
		write(appFile("__W2A__demo", "www"), "not a folder");
		service().scheduleAppTask("__W2A__demo", "", "");
		await(8, 2);
	}
}
