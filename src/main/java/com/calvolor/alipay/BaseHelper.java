/*
 * Static dialog helpers: a one-button alert whose button only dismisses it, and a progress dialog
 * returned already showing so the caller can dismiss it later.
 */
package com.calvolor.alipay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static void showDialog(Context context, String title, String message, int icon) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", null)
				.show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
