/*
 * Pins, disables and looks up launcher shortcuts through ShortcutManager, with the appid as
 * shortcut id. createShortcutToDeskTop builds a launch Intent for a given activity class that
 * carries the appid and optional JSON extras, asks the launcher to pin it, and may show a toast.
 * Removal disables and drops the shortcut by the same id, and hasShortcut matches enabled pinned
 * shortcuts by label.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONObject;

/**
 * 通过ShortcutManager创建/移除桌面快捷方式，快捷方式id即appid
 */
public class ShortCutUtil {
	public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon, String className,
			JSONObject extra, boolean toast) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		// Returns false without asking when the launcher cannot pin shortcuts.
		if (sm == null || !sm.isRequestPinShortcutSupported()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(context.getPackageName(), className);
		intent.putExtra("appid", appid);
		// These extras let the started activity tell a shortcut start from others and know which
		// app to open; extra JSON travels as a string under __extras__.
		intent.putExtra("from_short_cut_start", true);
		intent.putExtra("short_cut_appid", appid);
		if (extra != null) {
			intent.putExtra("__extras__", extra.toString());
		}
		ShortcutInfo info = new ShortcutInfo.Builder(context, appid)
				.setShortLabel(TextUtils.isEmpty(name) ? appid : name)
				.setIcon(icon != null ? Icon.createWithBitmap(icon) : Icon.createWithResource(context, android.R.drawable.sym_def_app_icon))
				.setIntent(intent).build();
		// true only means the pin request was accepted; the user can still decline it in the
		// launcher's dialog.
		boolean ret = sm.requestPinShortcut(info, null);
		if (ret && toast) {
			runShortCutToast(context);
		}
		return ret;
	}

	public static void removeShortcutFromDeskTop(Context context, String appid, String name, String className, JSONObject extra) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		if (sm != null) {
			// Pinned shortcuts cannot be deleted by the app, so disabling is what takes them out
			// of use; removeDynamicShortcuts also clears any dynamic shortcut with the same id.
			sm.disableShortcuts(Collections.singletonList(appid));
			sm.removeDynamicShortcuts(Collections.singletonList(appid));
		}
	}

	public static boolean hasShortcut(Context context, String name) {
		ShortcutManager sm = context.getSystemService(ShortcutManager.class);
		if (sm != null && name != null) {
			for (ShortcutInfo info : sm.getPinnedShortcuts()) {
				// Matches by label, not id, so any other enabled pinned shortcut of this app with
				// the same label also counts.
				if (info.isEnabled() && name.equals(String.valueOf(info.getShortLabel()))) {
					return true;
				}
			}
		}
		return false;
	}

	public static void runShortCutToast(Context context) {
		Toast.makeText(context.getApplicationContext(), "已创建桌面快捷方式", Toast.LENGTH_SHORT).show();
	}
}
