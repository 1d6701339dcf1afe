/*
 * Builds a dialog holding one horizontal row of square colour views: the caller's initial colour
 * on the left, then the eight colours of COLORS. Each view's click hands its own colour to the
 * caller's listener and then dismisses the dialog.
 */
package com.bramerel.stickers.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches, the initial colour first; a tap reports the colour and closes.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

	public ColorPickerDialog(Context context, int initialColor,
			final OnColorSelectedListener listener) {
		super(context);
		LinearLayout row = new LinearLayout(context);
		// The side is 40 dp in pixels. On a density 2.0 screen it is (int)(40 * 2.0) = 80 px, and
		// the cast drops any fraction.
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		// Starting at -1 adds one pass for the initial colour ahead of COLORS, so the row holds
		// COLORS.length + 1 swatches, nine here.
		for (int i = -1; i < COLORS.length; i++) {
			final int color = i < 0 ? initialColor : COLORS[i];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, while the dialog is still showing.
					listener.onColorSelected(color);
					dismiss();
				}
			});
			row.addView(swatch, new LinearLayout.LayoutParams(size, size));
		}
		setContentView(row);
	}
}
