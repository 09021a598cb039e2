/*
 * Calls static methods of an optional push class through reflection and returns null when the
 * class or call is unavailable.
 */
package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * 反射调用可选模块，模块不存在时什么也不做
 */
public class InvokeExecutorHelper {
	public static class QHPushHelper {
		private static final String CLASS_NAME = "io.dcloud.feature.push.QHPushHelper";

		public static Object invoke(String method, Class[] types, Object... args) {
			try {
				Class<?> clz = Class.forName(CLASS_NAME);
				Method m = clz.getMethod(method, types);
				// The receiver is null, so the target must be a public static method.
				return m.invoke(null, args);
			} catch (ClassNotFoundException e) {
				// 推送模块不存在
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public static Object invoke(String method, String arg) {
			// Shortcut for a method that takes a single String argument.
			return invoke(method, new Class[] { String.class }, arg);
		}
	}
}
