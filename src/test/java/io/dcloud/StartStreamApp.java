/*
 * Launches the app named by the appid system property against the local stream server. It drives
 * the main looper until the launcher finishes or a download-failed broadcast arrives, then prints
 * the splash text, the started service, the opened page, the downloaded files, the completion
 * marker and the app record. It asserts nothing, so a failure is reported in the output rather
 * than stopping the run.
 */
package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (not in the default test set): serves -Dapps=DIR through the stand-in stream service,
 * launches StreamAppMainActivity with -Dappid=ID and prints what a user would see.
 */
public class StartStreamApp extends StreamTestBase {

	@Test
	public void start() throws Exception {
		String appid = System.getProperty("appid", SAMPLE);
		System.out.println("stream service: " + server.getBaseUrl() + " serving " + new File(System.getProperty("apps", "stubs/apps")).getAbsolutePath());
		final AtomicBoolean failed = new AtomicBoolean();
		// The receiver is registered before the launch so a failure broadcast sent during setup is
		// not missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				failed.set(true);
			}
		}, new IntentFilter("ACTION_APP_DOWNLOAD_FAILED"), Context.RECEIVER_NOT_EXPORTED);
		// This must run before the activity is built so its bindService call receives the service
		// binder.
		wireDownloadService();
		final StreamAppMainActivity launcher = Robolectric.buildActivity(StreamAppMainActivity.class,
				new Intent(app, StreamAppMainActivity.class).putExtra("appid", appid)).setup().get();
		System.out.println("launcher: " + launcher.getClass().getSimpleName() + " appid=" + appid);
		System.out.println("splash: " + text(launcher.findViewById(android.R.id.content)));
		// Peek leaves the intent queued.
		Intent service = shadowOf(app).peekNextStartedService();
		System.out.println("download service started: " + (service == null ? null : service.getComponent().getShortClassName()));
		// The boolean result is ignored; after the 20 s limit the state is printed as it stands.
		runUntil(() -> launcher.isFinishing() || failed.get());
		Intent opened = shadowOf(app).getNextStartedActivity();
		if (opened != null && opened.getComponent() != null) {
			// The opened WebAppActivity is built from its own intent so the URL its WebView last
			// loaded can be read.
			WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, opened).setup().get();
			System.out.println("opened: " + opened.getComponent().getShortClassName() + " showing "
					+ shadowOf(web.mWebView).getLastLoadedUrl());
		} else {
			System.out.println("opened: nothing");
		}
		System.out.println(failed.get() ? "download failed (ACTION_APP_DOWNLOAD_FAILED)" : "launcher finished: " + launcher.isFinishing());
		File dir = appFile(appid, "");
		System.out.println("files in " + dir + ":");
		if (dir.exists()) {
			// Only regular files are listed, with paths relative to the app directory.
			// Try-with-resources closes the walk.
			try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
				files.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + dir.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
			}
		}
		System.out.println("complete marker: " + appFile(appid, "_complete").exists());
		AppInfoNode node = StreamAppManager.getInstance() == null ? null : StreamAppManager.getInstance().getAppAllByAppid(appid);
		System.out.println("record: " + (node == null ? "none" : "name=" + node.sAppName + " state=" + node.nInstallState + " runs=" + node.lAppRunTimes));
	}

	/**
	 * Joins the text of every TextView under the view, depth first and without separators. A
	 * TextView ends the descent.
	 */
	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
