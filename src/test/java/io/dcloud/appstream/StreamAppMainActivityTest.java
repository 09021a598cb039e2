/*
 * Covers how StreamAppMainActivity and OpenStreamAppActivity pick the app to open from intent
 * extras, a scheme URI, a marker file or the clipboard. It also covers how rules_msg shapes the
 * started WebAppActivity, the dialogs for test versions, pending shortcuts, back and new intents,
 * and download retries. Most tests launch through a helper that wires the download service first,
 * then inspect the started activity, the server requests or the activity's fields.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import io.dcloud.StreamTestBase;
import io.dcloud.WebAppActivity;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 4: launch sources, rules_msg, test-version dialogs, resume handling of the launchers.
 */
public class StreamAppMainActivityTest extends StreamTestBase {

	private <T extends StreamAppMainActivity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		wireDownloadService();
		// Setting the class lets bare intents target the activity under test.
		intent.setClass(app, cls);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private StreamAppMainActivity launch(Intent intent) {
		return launch(StreamAppMainActivity.class, intent).get();
	}

	private Intent appIntent(String appid) {
		return new Intent().putExtra("appid", appid);
	}

	private Intent startedApp() {
		// Consumes the next started activity and requires it to be WebAppActivity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private static CheckBox checkBox(View v) {
		// Searches depth first for the first CheckBox in the view tree, returning null if there is
		// none.
		if (v instanceof CheckBox) {
			return (CheckBox) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CheckBox found = checkBox(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		// Idling after the click runs the work the button handler posted before the test
		// continues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// launch sources

	@Test
	public void shortcutLaunchTakesTheShortcutAppid() throws Exception {
		// The intent names other as its appid, but the shortcut extras take over. The started app
		// is the sample, and its appstream.json request carries sfd=2, matching the __start_from__
		// value of 2.
		StreamAppMainActivity a = launch(appIntent("other").putExtra("from_short_cut_start", true).putExtra("short_cut_appid", SAMPLE));
		assertEquals(2, a.getIntent().getIntExtra("__start_from__", -1));
		assertTrue(runUntil(() -> a.isFinishing()));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
		assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("/apps/" + SAMPLE + "/appstream.json") && r.contains("sfd=2")));
	}

	@Test
	public void schemeUriGivesTheAppid() {
		// The URI host supplies the appid, and a single appid turns list mode off.
		StreamAppMainActivity a = launch(new Intent().setData(Uri.parse("streamapp://" + SAMPLE + "?from=web")));
		assertFalse(a.bHasAppList);
		assertEquals(SAMPLE, a.mServiceOperator.msSingleAppID);
	}

	@Test
	public void markerFileGivesItsAppidOnceAndIsDeleted() throws Exception {
		// The file sits at a fixed path under external storage and holds a JSON object with the
		// appid.
		File marker = new File(Environment.getExternalStorageDirectory(),
				"Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
		marker.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(marker)) {
			w.write("{\"appid\":\"" + SAMPLE + "\"}");
		}
		StreamAppMainActivity a = launch(new Intent());
		assertEquals(SAMPLE, a.mServiceOperator.msSingleAppID);
		// Because the file is deleted, the same appid is not taken again on a later launch.
		assertFalse(marker.exists());
	}

	@Test
	public void noAppidIsListMode() {
		StreamAppMainActivity a = launch(new Intent());
		assertTrue(a.bHasAppList);
		// With no appid, the activity still starts the download service and a service whose class
		// name ends in DaemonService. It also binds mServiceOperator and opens no app.
		assertEquals("io.dcloud.streamdownload.DownloadService", shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().endsWith(".DaemonService")));
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(a.mServiceOperator));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// rules_msg on an installed app

	private Intent rules(String type, String key, String value) {
		// The message is built by concatenation, with the type and one key-value pair placed in
		// the parameters object.
		return appIntent(SAMPLE).putExtra("rules_msg",
				"{\"action\":\"app\",\"parameters\":{\"type\":\"" + type + "\",\"" + key + "\":\"" + value + "\"}}");
	}

