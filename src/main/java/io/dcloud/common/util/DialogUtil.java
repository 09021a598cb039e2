/*
 * Creates AlertDialog builders with the device default light alert theme, so dialogs look the same
 * whatever theme the activity uses.
 */
package io.dcloud.common.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
	public static AlertDialog.Builder initDialogTheme(Activity activity) {
		return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
