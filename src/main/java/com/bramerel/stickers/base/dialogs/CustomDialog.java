/*
 * Shows a dialog built from custom_dialog whose replace, merge and cancel buttons all share the
 * caller's one click listener, so that listener must tell them apart by the view it receives.
 */
package com.bramerel.stickers.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bramerel.stickers.base.R;

/**
 * The replace / merge / cancel choice; every button reports to the one listener.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static CustomDialog show(Context context, View.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.findViewById(R.id.replace_btn).setOnClickListener(listener);
		dialog.findViewById(R.id.merge_btn).setOnClickListener(listener);
		// Nothing here dismisses the dialog on a click; the caller keeps the returned instance to
		// close it.
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(listener);
		dialog.show();
		return dialog;
	}
}
