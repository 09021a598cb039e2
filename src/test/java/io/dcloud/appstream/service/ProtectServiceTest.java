/*
 * Calls ProtectService through IService as a bound client would: bind runs onCreate, takes the
 * binder from onBind and wraps it with Stub.asInterface, so every call passes through the AIDL
 * stub. getInfo must return the same JSON as the daemon's info action, and startStreamApp turns
 * its query-string argument into launcher extras.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.dcloud.StreamTestBase;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.util.BaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Issue 8: the AIDL IService that other apps bind to.
 */
public class ProtectServiceTest extends StreamTestBase {
	private IService service;

	@Before
	public void bind() {
		Intent intent = new Intent(app, ProtectService.class);
		service = IService.Stub.asInterface(Robolectric.buildService(ProtectService.class, intent).create().get().onBind(intent));
	}

	@Test
	public void getInfoListsVersionsAndTheActiveAndOtherRunningApps() throws Exception {
		BaseInfo.sBaseVersion = "9.9";
		BaseInfo.sLastRunApp = "app1";
		running("app1", "app2");
		assertEquals("{\"ret\":0,\"ver\":\"1.0.0\",\"pname\":\"io.dcloud.streamapp\",\"vb\":\"9.9\","
				+ "\"active\":{\"appid\":\"app1\"},\"unactive\":[{\"appid\":\"app2\"}]}", service.getInfo());
	}

	@Test
	public void startStreamAppOpensTheLauncherWithNameAndExtras() throws Exception {
		// The third argument is parsed as a query string: __am=f becomes false, the launcher extra
		// is fixed to "scheme", and without __adurl no first-web URL is set.
		service.startStreamApp("app1", "App One", "__sc=auto&__am=f&extras=e1");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StreamAppMainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("app1", started.getStringExtra("appid"));
		assertEquals("App One", started.getStringExtra("__name__"));
		assertEquals("scheme", started.getStringExtra("__launcher__"));
		assertEquals("auto", started.getStringExtra("__sc"));
		assertFalse(started.getBooleanExtra("__am", true));
		assertEquals("e1", started.getStringExtra("__extras__"));
		assertFalse(started.hasExtra("__first_web_url__"));
	}

	@Test
	public void startStreamAppWithoutAppidStartsNothing() throws Exception {
		// An empty appid starts nothing and throws nothing.
		service.startStreamApp("", "App One", "__sc=auto");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
