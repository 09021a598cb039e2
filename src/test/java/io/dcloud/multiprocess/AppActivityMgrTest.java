/*
 * Tests how AppActivityMgr chooses between single- and multi-process mode and assigns apps to slot
 * activities. declare fakes manifest entries for slots, wire makes bindService return
 * MultiProcessService's binder, and multi combines them and checks the mode. start calls startApp
 * and returns the intent Robolectric recorded, and show builds the slot activity from it. The mode
 * is stored in the "AppActivityMgr" preferences under processModeInfo_1, and a stored mode wins
 * over the manifest. Each running app keeps its slot, and when every slot is taken the least
 * recently used app is evicted.
 */
package io.dcloud.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.StreamTestBase;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.service.MultiProcessService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Issue 9: the process mode, the multi-process slots, their service and their activities.
 */
public class AppActivityMgrTest extends StreamTestBase {
	/**
	 * Empty direct subclasses of MultiProcessBaseActivity used as slot activities; Deep extends
	 * SlotA, so it is one level further down and is not counted as a slot.
	 */
	public static class SlotA extends MultiProcessBaseActivity {
	}

	public static class SlotB extends MultiProcessBaseActivity {
	}

	public static class Deep extends SlotA {
	}

	private MultiProcessService service;
	private AppActivityMgr mgr;

	/** Declares MultiProcessCount and singleTask slot activities in their own processes and tasks. */
	private void declare(Class<?>... slots) {
		String pkg = app.getPackageName();
		app.getApplicationInfo().processName = pkg; // Android fills it in; Robolectric leaves it null
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// MultiProcessCount equals the number of declared slots, so two slots give a count of 2.
		pm.getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putInt("MultiProcessCount", slots.length);
		for (Class<?> slot : slots) {
			ActivityInfo info = new ActivityInfo();
			info.name = slot.getName();
			info.packageName = pkg;
			// Each slot gets its own process, e.g. package name plus ":SlotA", a task affinity of
			// the same name, and singleTask launch mode.
			info.processName = pkg + ":" + slot.getSimpleName();
			info.taskAffinity = info.processName;
			info.launchMode = ActivityInfo.LAUNCH_SINGLE_TASK;
			pm.addOrUpdateActivity(info);
		}
	}

	/** Creates MultiProcessService as Android would and hands its binder to the slots' bindService. */
	private MultiProcessService wire(MultiProcessService created) {
		Intent intent = new Intent(app, MultiProcessService.class);
		// Any bindService for this intent now receives the given service's binder; the service is
		// returned so callers can keep it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MultiProcessService.class), created.onBind(intent));
		return created;
	}

	private void multi() {
		declare(SlotA.class, SlotB.class);
		service = wire(Robolectric.buildService(MultiProcessService.class).create().get());
		mgr = AppActivityMgr.getInstance(app);
		// Fails early if the declared slots did not switch the manager to multi-process mode.
		assertFalse(mgr.isSingleProcessMode());
	}

	private Intent start(String appid, Class<?> requested) {
		mgr.startApp(null, new Intent().putExtra("appid", appid), requested);
		// Returns null when startApp started no activity, as the rejected request below shows.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String slot(Intent started) {
		return started.getComponent().getClassName();
	}

