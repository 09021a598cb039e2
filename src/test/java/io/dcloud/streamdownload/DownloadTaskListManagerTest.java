/*
 * Tests the singleton download queue in DownloadTaskListManager: how many tasks run at once,
 * priority order, re-scheduling a known URL, removal, and holding tasks back while the launch page
 * loads. The @Before installs a raw server whose handler blocks on the shared gate, so every
 * download through raw.base() stays in flight. That lets list and priorities read the manager's
 * private lists by reflection in the middle of a run. Each test that sets
 * BaseInfo.sLoadingLaunchePage clears it and then calls insertWaitingTasks to release what it held
 * back.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.DownloadTaskListManager.DownloadTaskInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Issue 5: the download queue. Requests to the raw server are held until the test ends. */
public class DownloadTaskListManagerTest extends DownloadTestBase {
	private DownloadTaskListManager mgr;

	@Before
	public void holdingServer() throws Exception {
		// The manager is one shared instance; the base class @After waits until its kernel
		// executor has no active threads before the next test starts.
		mgr = DownloadTaskListManager.getInstance();
		// Each request blocks until gate opens, which happens at the latest in @After, and then
		// gets 200 with a one-byte body, so a task stays in mDownloadingTasks for the whole test.
		raw((n, req, s) -> {
			gate.await(30, TimeUnit.SECONDS);
			reply(s, "200 OK", "x".getBytes());
		});
	}

