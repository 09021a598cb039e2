/*
 * Runs FileDownloadTask synchronously with run() against the app's download service (server) or a
 * RawServer. It checks the status/code pair from the last callback, the target bytes, the
 * ".download" temp file and the StreamDao record. Per the assertions, success is status 1 with
 * code 0 for a fresh download, or code 1 when an existing non-empty target is kept. A cut-off
 * transfer reports status 2, 404 reports 3/5 and a 500 reports 2/2. Resume state is the temp file
 * next to the target plus a record keyed by the temp path that holds the complete size and the
 * length.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Issue 5: FileDownloadTask run directly against the stand-in service or a raw loopback server. */
public class FileDownloadTaskTest extends DownloadTestBase {
	private File target;

	@Before
	public void target() {
		target = appFile(SAMPLE, "www/index.html");
	}

	private FileDownloadTask task(String url, File file, boolean force) {
		// Priority 0, an empty flag, the given force value, app SAMPLE and the shared recording
		// callback.
		return new FileDownloadTask(app, url, file.getPath(), 0, "", force, cb, SAMPLE, false);
	}

	private StreamDownloadModel record(File tmp) {
		// The database is opened and closed around each lookup; a null result means no record
		// exists for that path.
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		try {
			return dao.isExist(tmp.getPath());
		} finally {
			dao.closeDatabase();
		}
	}

	@Test
	public void freshDownloadLandsAtTarget() throws Exception {
		task(server.getBaseUrl() + INDEX, target, false).run();
		assertEquals("1/0", result());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
		assertFalse(new File(target + ".download").exists());
	}

	@Test
	public void existingNonEmptyTargetIsReusedAndEmptyOneIsNot() throws Exception {
		// With a non-empty target no request is sent and the old content stays (1/1); an emptied
		// target is downloaded again (1/0).
		write(target, "old");
		task(server.getBaseUrl() + INDEX, target, false).run();
		assertEquals("1/1", result());
		assertEquals("old", read(target));
		assertTrue(server.getRequests().isEmpty());

		write(target, "");
		task(server.getBaseUrl() + INDEX, target, false).run();
		assertEquals("1/0", result());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
	}

	/** Also StreamDao: the record is keyed by the temp path, which holds a quote to need SQL parameters. */
	@Test
	public void cutOffTransferResumesWithRange() throws Exception {
		// 400 'a' bytes followed by 600 'b' bytes, so a resume at the wrong offset shows up in the
		// byte comparison.
		byte[] body = new byte[1000];
		Arrays.fill(body, 400, 1000, (byte) 'b');
		Arrays.fill(body, 0, 400, (byte) 'a');
		raw((n, req, s) -> {
			// The first request gets headers promising 1000 bytes but only 400 arrive, and then a
			// reset once gate opens; every later request gets the remaining 600 bytes as 206.
			if (n == 0) {
				OutputStream o = s.getOutputStream();
				o.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				o.write(body, 0, 400);
				o.flush();
				gate.await(30, TimeUnit.SECONDS);
				s.setSoLinger(true, 0); // reset: the JDK client takes a plain close as a clean end
			} else {
				reply(s, "206 Partial Content", Arrays.copyOfRange(body, 400, 1000));
			}
		});
		File file = appFile(SAMPLE, "it's.bin");
		File tmp = new File(file + ".download");
		Thread first = new Thread(task(raw.base() + "f", file, false));
		first.start();
		// Waits until 400 bytes are in the temp file; the target itself stays absent while the
		// transfer is partial.
		assertTrue(runUntil(() -> tmp.length() == 400));
		assertFalse(file.exists());
		gate.countDown();
		first.join(20000);
		assertEquals("2", result().split("/")[0]);
		assertEquals(400, record(tmp).getCompleteSize());

		// The second run sends Range bytes=400- and appends the 600-byte 206 body, giving 400 +
		// 600 = 1000 bytes equal to body; the record and the temp file are then removed.
		task(raw.base() + "f", file, false).run();
		assertEquals("1/0", result());
		assertTrue(raw.requests.get(1).contains("\r\nRange: bytes=400-\r\n"));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertNull(record(tmp));
		assertFalse(tmp.exists());
	}

