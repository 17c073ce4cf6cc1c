/*
 * Builds a non-cancelable progress dialog with a spinner, owned by the given activity and with an
 * optional icon. The caller still has to show it.
 */
package com.velbetec.common.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public class SpinnerDialogCreator {
	public static ProgressDialog createSpinnerDialog(int iconResId, Activity activity, CharSequence title, CharSequence message) {
		final ProgressDialog progresDialog = new ProgressDialog(activity);
		// A resource ID of 0 means no icon is set.
		if (iconResId != 0) {
			progresDialog.setIcon(iconResId);
		}
		progresDialog.setTitle(title);
		progresDialog.setMessage(message);
		progresDialog.setCancelable(false);
		progresDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progresDialog.setOwnerActivity(activity);
		
		return progresDialog;
	}
}
