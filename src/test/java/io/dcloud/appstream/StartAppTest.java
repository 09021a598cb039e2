package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.dcloud.StreamTestBase;
import io.dcloud.WebAppActivity;
import io.dcloud.streamdownload.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 3: opening a stream app by appid from the launcher.
 */
public class StartAppTest extends StreamTestBase {

	private ActivityController<StreamAppMainActivity> launch(String appid) {
		wireDownloadService();
		Intent intent = new Intent(app, StreamAppMainActivity.class).putExtra("appid", appid);
		return Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup();
	}

	@Test
	public void firstLaunchDownloadsOpensAndCompletesTheApp() throws Exception {
		final StreamAppMainActivity activity = launch(SAMPLE).get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertTrue(runUntil(() -> activity.isFinishing()));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(SAMPLE, started.getStringExtra("appid"));
		assertTrue(appFile(SAMPLE, "_complete").exists());
		assertTrue(appFile(SAMPLE, "www/second.html").exists());
		assertTrue(appFile(SAMPLE, "www/idle/readme.txt").exists());
		AppInfoNode node = StreamAppManager.getInstance() == null ? null
				: StreamAppManager.getInstance().getAppInstalledByAppid(SAMPLE);
		assertTrue(node == null || "Stream Sample".equals(node.sAppName));
	}
}
