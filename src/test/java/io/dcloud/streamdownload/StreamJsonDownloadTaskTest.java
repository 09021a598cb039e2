/*
 * Checks where StreamJsonDownloadTask behaves differently from FileDownloadTask, running it
 * synchronously against the test service. It keeps an existing target only when its length matches
 * the source, throws away a leftover temp file and its record instead of resuming, and, when the
 * alternate base also fails, reports the failure with the alternate URL.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.dcloud.appstream.db.StreamDao;
import io.dcloud.appstream.db.StreamDownloadModel;
import io.dcloud.common.constant.StringConst;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Issue 5: StreamJsonDownloadTask's own rules, against the stand-in service. */
public class StreamJsonDownloadTaskTest extends DownloadTestBase {
	private File target;

	@Before
	public void target() {
		target = appFile(SAMPLE, "www/index.html");
	}

	private void run(String url) {
		// Built directly with the "appstreamjson" flag, the value that makes DownloadTaskInfo
		// choose this class.
		new StreamJsonDownloadTask(app, url, target.getPath(), 0, "appstreamjson", false, cb, SAMPLE, false).run();
	}

	@Test
	public void existingFileOfSameLengthIsReusedOtherwiseReplaced() throws Exception {
		// Same length, different bytes: reuse is decided by length alone, so the x's are kept with
		// 1/1; one byte longer triggers a fresh download (1/0).
		String same = "x".repeat(source(INDEX).length);
		write(target, same);
		run(server.getBaseUrl() + INDEX);
		assertEquals("1/1", result());
		assertEquals(same, read(target));

		write(target, same + "x");
		run(server.getBaseUrl() + INDEX);
		assertEquals("1/0", result());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void leftoverTempFileIsDiscardedNotResumed() throws Exception {
		File tmp = new File(target + ".download");
		write(tmp, "y".repeat(100));
		StreamDownloadModel m = new StreamDownloadModel();
		m.setUrl(tmp.getPath());
		m.setCompleteSize(100);
		m.setLength(source(INDEX).length);
		StreamDao dao = StreamDao.getInstance(app);
		dao.openDateBase();
		dao.insert(m);
		dao.closeDatabase();

		run(server.getBaseUrl() + INDEX); // a resume would ask for bytes=100- and keep the y's
		assertEquals("1/0", result());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));
		assertFalse(tmp.exists());
	}

	@Test
	public void unknownHostTriesAlternateBaseOnce() throws Exception {
		System.setProperty(StringConst.KEY_SERVICE_URL, "http://nohost.invalid/");
		System.setProperty(StringConst.KEY_SERVICE_URL_ALT, server.getBaseUrl());
		run("http://nohost.invalid/" + INDEX);
		assertEquals("1/0", result());
		assertEquals(server.getBaseUrl() + INDEX, lastUrl());
		assertArrayEquals(source(INDEX), Files.readAllBytes(target.toPath()));

		System.setProperty(StringConst.KEY_SERVICE_URL_ALT, "http://nohost2.invalid/");
		run("http://nohost.invalid/" + INDEX);
		// When the alternate base is also unresolvable, the failure is reported as 2/21 with the
		// alternate URL as the last one tried.
		assertEquals("2/21", result());
		assertEquals("http://nohost2.invalid/" + INDEX, lastUrl());
	}
}