	@SuppressWarnings("unchecked")
	private Activity show(Intent started) throws Exception {
		// The class name comes from the started intent, so only slot or activity classes reach
		// this cast.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(slot(started));
		Activity activity = Robolectric.buildActivity(cls, started).setup().get();
		// Runs work posted to the main looper, such as messages the slot exchanges with the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Builds a message whose FLAG is sent to a slot through the service.
	 */
	private static Bundle flag(int value) {
		Bundle data = new Bundle();
		data.putInt("FLAG", value);
		return data;
	}

	private String storedMode() {
		return app.getSharedPreferences("AppActivityMgr", Context.MODE_PRIVATE).getString("processModeInfo_1", null);
	}

	@Test
	public void singleProcessModeOpensWebAppActivityAndRecordsTheApp() {
		// No slots are declared, so the manager chooses single-process mode and stores it.
		mgr = AppActivityMgr.getInstance(app);
		assertTrue(mgr.isSingleProcessMode());
		assertEquals("ProcessModeSingle", storedMode());
		// An intent aimed at StreamAppMainActivity is redirected to WebAppActivity with all extras
		// kept.
		mgr.startApp(null, new Intent(app, StreamAppMainActivity.class).putExtra("appid", "app1").putExtra("k", "v"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), slot(started));
		assertEquals("app1", started.getStringExtra("appid"));
		assertEquals("v", started.getStringExtra("k"));
		assertEquals("app1", BaseInfo.sLastRunApp);
	}

	@Test
	public void declaredSlotsGiveMultiProcessModeAndItIsStored() {
		multi();
		assertEquals("ProcessModeMulti", storedMode());
	}

	@Test
	public void storedModeIsKeptOverTheManifest() {
		// commit writes synchronously, so the stored mode is already there when the manager reads
		// it.
		app.getSharedPreferences("AppActivityMgr", Context.MODE_PRIVATE).edit().putString("processModeInfo_1", "ProcessModeSingle").commit();
		declare(SlotA.class, SlotB.class);
		assertTrue(AppActivityMgr.getInstance(app).isSingleProcessMode());
	}

	@Test
	public void slotNotDirectlyBelowMultiProcessBaseActivityIsNotCounted() {
		// A single slot that is not a direct subclass, so no slot is counted and the mode stays
		// single.
		declare(Deep.class);
		assertTrue(AppActivityMgr.getInstance(app).isSingleProcessMode());
	}

	@Test
	public void eachAppGetsAFreeSlotAndKeepsIt() {
		multi();
		String first = slot(start("app1", null));
		String second = slot(start("app2", null));
		assertFalse(first.equals(second));
		// Starting app1 again reuses its slot, and the last started app is recorded.
		assertEquals(first, slot(start("app1", null)));
		assertEquals("app1", BaseInfo.sLastRunApp);
		assertEquals(new HashSet<>(Arrays.asList("app1", "app2")), mgr.getRunningAppId());
	}

	@Test
	public void requestedSlotIsHonouredOnlyIfItIsASlotAndTheAppRunsNowhereElse() throws Exception {
		multi();
		// The private list of free slots in order; its first entry is what an unrequested start
		// takes.
		List<?> free = (List<?>) getField(mgr, "mAvailableActivities");
		Class<?> first = (Class<?>) free.get(0);
		Class<?> second = (Class<?>) free.get(1);
		assertEquals(second.getName(), slot(start("app1", second)));
		// app1 already runs in the second slot, so asking for the first starts nothing.
		assertNull(start("app1", first));
		// WebAppActivity is not a slot, so the request is ignored and the first free slot is used.
		assertEquals(first.getName(), slot(start("app2", WebAppActivity.class)));
	}

	@Test
	public void leastRecentlyUsedAppIsEvictedAndItsSlotActivityFinishes() throws Exception {
		multi();
		// Trace: app1 takes the first slot, app2 the second, then app1 is started again and
		// becomes most recent, so app3 evicts app2 and reuses its slot.
		String first = slot(start("app1", null));
		Activity evicted = show(start("app2", null));
		assertEquals(first, slot(start("app1", null)));
		Intent third = start("app3", null);
		// The finish of the evicted activity is delivered through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(evicted.isFinishing());
		assertEquals(evicted.getClass().getName(), slot(third));
		assertEquals(new HashSet<>(Arrays.asList("app1", "app3")), mgr.getRunningAppId());
	}

	@Test
	public void removeClass4RunningFreesTheSlotAndClearsTheLastApp() throws Exception {
		multi();
		start("app1", null);
		String second = slot(start("app2", null));
		// Freeing app2's slot by class also clears sLastRunApp, because app2 was the last app
		// started.
		mgr.removeClass4Running(Class.forName(second));
		assertEquals("", BaseInfo.sLastRunApp);
		assertEquals(new HashSet<>(Arrays.asList("app1")), mgr.getRunningAppId());
		assertEquals(second, slot(start("app3", null)));
	}

	@Test
	public void removeClass4RunningByAppFreesItsSlot() {
		multi();
		start("app1", null);
		String second = slot(start("app2", null));
		mgr.removeClass4RunningByApp("app2");
		assertEquals(new HashSet<>(Arrays.asList("app1")), mgr.getRunningAppId());
		assertEquals(second, slot(start("app3", null)));
	}

	@Test
	public void launchIntentIsSavedUnderTheSlotName() throws Exception {
		multi();
		String slot = slot(start("app1", null));
		// The launch intent is stored as an intent URI under the slot's class name and parsed back
		// here.
		Intent saved = Intent.parseUri((String) AppActivityMgr.readData4Disk(app, slot), 0);
		assertEquals(slot, saved.getComponent().getClassName());
		assertEquals("app1", saved.getStringExtra("appid"));
	}

	@Test
	public void flag3000BroadcastMakesRunningSlotsRegisterAgain() throws Exception {
		multi();
		Activity running = show(start("app1", null));
		// A fresh service built without onCreate, so no slot has registered with it yet and a send
		// reaches no client.
		MultiProcessService restarted = wire(Robolectric.buildService(MultiProcessService.class).get());
		assertEquals(0, restarted.sendMessage2Client(running.getClass(), flag(2001)));
		// Clearing the singleton makes the next getInstance run its startup again, which prompts
		// running slots to register with the service.
		setStatic(AppActivityMgr.class, "mInstance", null);
		AppActivityMgr.getInstance(app);
		shadowOf(Looper.getMainLooper()).idle();
		// After registration the message reaches one client, and handling it finishes the slot
		// activity.
		assertEquals(1, restarted.sendMessage2Client(running.getClass(), flag(2001)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(running.isFinishing());
	}

	@Test
	public void slotActivityShowsItsAppLikeWebAppActivity() throws Exception {
		multi();
		Activity shown = show(start(SAMPLE, null));
		// The slot activity's content view holds a WebView loading the app's local index page.
		WebView web = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file://" + BaseInfo.sBaseFsAppsPath + SAMPLE + "/www/index.html", shadowOf(web).getLastLoadedUrl());
	}
}
