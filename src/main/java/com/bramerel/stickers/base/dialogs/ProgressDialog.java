/*
 * Shows a dialog with the progress_dialog layout, a title and a message line, and returns it so
 * the caller can dismiss it when the work ends.
 */
package com.bramerel.stickers.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.bramerel.stickers.base.R;

/**
 * A spinner with a message that the user cannot dismiss.
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.setTitle(title);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		// Back and outside taps cannot close it, so only a dismiss from code does.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
