/*
 * Builds the dialog with the CustomProgressDialog style and layout, centred in its window;
 * setMessage depends on the loading text view of the layout that createDialog sets.
 */
package com.valtebex.yfhybus.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.valtebex.yfhybus.R;

/**
 * Loading dialog: a spinner and a message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * Returns the dialog itself, so the call can be chained, for example with show().
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(strMessage);
		return this;
	}
}