	/**
	 * The target is the URL's last path segment under the app folder "queue", so raw.base() + "f2"
	 * is saved to queue/f2.
	 */
	private DownloadTaskInfo info(String url, int priority) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		return new DownloadTaskInfo(url, appFile("queue", name).getPath(), priority, "", cb);
	}

	/**
	 * URLs are f0, f1, … in argument order, so the task at index i has priority priorities[i].
	 */
	private List<DownloadTaskInfo> infos(int... priorities) {
		List<DownloadTaskInfo> list = new ArrayList<>();
		for (int i = 0; i < priorities.length; i++) {
			list.add(info(raw.base() + "f" + i, priorities[i]));
		}
		return list;
	}

	/**
	 * getField returns Object, hence the unchecked cast to the list type.
	 */
	@SuppressWarnings("unchecked")
	private List<FileDownloadTask> list(String name) throws Exception {
		return (List<FileDownloadTask>) getField(mgr, name);
	}

	/**
	 * Sorted with natural order so the assertions ignore the order in which the manager keeps its
	 * list.
	 */
	private List<Integer> priorities(String name) throws Exception {
		List<Integer> p = new ArrayList<>();
		for (FileDownloadTask t : list(name)) {
			p.add(t.getPriority());
		}
		p.sort(null);
		return p;
	}

	@Test
	public void runsAtMostThreeTasksAtOnce() throws Exception {
		// Five tasks of equal priority: exactly three requests reach the blocking server, and the
		// other two stay waiting.
		mgr.scheduleTasks(app, infos(0, 0, 0, 0, 0));
		assertTrue(runUntil(() -> raw.requests.size() == 3));
		assertEquals(3, list("mDownloadingTasks").size());
		assertEquals(2, list("mWaitingTasks").size());
	}

	@Test
	public void tasksFinishingTogetherRefillTheirSlots() throws Exception {
		// These tasks use the real service, which answers at once, but every callback blocks on
		// gate and so keeps its finishing thread. The test passes only if all five callbacks fire
		// while earlier ones are still blocked, which means starting the fourth and fifth task
		// must not depend on a callback returning.
		List<DownloadTaskInfo> list = new ArrayList<>();
		for (String f : new String[] { "index.html", "second.html", "manifest.json", "js/app.js", "idle/readme.txt" }) {
			DownloadTaskInfo i = info(server.getBaseUrl() + "apps/streamsample/www/" + f, 0);
			i.callback = (u, p, fl, st, c) -> { // holds the finishing thread
				calls.add(new Object[] { u });
				try {
					gate.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			};
			list.add(i);
		}
		mgr.scheduleTasks(app, list);
		assertTrue(runUntil(() -> calls.size() == 5));
	}

	@Test
	public void smallestPriorityNumberRunsFirst() throws Exception {
		// With the flag set, all four tasks wait; after insertWaitingTasks the three smallest
		// numbers, 1, 2 and 5, take the three slots and 9 is left waiting.
		BaseInfo.sLoadingLaunchePage = true;
		mgr.scheduleTasks(app, infos(5, 2, 9, 1));
		BaseInfo.sLoadingLaunchePage = false;
		mgr.insertWaitingTasks();
		assertEquals(Arrays.asList(1, 2, 5), priorities("mDownloadingTasks"));
		assertEquals(Arrays.asList(9), priorities("mWaitingTasks"));
	}

	@Test
	public void knownUrlOnlyGetsItsPriorityChanged() throws Exception {
		BaseInfo.sLoadingLaunchePage = true;
		// A second schedule of the same URL returns true and changes the waiting task's priority
		// from 5 to 1 instead of adding a second task.
		mgr.scheduleTask(app, info(raw.base() + "a", 5));
		assertTrue(mgr.scheduleTask(app, info(raw.base() + "a", 1)));
		assertEquals(Arrays.asList(1), priorities("mWaitingTasks"));

		BaseInfo.sLoadingLaunchePage = false;
		mgr.insertWaitingTasks();
		// Once the task is running, scheduling its URL again changes the running task's priority
		// to 7, and no waiting task appears.
		assertTrue(mgr.scheduleTask(app, info(raw.base() + "a", 7)));
		assertEquals(Arrays.asList(7), priorities("mDownloadingTasks"));
		assertFalse(mgr.hasWaitingTask());
	}

	@Test
	public void removeTaskTakesWaitingTasksOnly() throws Exception {
		// f0 to f2 fill the slots and f3 waits; removeTask refuses the running f0 and removes only
		// the waiting f3.
		mgr.scheduleTasks(app, infos(0, 0, 0, 0));
		assertFalse(mgr.removeTask(raw.base() + "f0"));
		assertTrue(mgr.removeTask(raw.base() + "f3"));
		assertFalse(mgr.hasWaitingTask());
		assertEquals(3, list("mDownloadingTasks").size());
	}

	@Test
	public void loadingLaunchPageHoldsTasksBack() throws Exception {
		BaseInfo.sLoadingLaunchePage = true;
		mgr.scheduleTask(app, info(server.getBaseUrl() + INDEX, 0));
		// This task bypasses the manager and is started by a direct run(), yet it still ends up in
		// mWaitingTasks without sending a request, so run() itself defers to the queue while the
		// flag is set.
		FileDownloadTask started = info(server.getBaseUrl() + "apps/streamsample/www/second.html", 0).createDownloadTask(app);
		started.run();
		assertEquals(2, list("mWaitingTasks").size());
		assertTrue(list("mDownloadingTasks").isEmpty());
		assertTrue(server.getRequests().isEmpty() && calls.isEmpty());

		BaseInfo.sLoadingLaunchePage = false;
		mgr.insertWaitingTasks();
		assertTrue(runUntil(() -> calls.size() == 2));
		assertTrue(appFile("queue", "index.html").exists() && appFile("queue", "second.html").exists());
	}

	@Test
	public void onlyAppstreamjsonFlagMakesStreamJsonTask() {
		// Only the flag decides the class: "appstreamjson" gives a StreamJsonDownloadTask and
		// "appstream" a plain FileDownloadTask.
		DownloadTaskInfo i = info(server.getBaseUrl() + INDEX, 0);
		i.flag = "appstreamjson";
		assertSame(StreamJsonDownloadTask.class, i.createDownloadTask(app).getClass());
		i.flag = "appstream";
		assertSame(FileDownloadTask.class, i.createDownloadTask(app).getClass());
	}
}
