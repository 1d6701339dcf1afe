package com.bramerel.stickers.base.loaders;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a decoded photo upright by the orientation its EXIF data records.
 */
public class ExifUtils {

	/** The clockwise rotation in degrees that the file's EXIF orientation asks for. */
	public static int getExifOrientation(String filePath) throws IOException {
		switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static Bitmap rotateBitmap(String filePath, Bitmap bitmap) throws IOException {
		Matrix matrix = new Matrix();
		matrix.postRotate(getExifOrientation(filePath));
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}
}
