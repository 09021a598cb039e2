/*
 * Tests DaemonService's loopback HTTP server by reading its private serverSocket field for host
 * and port, then sending raw GET requests as another app would. Each query is action=... with
 * parameters: start maps them to extras of an intent for StreamAppMainActivity, info reports
 * versions and running apps, and close answers and stops listening. closeDaemon runs after each
 * test, sending close unless the test already closed or destroyed the daemon, and then destroys
 * the service so the next test can bind the first port again.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.dcloud.StreamTestBase;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.util.BaseInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Issue 8: the localhost HTTP daemon, called over loopback as another app would.
 */
public class DaemonServiceTest extends StreamTestBase {
	/**
	 * Body answered for a successful start and for close.
	 */
	private static final String OK = "{\"ret\":\"0\",\"des\":\"OK\"}";
	private ServiceController<DaemonService> daemon;
	private InetAddress host;
	private int port;
	/**
	 * Set by get when close was sent, or by destroyStopsListening, so closeDaemon does not connect
	 * to a server that no longer listens, which would throw ConnectException.
	 */
	private boolean closed;

	private void start() throws Exception {
		daemon = Robolectric.buildService(DaemonService.class).create();
		// The listener is created on a background thread, so the field is polled until it is set.
		assertTrue(runUntil(() -> getField(daemon.get(), "serverSocket") != null));
		ServerSocket listener = (ServerSocket) getField(daemon.get(), "serverSocket");
		host = listener.getInetAddress();
		port = listener.getLocalPort();
	}

	@After
	public void closeDaemon() throws Exception {
		if (daemon != null) {
			if (!closed) {
				get("action=close");
			}
			daemon.destroy();
		}
	}

	/** Sends GET /QUERY on a raw socket and returns the body of the answer ("" when none). */
	private String get(String query) throws IOException {
		// Each request uses a new connection; readAllBytes returns only when the daemon closes it,
		// and the 20 second timeout makes a stuck answer fail instead of hang.
		try (Socket s = new Socket(host, port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(("GET /" + query + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Recorded only after the answer was read, so a failed close still lets closeDaemon
			// try again.
			closed |= query.equals("action=close");
			// The body starts after the first blank line; with no separator, as when the daemon
			// closes without answering, the whole answer is returned, which is "" in that case.
			int body = answer.indexOf("\r\n\r\n");
			return body < 0 ? answer : answer.substring(body + 4);
		}
	}

	/**
	 * The start may be posted after the answer, so the recorded intent is polled; the array lets
	 * the lambda keep it. Returns null if polling times out.
	 */
	private Intent nextStartedActivity() throws Exception {
		Intent[] started = new Intent[1];
		runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void startOpensTheLauncherWithTheMappedExtras() throws Exception {
		start();
		// 13137 is the first port tried; takesTheNextPortWhenTheFirstIsTaken shows 13138 when it
		// is busy.
		assertEquals(13137, port);
		// __adurl arrives encoded and must come out decoded in __first_web_url__ and also set
		// __start_first_web__; __am=t becomes boolean true.
		assertEquals(OK, get("action=start&appid=app1&__am=t&__sc=force&__adurl=http%3A%2F%2Fad.example%2Fp%3Fq%3D1"
				+ "&extras=e1&launcher=desktop"));
		Intent started = nextStartedActivity();
		assertEquals(StreamAppMainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("app1", started.getStringExtra("appid"));
		assertEquals("desktop", started.getStringExtra("__launcher__"));
		assertTrue(started.getBooleanExtra("__am", false));
		assertEquals("force", started.getStringExtra("__sc"));
		assertEquals("http://ad.example/p?q=1", started.getStringExtra("__first_web_url__"));
		assertTrue(started.getBooleanExtra("__start_first_web__", false));
		assertEquals("e1", started.getStringExtra("__extras__"));
	}

	@Test
	public void startWithoutAppidAnswersAnErrorAndStartsNothing() throws Exception {
		start();
		assertEquals("{\"ret\":\"1\",\"des\":\"no appid\"}", get("action=start&appid="));
		assertEquals(OK, get("action=close"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unknownActionGetsNoAnswerAndTheDaemonKeepsServing() throws Exception {
		start();
		// An unknown action gets an empty answer, and the later close still being answered shows
		// the daemon kept serving.
		assertEquals("", get("action=bogus&appid=app1"));
		assertEquals(OK, get("action=close"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void infoListsVersionsAndTheActiveAndOtherRunningApps() throws Exception {
		// sBaseVersion comes back as "vb", sLastRunApp as "active", and every other running app
		// under "unactive".
		BaseInfo.sBaseVersion = "9.9";
		BaseInfo.sLastRunApp = "app1";
		running("app1", "app2");
		start();
		assertEquals("{\"ret\":0,\"ver\":\"1.0.0\",\"pname\":\"io.dcloud.streamapp\",\"vb\":\"9.9\","
				+ "\"active\":{\"appid\":\"app1\"},\"unactive\":[{\"appid\":\"app2\"}]}", get("action=info"));
	}

	@Test
	public void closeAnswersOkAndStopsListening() throws Exception {
		start();
		assertEquals(OK, get("action=close"));
		try {
			// ConnectException is the expected result; a successful connect falls through to the
			// AssertionError.
			new Socket(host, port).close();
			throw new AssertionError("still listening on " + port);
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void destroyStopsListening() throws Exception {
		start();
		daemon.destroy();
		// Marks the daemon as already gone so closeDaemon skips both close and destroy.
		closed = true;
		daemon = null;
		// Gives the server thread time to close its socket after destroy.
		Thread.sleep(500);
		try {
			new Socket(host, port).close();
			throw new AssertionError("still listening on " + port);
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void takesTheNextPortWhenTheFirstIsTaken() throws Exception {
		// Occupies 13137 on localhost for the whole test, forcing the daemon onto the next port.
		try (ServerSocket taken = new ServerSocket(13137, 50, InetAddress.getByName("localhost"))) {
			start();
			assertEquals(13138, port);
		}
	}
}
