/*
 * Process-wide singleton around a cached thread pool; added tasks run on reused or new threads
 * with no bound on their number.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadPool {
	private static ThreadPool sSelf = null;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	/**
	 * Synchronized so only one instance, and so one pool, is ever created.
	 */
	public static synchronized ThreadPool self() {
		if (sSelf == null) {
			sSelf = new ThreadPool();
		}
		return sSelf;
	}

	public void addThreadTask(Runnable task) {
		mExecutor.execute(task);
	}
}
