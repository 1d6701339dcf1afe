/*
 * Draws a sticker bitmap through an erase and restore mask, then overlays text. Strokes are built
 * with startPath and addPath; starting a new stroke commits the previous one to a list. Each draw
 * rebuilds a screen-sized mask from all strokes in the drawable's matrix space, draws the bitmap
 * into an offscreen blend bitmap, keeps only the pixels the mask covers, and copies the result
 * onto the canvas. Text is drawn afterwards and is never masked: the text being edited at x, y,
 * then every committed TextPath. mergeDraw resizes both offscreens to a target canvas before
 * drawing into it.
 */
package com.bramerel.stickers.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;

public class StikerDrawable extends BaseDrawable {
	String TAG = "StikerDrawable";
	String text = "";
	int textSize = 40;
	private Paint textPaint;
	private Paint pathPaint;
	private final Paint defPaint;
	int index = 0;
	int textcolor = Color.WHITE;
	private boolean flip;

	private final ArrayList<PathItem> paths = new ArrayList<PathItem>();
	private final ArrayList<TextPath> texts = new ArrayList<TextPath>();

	private PathItem currentPathItem;

	private TextPath currentTextPath;

	/**
	 * The offscreens match the display size until mergeDraw replaces them with ones the size of
	 * its target canvas.
	 */
	private Bitmap blendBitmap;
	private Bitmap maskBitmap;

	private Canvas blendCanvas;
	private Canvas maskCanvas;

	Context mContext;

