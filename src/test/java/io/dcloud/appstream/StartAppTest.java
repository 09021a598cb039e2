/*
 * Opens a stream app by appid from StreamAppMainActivity in four cases. A first launch downloads
 * and opens the app, and a second opens the installed copy without fetching app files. An
 * incomplete app is finished on launch, and an unknown appid ends in a download-failed broadcast
 * and text on the splash.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.StreamTestBase;
import io.dcloud.WebAppActivity;
import io.dcloud.streamdownload.DownloadService;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 3: opening a stream app by appid from the launcher.
 */
public class StartAppTest extends StreamTestBase {

	private ActivityController<StreamAppMainActivity> launch(String appid) {
		// The binder is wired before setup, which runs create, start and resume, so any
		// bindService call made during setup reaches the service.
		wireDownloadService();
		Intent intent = new Intent(app, StreamAppMainActivity.class).putExtra("appid", appid);
		return Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup();
	}

	@Test
	public void firstLaunchDownloadsOpensAndCompletesTheApp() throws Exception {
		final StreamAppMainActivity activity = launch(SAMPLE).get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The launcher finishing is the signal waited on; the started activity is checked after
		// it.
		assertTrue(runUntil(() -> activity.isFinishing()));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SAMPLE, started.getStringExtra("appid"));
		assertTrue(appFile(SAMPLE, "_complete").exists());
		// A second page and a file under www/idle must both exist, so the test covers downloads
		// beyond the first page.
		assertTrue(appFile(SAMPLE, "www/second.html").exists());
		assertTrue(appFile(SAMPLE, "www/idle/readme.txt").exists());
		assertEquals("Stream Sample", StreamAppManager.getInstance().getAppInstalledByAppid(SAMPLE).sAppName);
	}

	@Test
	public void secondLaunchOpensTheInstalledAppWithoutDownload() throws Exception {
		ActivityController<StreamAppMainActivity> first = launch(SAMPLE);
		assertTrue(runUntil(() -> first.get().isFinishing()));
		first.destroy();
		shadowOf(app).clearNextStartedActivities();
		// Requests seen so far are counted so that only requests made after this point are checked
		// below.
		int requests = server.getRequests().size();

		ActivityController<StreamAppMainActivity> second = launch(SAMPLE);
		// There is no runUntil here, because the installed app is started during setup itself.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(second.get().isFinishing());
		// The run count is 2 because the first launch counted as one run.
		assertEquals(2, second.get().mStreamAppManager.getAppInstalledByAppid(SAMPLE).lAppRunTimes);
		second.destroy();
		// The pause gives any background download time to send requests, and none of them may ask
		// for a path under /apps/.
		Thread.sleep(200);
		for (String r : server.getRequests().subList(requests, server.getRequests().size())) {
			assertFalse(r, r.startsWith("/apps/"));
		}
	}

	@Test
	public void appCutOffAfterItsMainPageOpensAndCompletesOnItsNextLaunch() throws Exception {
		installSample(false);
		// Each delete is asserted so the test fails if the sample no longer ships one of these
		// files. The marker and later pages are removed while the main page stays.
		for (String f : new String[] { "_complete", "www/second.html", "www/css/second.css", "www/idle/readme.txt" }) {
			assertTrue(appFile(SAMPLE, f).delete());
		}
		// The app's appstream.json is fetched from the server and stored in the app directory
		// beside the remaining files.
		try (InputStream json = new URL(server.getBaseUrl() + "apps/" + SAMPLE + "/appstream.json").openStream()) {
			Files.copy(json, appFile(SAMPLE, "appstream.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final StreamAppMainActivity activity = launch(SAMPLE).get();
		assertTrue(runUntil(() -> activity.isFinishing()));
		assertEquals(WebAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(appFile(SAMPLE, "_complete").exists() && appFile(SAMPLE, "www/idle/readme.txt").exists());
	}

	@Test
	public void unknownAppidEndsInDownloadFailedShownOnTheSplash() throws Exception {
		final List<Intent> failed = new ArrayList<Intent>();
		// The receiver is registered before the launch so the broadcast cannot arrive before
		// anyone listens.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				failed.add(intent);
			}
		}, new IntentFilter("ACTION_APP_DOWNLOAD_FAILED"), Context.RECEIVER_NOT_EXPORTED);
		final StreamAppMainActivity activity = launch("nosuchapp").get();
		assertTrue(runUntil(() -> !failed.isEmpty()));
		assertEquals("nosuchapp", failed.get(0).getStringExtra("appid"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(appFile("nosuchapp", "_complete").exists());
		ViewGroup splash = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The failure text is expected in the last child of the splash layout, which is the first
		// child of the content view.
		assertEquals("下载失败", ((TextView) splash.getChildAt(splash.getChildCount() - 1)).getText().toString());
	}
}