	@Test
	public void rulesRichUrlStartsAtTheRichUrl() throws Exception {
		// No record is written here, yet the app still starts, with direct_page set to the rich
		// URL.
		installSample(false);
		StreamAppMainActivity a = launch(rules("richurl", "richurl", "http://rich.example/p.html"));
		assertEquals("http://rich.example/p.html", startedApp().getStringExtra("direct_page"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void rulesArgumentsSetExtras() throws Exception {
		installSample(true);
		launch(rules("arguments", "arguments", "k=v"));
		assertEquals("k=v", startedApp().getStringExtra("__extras__"));
	}

	@Test
	public void otherRulesFallBackToTheNormalStart() throws Exception {
		installSample(true);
		launch(rules("other", "x", "y"));
		Intent started = startedApp();
		// An unknown type leaves both direct_page and __extras__ unset.
		assertNull(started.getStringExtra("direct_page"));
		assertNull(started.getStringExtra("__extras__"));
	}

	// test versions

	@Test
	public void testWarningCancelFinishes() {
		StreamAppMainActivity a = launch(appIntent(SAMPLE).putExtra("__am", true));
		// With __am on an app not yet installed, the warning dialog shows before any service
		// binding, so mServiceOperator is still null.
		assertNull(a.mServiceOperator);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void testWarningOkWithTrustDownloadsAndRemembers() {
		StreamAppMainActivity a = launch(appIntent(SAMPLE).putExtra("__am", true));
		// With the box ticked, OK binds for the sample and stores __am=t in the pdr bundle under
		// test_runing plus the appid.
		checkBox(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SAMPLE, a.mServiceOperator.msSingleAppID);
		assertEquals("__am=t", PlatformUtil.getBundleData("pdr", "test_runing" + SAMPLE));
		assertTrue(BaseInfo.checkAppIsTest(SAMPLE));
	}

	@Test
	public void switchDialogOkDeletesAndDownloadsAgain() throws Exception {
		installSample(true);
		StreamAppMainActivity a = launch(appIntent(SAMPLE).putExtra("__am", true));
		// On an installed app the same extra shows a switch dialog. OK removes the files and the
		// record, marks a delete start, then downloads the app again as a test version.
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(StreamAppUtil.checkAppisInstalledByID(SAMPLE));
		assertNull(a.mStreamAppManager.getAppAllByAppid(SAMPLE));
		assertTrue(a.mServiceOperator.isStartDelete);
		assertTrue(runUntil(() -> a.isFinishing()));
		assertTrue(StreamAppUtil.checkAppisInstalledByID(SAMPLE));
		assertTrue(BaseInfo.checkAppIsTest(SAMPLE));
	}

	@Test
	public void switchDialogCancelKeepsAndStartsTheApp() throws Exception {
		installSample(true);
		launch(appIntent(SAMPLE).putExtra("__am", true));
		// Cancel keeps the installed copy and opens it.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
		assertTrue(StreamAppUtil.checkAppisInstalledByID(SAMPLE));
	}

	// onResume

	private ClipboardManager clipboard(String text) {
		// Puts plain text with no label on the primary clip.
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
		return cm;
	}

	@Test
	public void clipboardCommandOpensThatApp() throws Exception {
		ClipboardManager cm = clipboard("streamapp://" + SAMPLE);
		launch(new Intent());
		// The launch empties the clipboard after reading it, and OK in the confirm dialog leads to
		// the download and start.
		assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// Peek is used so that startedApp can still consume the intent.
		assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
	}

	@Test
	public void clipboardTextWithoutPrefixShowsNothing() {
		clipboard("hello " + SAMPLE);
		launch(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void pendingShortcutIsMadeBy(Class<? extends StreamAppMainActivity> cls) throws Exception {
		installSample(true);
		// An appid stored in the pdr bundle before launch must become a pinned shortcut with that
		// id and be removed from the bundle.
		PlatformUtil.setBundleData("pdr", "record_run_short_cut", SAMPLE);
		launch(cls, new Intent());
		ShortcutManager sm = app.getSystemService(ShortcutManager.class);
		assertEquals(SAMPLE, sm.getPinnedShortcuts().get(0).getId());
		assertNull(PlatformUtil.getBundleData("pdr", "record_run_short_cut"));
	}

	@Test
	public void pendingShortcutIsCreatedOnResume() throws Exception {
		pendingShortcutIsMadeBy(StreamAppMainActivity.class);
	}

	@Test
	public void pendingShortcutIsCreatedUnderTheOpenActivity() throws Exception {
		pendingShortcutIsMadeBy(OpenStreamAppActivity.class);
	}

	// back and new intents

	@Test
	public void backInSingleAppModeFinishes() {
		StreamAppMainActivity a = launch(appIntent(SAMPLE));
		// A key-down of Back alone is enough; no key-up is sent.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void newIntentStartsThatApp() throws Exception {
		installSample(true);
		ActivityController<StreamAppMainActivity> c = launch(StreamAppMainActivity.class, new Intent());
		// On a list-mode launcher, a new intent for an installed appid starts that app without
		// waiting.
		c.newIntent(appIntent(SAMPLE));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
	}

	@Test
	public void newIntentDownloadsAndOpensAnAppNotInstalled() throws Exception {
		ActivityController<StreamAppMainActivity> c = launch(StreamAppMainActivity.class, new Intent());
		c.newIntent(appIntent(SAMPLE));
		assertTrue(runUntil(() -> c.get().isFinishing()));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
	}

	@Test
	public void schemeStartWithoutExtrasTakesTheDataAndOpensTheApp() throws Exception {
		StreamAppMainActivity a = launch(new Intent());
		Uri uri = Uri.parse("streamapp://" + SAMPLE);
		// The method is called directly with an intent that carries only a URI, which must become
		// the activity's data. The test waits for the install rather than for the activity to
		// finish.
		a.startApplicationScheme(SAMPLE, new Intent(Intent.ACTION_VIEW, uri));
		assertEquals(uri, a.getIntent().getData());
		assertTrue(runUntil(() -> StreamAppUtil.checkAppisInstalledByID(SAMPLE)));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
	}

	// OpenStreamAppActivity

	@Test
	public void openActivityDownloadsAndOpensWithItsCallbackRegistered() throws Exception {
		OpenStreamAppActivity a = launch(OpenStreamAppActivity.class, appIntent(SAMPLE)).get();
		// The manager's private mCallBack, found by climbing its class hierarchy, must be the
		// activity itself.
		assertEquals(a, getField(a.mStreamAppManager, "mCallBack"));
		assertTrue(runUntil(() -> a.isFinishing()));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
		assertTrue(StreamAppUtil.checkAppisInstalledByID(SAMPLE));
	}

	@Test
	public void openActivityNewIntentReusesItsServiceBinding() throws Exception {
		// The server has no files for late at first. The new intent for the sample must then reuse
		// the one existing service binding.
		ActivityController<OpenStreamAppActivity> c = launch(OpenStreamAppActivity.class, appIntent("late"));
		c.newIntent(appIntent(SAMPLE));
		assertTrue(runUntil(() -> c.get().isFinishing()));
		assertEquals(SAMPLE, startedApp().getStringExtra("appid"));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void openActivityFailureAlertRetriesTheDownload() throws Exception {
		OpenStreamAppActivity a = launch(OpenStreamAppActivity.class, appIntent("late")).get();
		// Because late has no files on the server, the error alert shows. Copying the sample into
		// the served directory before OK lets the retry install late.
		assertTrue(runUntil(() -> a.mErrorAlert != null && a.mErrorAlert.isShowing()));
		copyDir(new File(appsDir, SAMPLE).toPath(), new File(appsDir, "late").toPath());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(runUntil(() -> a.isFinishing()));
		assertTrue(StreamAppUtil.checkAppisInstalledByID("late"));
	}
}
