/*
 * Capability checks that hinge on whether ShortcutManager is available, and for creation also on
 * launcher pin support.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.pm.ShortcutManager;

/**
 * 桌面快捷方式能力判断
 */
public class ShortcutCreateUtil {
	public static boolean canCreateShortcut(Context context) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		return sm != null && sm.isRequestPinShortcutSupported();
	}

	/**
	 * 删除应用时桌面会随之移除快捷方式（禁用固定的快捷方式即从桌面移除）
	 */
	public static boolean isDeleteLaucher(Context context) {
		// True whenever the service exists; pin support is not checked here.
		return context.getSystemService(ShortcutManager.class) != null;
	}

	/**
	 * 系统不提供快捷方式服务
	 */
	public static boolean isDisableShort(Context context) {
		return context.getSystemService(ShortcutManager.class) == null;
	}
}