	/** A cut-off transfer on disk: 300 of 400 bytes in the temp file and its record. */
	private void partialTarget() throws Exception {
		File tmp = new File(target + ".download");
		// 300 'x' bytes differ from the real source, so appending the rest to them would fail the
		// byte comparison.
		write(tmp, "x".repeat(300));
		StreamDownloadModel m = new StreamDownloadModel();
		m.setUrl(tmp.getPath());
		m.setCompleteSize(300);
		m.setLength(400);
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		dao.insert(m);
		dao.closeDatabase();
	}

	@Test
	public void rangeRejectedWith416StartsOver() throws Exception {
		partialTarget();
		File tmp = new File(target + ".download");
		task(server.getBaseUrl() + INDEX, target, false).run(); // the stand-in answers 416 for bytes=300-
		assertEquals("1/0", result());
		// Two requests: the ranged one refused with 416, then a full download from the start,
		// after which the resume record is gone.
		assertEquals(2, server.getRequests().size());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
		assertNull(record(tmp));
	}

	@Test
	public void rangeIgnoredWith200WritesTheWholeBodyFromTheStart() throws Exception {
		partialTarget();
		// The server ignores the Range header and sends the whole file with 200, so the task must
		// write from byte 0 instead of appending after the 300 x's.
		raw((n, req, s) -> reply(s, "200 OK", source(INDEX)));
		task(raw.base() + "f", target, false).run();
		assertEquals("1/0", result());
		assertTrue(raw.requests.get(0).contains("\r\nRange: bytes=300-\r\n"));
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void notFoundReports3AndOtherErrors2() throws Exception {
		task(server.getBaseUrl() + "apps/streamsample/www/missing.html", target, false).run();
		// A missing page on the service maps to 3/5 and a raw 500 maps to 2/2, and neither creates
		// the target.
		assertEquals("3/5", result());
		raw((n, req, s) -> reply(s, "500 Internal Server Error", new byte[0]));
		task(raw.base() + "x", target, false).run();
		assertEquals("2/2", result());
		assertFalse(target.exists());
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		String loc = server.getBaseUrl() + INDEX;
		raw((n, req, s) -> reply(s, "302 Found\r\nLocation: " + loc, new byte[0]));
		task(raw.base() + "old", target, false).run();
		assertEquals("1/0", result());
		// After a redirect the callback reports the Location URL, not the one requested.
		assertEquals(loc, lastUrl());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void forcedUpdateReplacesTarget() throws Exception {
		write(target, "old");
		task(server.getBaseUrl() + INDEX, target, true).run();
		assertEquals("1/0", result());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
		// force=true downloads even though the target exists; the folder then holds only
		// index.html, so no temp file is left behind.
		assertEquals(Arrays.asList("index.html"), Arrays.asList(target.getParentFile().list()));
	}

	@Test
	public void unknownHostRetriesOnAlternateBase() throws Exception {
		// Both base URLs come from system properties. The ".invalid" host never resolves, and the
		// callback shows the same path retried on the alternate base.
		System.setProperty(StringConst.KEY_SERVICE_URL, "http://nohost.invalid/");
		System.setProperty(StringConst.KEY_SERVICE_URL_ALT, server.getBaseUrl());
		task("http://nohost.invalid/" + INDEX, target, false).run();
		assertEquals("1/0", result());
		assertEquals(server.getBaseUrl() + INDEX, lastUrl());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void timeoutRetriesOnAlternateBase() throws Exception {
		raw((n, req, s) -> gate.await(30, TimeUnit.SECONDS)); // never answers: the 10 s read timeout hits
		System.setProperty(StringConst.KEY_SERVICE_URL, raw.base());
		System.setProperty(StringConst.KEY_SERVICE_URL_ALT, server.getBaseUrl());
		task(raw.base() + INDEX, target, false).run();
		assertEquals("1/0", result());
		assertEquals(server.getBaseUrl() + INDEX, lastUrl());
		// Only one request reached the raw server, so the timeout is not retried on the same base.
		assertEquals(1, raw.requests.size());
	}
}
