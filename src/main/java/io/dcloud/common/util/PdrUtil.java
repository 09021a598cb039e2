/*
 * Treats null, an empty string, and anything whose toString is the literal null as empty.
 */
package io.dcloud.common.util;

public class PdrUtil {
	public static boolean isEmpty(Object o) {
		return o == null || "".equals(o.toString()) || "null".equals(o.toString());
	}
}
