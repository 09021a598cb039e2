/*
 * Shared fixture for the download tests. It records every DownloadTaskCallback call in calls,
 * provides a loopback RawServer whose per-test Handler writes replies by hand, and has helpers to
 * read the last result and compare files with the app sources. Handlers and callbacks can block on
 * gate. The @After sets the launch-page flag, opens gate, waits for the manager's executor to go
 * idle and closes the raw socket, in that order.
 */
package io.dcloud.streamdownload;

import io.dcloud.StreamTestBase;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;

/** Download tests: a callback recorder, a raw loopback server for odd answers, cleanup of held requests. */
public abstract class DownloadTestBase extends StreamTestBase {
	static final String INDEX = "apps/streamsample/www/index.html";
	/** Held raw requests wait on this; released at the latest after the test. */
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Synchronized because callbacks arrive on download threads while the test thread polls its
	 * size.
	 */
	final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Stores the five callback arguments in order; result() reads positions 3 and 4, and lastUrl()
	 * reads position 0.
	 */
	final DownloadTaskCallback cb = (u, p, f, s, c) -> calls.add(new Object[] { u, p, f, s, c });
	RawServer raw;

	interface Handler {
		/**
		 * n is the zero-based arrival index of this request among the server's requests.
		 */
		void handle(int n, String request, Socket s) throws Exception;
	}

	@After
	public void releaseAndStopRaw() throws Exception {
		BaseInfo.sLoadingLaunchePage = true; // nothing more is dispatched while held tasks finish
		gate.countDown();
		// A null field means no test code created the manager, so there is no executor to wait
		// for.
		Object mgr = getField(DownloadTaskListManager.class, "sInstance");
		if (mgr != null) {
			ThreadPoolExecutor ex = (ThreadPoolExecutor) getField(mgr, "mKernelExecutor");
			// The result of runUntil is ignored, so cleanup continues even if threads are still
			// active when it gives up.
			runUntil(() -> ex.getActiveCount() == 0);
		}
		if (raw != null) {
			// Closing the server socket makes the pending accept throw, which ends the accept
			// loop.
			raw.ss.close();
		}
	}

	/** "status/code" of the last callback. */
	String result() {
		Object[] c = calls.get(calls.size() - 1);
		return c[3] + "/" + c[4];
	}

	String lastUrl() {
		return (String) calls.get(calls.size() - 1)[0];
	}

	byte[] source(String rel) throws IOException {
		// Drops the "apps/" prefix, so "apps/streamsample/www/index.html" is read from
		// appsDir/streamsample/www/index.html.
		return Files.readAllBytes(new File(appsDir, rel.substring("apps/".length())).toPath());
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(Socket s, String statusAndHeaders, byte[] body) throws IOException {
		OutputStream o = s.getOutputStream();
		// Content-Length is taken from the body and Connection: close prevents socket reuse.
		// statusAndHeaders may carry extra header lines after the status, as the redirect test's
		// "302 Found\r\nLocation: …" does.
		o.write(("HTTP/1.1 " + statusAndHeaders + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		o.write(body);
		o.flush();
	}

	RawServer raw(Handler h) throws IOException {
		return raw = new RawServer(h);
	}

	/** One thread per connection; hands the request head to the handler, closes the socket afterwards. */
	static class RawServer {
		/**
		 * Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 50.
		 */
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());

		RawServer(Handler h) throws IOException {
			Thread t = new Thread(() -> {
				while (!ss.isClosed()) {
					try {
						Socket s = ss.accept();
						// One thread per connection, so a handler blocked on gate does not stop
						// later connections from being accepted.
						new Thread(() -> serve(h, s)).start();
					} catch (IOException e) {
						// closed
					}
				}
			});
			// A daemon thread, so an accept loop that is still running never keeps the JVM alive.
			t.setDaemon(true);
			t.start();
		}

		private void serve(Handler h, Socket s) {
			try (s) {
				StringBuilder head = new StringBuilder();
				InputStream in = s.getInputStream();
				// Reads one byte at a time up to the blank line that ends the headers, so no body
				// byte is consumed; a client that closes first is dropped without being recorded.
				while (head.indexOf("\r\n\r\n") < 0) {
					int c = in.read();
					if (c < 0) {
						return;
					}
					head.append((char) c);
				}
				int n;
				// Numbering and adding under one lock keeps n equal to the request's index in
				// requests even when connections arrive together.
				synchronized (requests) {
					n = requests.size();
					requests.add(head.toString());
				}
				h.handle(n, head.toString(), s);
			} catch (Exception e) {
				// the client went away
			}
		}

		String base() {
			return "http://127.0.0.1:" + ss.getLocalPort() + "/";
		}
	}
}
