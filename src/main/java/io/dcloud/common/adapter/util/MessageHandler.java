/*
 * Runs callbacks on the main thread: sendMessage wraps an IMessages and its argument in a Runnable
 * and posts it, optionally delayed, to one lazily created main-looper Handler shared by every
 * caller.
 */
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 把任务投递到主线程执行
 */
public class MessageHandler {
	public interface IMessages {
		void execute(Object pArgs);
	}

	private static Handler sHandler = null;

	/**
	 * Synchronized so that concurrent first calls create only one Handler; a cached Handler bound
	 * to some other looper is replaced.
	 */
	private static synchronized Handler handler() {
		if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	public static void sendMessage(IMessages msg, Object args) {
		sendMessage(msg, 0, args);
	}

	public static void sendMessage(final IMessages msg, long delayMillis, final Object args) {
		handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				msg.execute(args);
			}
		}, delayMillis);
	}
}