	public StikerDrawable(Context context, Bitmap bitmap) {
		super(bitmap);
		mContext = context;

		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setDither(true);

		pathPaint.setStyle(Paint.Style.STROKE);

		// SRC makes transparent erase strokes clear mask pixels; with normal blending a fully
		// transparent colour would change nothing.
		pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		defPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		defPaint.setDither(true);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		blendBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blendCanvas = new Canvas(blendBitmap);

		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);

	}

	@Override
	public void draw(Canvas canvas) {

		Log.e(TAG, "DRAW IN STIKER CANVAS CALLED");
		canvas.drawColor(Color.TRANSPARENT);

		if (currentPathItem != null) {
			// The mask is only rebuilt and applied once a stroke exists, so before the first
			// stroke the bitmap shows whole.
			int count = maskCanvas.save();
			maskCanvas.drawColor(Color.BLACK);

			maskCanvas.concat(matrix);
			// The translate applies before the scale, so a point x maps to width minus x,
			// mirroring within the bitmap's width; strokes mirror the same way as the bitmap
			// below.
			maskCanvas.scale(isFlip() ? -1 : 1, 1);
			maskCanvas.translate(isFlip() ? -getIntrinsicWidth() : 0, 0);

			for (PathItem pathItem : paths)
				drawPathPaintForPathItem(maskCanvas, pathItem);

			drawPathPaintForPathItem(maskCanvas, currentPathItem);

			maskCanvas.restoreToCount(count);
		}

		// CLEAR wipes the blend bitmap fully transparent, so nothing from the previous frame
		// remains.
		blendCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		int count = blendCanvas.save();

		blendCanvas.concat(matrix);
		blendCanvas.scale(isFlip() ? -1 : 1, 1);
		blendCanvas.translate(isFlip() ? -getIntrinsicWidth() : 0, 0);

		// The shared paint was left on DST_IN by the previous draw, so SRC is set again here.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		blendCanvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);

		blendCanvas.restoreToCount(count);

		if (currentPathItem != null) {
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// DST_IN keeps blend pixels only where the mask is opaque. The mask is drawn without
			// the matrix because its strokes are already in canvas coordinates.
			blendCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
		}

		canvas.drawBitmap(blendBitmap, 0, 0, defPaint);
		drawText(canvas);
	}

	private void drawText(Canvas canvas) {
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(false);
		textPaint.setDither(false);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);

		textPaint.setColor(textcolor);

		// The stored position is used only when both coordinates are nonzero; otherwise the text
		// is centred on the blend bitmap.
		if (x != 0f && y != 0f)
			canvas.drawText(text, x, y, textPaint);
		else
			canvas.drawText(text, blendBitmap.getWidth() / 2, blendBitmap.getHeight() / 2, textPaint);
		Log.e(TAG, "The size of text array is:::" + texts.size());
		for (TextPath t : texts) {
			textPaint.setColor(t.color);
			textPaint.setTextSize(t.textSize);

			canvas.drawText(t.text, t.x, t.y, textPaint);
		}
	}

	private void drawPathPaintForPathItem(Canvas canvas, PathItem pathItem) {
		// Restore strokes are opaque black and keep the bitmap; erase strokes are fully
		// transparent and cut it away.
		pathPaint.setColor(pathItem.isRestore ? 0xFF000000 : 0x00000000);
		pathPaint.setStrokeWidth(pathItem.strokeWidth);
		canvas.drawPath(pathItem.path, pathPaint);

	}

	/**
	 * The old offscreens are recycled and replaced at the target canvas's size; later draws keep
	 * using these new sizes.
	 */
	public void mergeDraw(Canvas c) {
		int w = c.getWidth();
		int h = c.getHeight();

		blendBitmap.recycle();
		maskBitmap.recycle();
		blendBitmap = null;
		maskBitmap = null;

		blendBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blendCanvas = new Canvas(blendBitmap);

		maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);

		draw(c);
	}

	public void startPath(PointF point, int strokeWidth, boolean isRestore) {
		if (currentPathItem != null) {
			paths.add(currentPathItem);
		}

		// The stroke width and mode are fixed for the whole stroke when it starts.
		currentPathItem = new PathItem(strokeWidth, isRestore);
		currentPathItem.path.moveTo(point.x, point.y);
	}

	/**
	 * Only extends the current stroke with a line; the width and mode arguments are not used, and
	 * before any startPath call it does nothing.
	 */
	public void addPath(PointF point, int strokeWidth, boolean isRestore) {
		if (currentPathItem != null) {
			currentPathItem.path.lineTo(point.x, point.y);
		}
	}

	public void addTextPaths() {
		// Empty text is not committed. index counts commits, so each new TextPath goes at the end
		// of the list.
		if (!text.equals("")) {
			currentTextPath = new TextPath(x, y, text, textSize, textcolor);
			texts.add(index, currentTextPath);
			index++;
		}
	}

	public boolean isFlip() {
		return flip;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	public float x = 0f;
	public float y = 0f;

	public void setPoints(float x, float y) {
		// The stored point sits 50 pixels up and to the left of the point given.
		this.x = x - 50f;
		this.y = y - 50f;
	}

	/**
	 * Example: x 300, displacement 100, ratio 2 gives x 100; a committed text size of 40 becomes
	 * 40/2 + 4, which is 24.
	 */
	public void setPointsAfterScaling(float ratio, float averageDisplacementX, float averageDisplacementY) {
		this.x = (this.x - averageDisplacementX) / ratio;
		this.y = (this.y - averageDisplacementY) / ratio;

		for (int i = 0; i < texts.size(); i++) {
			TextPath tp = texts.get(i);
			tp.x = (tp.x - averageDisplacementX) / ratio;
			tp.y = (tp.y - averageDisplacementY) / ratio;
			tp.textSize = (int) (tp.textSize / ratio + 4);

			texts.set(i, tp);
		}

	}

	public float getXPoint() {
		return this.x;
	}

	public float getYPoint() {
		return this.y;
	}

	public void setTextPaintSize(float ratio) {
		// Example: ratio 2 turns a size of 40 into 20 and sets the paint to 14. drawText resets
		// the paint from the field, so the paint value only holds until the next draw.
		this.textSize = (int) (this.textSize / ratio);
		textPaint.setTextSize((int) (this.textSize / ratio + 4));
	}

	public void setTextPaintOriginalSize() {
		textPaint.setTextSize(this.textSize);
	}

	public void setTextColor(int txtcol) {
		this.textcolor = txtcol;
	}

	public int getTextSize() {
		return this.textSize;
	}

	class PathItem {
		public Path path = new Path();
		public int strokeWidth;
		public boolean isRestore;

		public PathItem(int strokeWidth, boolean isRestore) {
			this.strokeWidth = strokeWidth;
			this.isRestore = isRestore;
		}
	}

	class TextPath {

		String text = "";
		int textSize = 40;
		float x, y;
		int color;

		public TextPath(float x, float y, String text, int textSize, int color) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.textSize = textSize;
			this.color = color;
		}
	}

}
