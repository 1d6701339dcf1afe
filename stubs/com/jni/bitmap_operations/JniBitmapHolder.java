// Replacement for the native JniBitmapHolder library, which no registry serves: it holds a
// bitmap's pixels in Java memory and gives them back as a new mutable bitmap.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
	private int[] pixels;
	private final int width;
	private final int height;

	public JniBitmapHolder(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	/** A mutable ARGB_8888 copy of the held pixels; the holder keeps nothing afterwards. */
	public Bitmap getBitmapAndFree() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		pixels = null;
		return bitmap;
	}
}
