/*
 * Wraps a ProgressDialog that the user cannot dismiss by back or by touching outside it. The
 * dialog is created and shown in one call, and hideDialog cancels it.
 */
package com.jalviro.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class UIProgressDialog {
	protected ProgressDialog uiProgressDialog;

	public static UIProgressDialog createDialog(Context context, String title,
			String message) {
		return new UIProgressDialog().showDialog(context, title, message);
	}

	/**
	 * Synchronized so a show and a hide on the same wrapper cannot interleave. An exception while
	 * showing is printed and swallowed, and this is still returned, so hideDialog can be called
	 * afterwards.
	 */
	public synchronized UIProgressDialog showDialog(Context context,
			String title, String message) {
		try {
			uiProgressDialog = new ProgressDialog(context);
			uiProgressDialog.setCancelable(false);
			uiProgressDialog.setCanceledOnTouchOutside(false);
			uiProgressDialog.setTitle(title);
			uiProgressDialog.setMessage(message);
			uiProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public synchronized void hideDialog() {
		try {
			if (null != uiProgressDialog) {
				uiProgressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even if cancel threw, so a second hideDialog does nothing.
		uiProgressDialog = null;
	}
}
