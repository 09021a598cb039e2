/*
 * Gives each Robolectric test a fresh setting. It resets the program's singletons and static
 * state, serves a temporary copy of the sample apps from a local stream server whose base URL
 * becomes the service URL property, and initialises storage paths. Helpers wire the download
 * service binder, run the main looper until a condition holds, install the sample as already
 * downloaded, and reach private fields by reflection.
 */
package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.stubs.StreamServer;
import io.dcloud.streamdownload.DownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in stream service over a copy of stubs/apps, points the app's service URL at it,
 * resets the program's singletons between tests and wires the download service for bindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StreamTestBase {
	protected static final String SAMPLE = "streamsample";
	protected Application app;
	protected StreamServer server;
	protected File appsDir;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reset comes first, before anything else in this setup can read the old statics.
		resetStatics();
		// Serving a temporary copy lets a test add served apps, as the retry test does, without
		// touching the source directory.
		appsDir = Files.createTempDirectory("apps").toFile();
		copyDir(new File(System.getProperty("apps", "stubs/apps")).toPath(), appsDir.toPath());
		server = StreamServer.start(appsDir, 0);
		System.setProperty(StringConst.KEY_SERVICE_URL, server.getBaseUrl());
		DeviceInfo.initPath(app);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty(StringConst.KEY_SERVICE_URL);
		System.clearProperty(StringConst.KEY_SERVICE_URL_ALT);
	}

	/** Singletons keep the previous test's context; the program builds them again on demand. */
	protected void resetStatics() throws Exception {
		setStatic(Class.forName("io.dcloud.appstream.db.StreamDao"), "sInstance", null);
		setStatic(Class.forName("io.dcloud.streamdownload.DownloadTaskListManager"), "sInstance", null);
		setStatic(Class.forName("io.dcloud.multiprocess.AppActivityMgr"), "mInstance", null);
		setStatic(Class.forName("io.dcloud.appstream.StreamAppManager"), "sInstance", null);
		setStatic(Class.forName("io.dcloud.streamdownload.utils.AppStreamUtils"), "sAppInfoCache", null);
		// The loader is destroyed only if it is initialised, so it is not carried over from the
		// previous test.
		if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		}
		BaseInfo.sAppIsTests.clear();
		BaseInfo.sLastRunApp = "";
		BaseInfo.sLoadingLaunchePage = false;
		BaseInfo.sWap2AppTemplateVersion = null;
		// This static map would otherwise survive into the next test in the same JVM.
		io.dcloud.streamdownload.W2APreUpdate.mAppIdDownloadUrl.clear();
	}

	/** The apps that AppActivityMgr holds as running, as multi-process slots would leave them. */
	protected void running(String... appids) throws Exception {
		// Only the keys matter. Each value is Object.class, and the LinkedHashMap keeps the appids
		// in the order given.
		Map<String, Class> running = new LinkedHashMap<>();
		for (String appid : appids) {
			running.put(appid, Object.class);
		}
		Field field = AppActivityMgr.class.getDeclaredField("mRunningAppActivities");
		field.setAccessible(true);
		// The field is replaced, not merged, so apps held before this call no longer count as
		// running.
		field.set(AppActivityMgr.getInstance(app), running);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getField(Object target, String name) throws Exception {
		// A Class target means a static lookup. Otherwise the search climbs the superclasses, so
		// private fields declared in a parent are found; NoSuchFieldException is thrown once the
		// chain is exhausted.
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		while (cls != null) {
			try {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Creates the download service as Android would and hands its binder to bindService callers. */
	protected DownloadService wireDownloadService() {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent intent = new Intent(app, DownloadService.class);
		// onBind is called directly and its binder is registered for this intent, so later
		// bindService calls for DownloadService get it without the service being started.
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DownloadService.class), binder);
		return service;
	}

	/** Runs the main looper while the download threads work, until the condition holds or 20 s pass. */
	protected boolean runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling runs whatever has been posted to the main looper before each check, polling
			// every 10 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		// One last idle and check follow the deadline, so a timeout returns false rather than
		// throwing.
		shadowOf(Looper.getMainLooper()).idle();
		return done.call();
	}

	/** The sample app as a finished download: its files, the complete marker and, if asked, its record. */
	protected void installSample(boolean withRecord) throws Exception {
		copyDir(new File(appsDir, SAMPLE).toPath(), appFile(SAMPLE, "").toPath());
		// After the copy, this leaves an empty _complete marker in the app directory.
		appFile(SAMPLE, "_complete").createNewFile();
		if (withRecord) {
			// The record is a JSON array holding one entry in state 3, stored under the apps key
			// of stream_app_records.
			app.getSharedPreferences("stream_app_records", 0).edit()
					.putString("apps", "[{\"appid\":\"" + SAMPLE + "\",\"name\":\"Stream Sample\",\"state\":3}]").commit();
		}
	}

	protected File appFile(String appid, String rel) {
		// This reads BaseInfo.sBaseFsAppsPath at each call, so it only makes sense after
		// startServer. An empty rel gives the app directory itself.
		return new File(BaseInfo.sBaseFsAppsPath + appid + "/" + rel);
	}

	protected static void copyDir(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Relativising and resolving through a string lets the two paths come from
				// different file systems. The walk visits a directory before its contents, and
				// existing files are overwritten.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
