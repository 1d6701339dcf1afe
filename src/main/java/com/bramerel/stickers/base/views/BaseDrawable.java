/*
 * Draws a bitmap through a Matrix as a Drawable. On each bounds change the matrix is rebuilt to
 * stretch the bitmap, not keeping its aspect ratio, so it fills the bounds exactly; callers may
 * swap in their own matrix until the next bounds change. A mutable bitmap also gets a Canvas so it
 * can be drawn into in place. transformRectToBounds gives the axis-aligned box that the bitmap's
 * rectangle covers under any matrix.
 */
package com.bramerel.stickers.base.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class BaseDrawable extends Drawable {
	String TAG = "BaseDrawable";
	protected final Bitmap mBitmap;
	protected final Paint bitmapPaint;
	protected Matrix matrix;
	private Canvas mCanvas;

	private final int mBitmapWidth;
	private final int mBitmapHeight;

	private RectF mRectF;

	public BaseDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		try {
			// A Canvas can only wrap a mutable bitmap, so immutable ones get none and getCanvas
			// returns null.
			mCanvas = mBitmap.isMutable() ? new Canvas(mBitmap) : null;
		} catch (Exception e) {
			mCanvas = null;
		}

		matrix = new Matrix();
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();

		mRectF = new RectF(0, 0, mBitmapWidth, mBitmapHeight);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		// SRC replaces destination pixels, alpha included, instead of blending over them.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	public void draw(Canvas canvas) {
		Log.e(TAG, "DRAW IN BASE CANVAS CALLED");
		canvas.drawColor(Color.TRANSPARENT);
		// Save and restore keep the matrix from affecting later drawing on the caller's canvas.
		int saveCount = canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);
		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		Log.e(TAG, "ON BOUNDS CHANGE CALLED");

		int xpad = mBitmapWidth / 2;
		int ypad = mBitmapHeight / 2;

		final int viewWidth2 = bounds.width() / 2;
		final int viewHeight2 = bounds.height() / 2;

		matrix.reset();
		// Pre-operations apply in reverse: a point is scaled about the bitmap's centre first, then
		// translated. Example: bitmap 200 by 100, bounds 400 by 400; pads 100 and 50; scale 2 and
		// 4 about (100, 50) sends (0, 0) to (-100, -150), and translating by (100, 150) gives (0,
		// 0); the far corner (200, 100) ends at (400, 400).
		matrix.preTranslate(viewWidth2 - xpad, viewHeight2 - ypad);
		matrix.preScale((float) bounds.width() / (float) mBitmapWidth, (float) bounds.height() / (float) mBitmapHeight, xpad, ypad);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		bitmapPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmapHeight;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * The matrix is kept by reference, so a later bounds change resets and rewrites the caller's
	 * object.
	 */
	public void setImageMatrix(Matrix m) {
		matrix = m;
	}

	public Matrix getImageMatrix() {
		return matrix;
	}

	public void transformRectToBounds(RectF transform_rect, Matrix transform_matrix) {
		float pts[] = { mRectF.left, mRectF.top, mRectF.right, mRectF.top, mRectF.right, mRectF.bottom, mRectF.left, mRectF.bottom, };

		transform_matrix.mapPoints(pts);

		// Extremes start inverted so the first mapped corner sets all four edges.
		transform_rect.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int i = 0; i < 4; i++) {
			int k = i * 2;
			final float px = pts[k];
			final float py = pts[k + 1];
			if (transform_rect.left > px) {
				transform_rect.left = px;
			}
			if (transform_rect.right < px) {
				transform_rect.right = px;
			}
			if (transform_rect.top > py) {
				transform_rect.top = py;
			}
			if (transform_rect.bottom < py) {
				transform_rect.bottom = py;
			}
		}
	}

	public Canvas getCanvas() {
		return mCanvas;
	}

}
