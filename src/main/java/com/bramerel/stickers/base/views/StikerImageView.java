package com.bramerel.stickers.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.bramerel.stickers.base.EditorActivity;

/**
 * Shows a StikerDrawable. In NONE touch moves, zooms and turns it; in ERASE and HEALING it draws
 * erase or restore strokes in the sticker bitmap's own coordinates; while text is entered a touch
 * places the text.
 */
public class StikerImageView extends BaseImageView {

	public enum STIKER_STATE {
		NONE, ERASE, HEALING
	}

	public boolean IS_TEXT_ENTERED = false;
	private STIKER_STATE state = STIKER_STATE.NONE;
	private int brushSize;

	public StikerImageView(Context context) {
		super(context);
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		drawable = new StikerDrawable(getContext(), bitmap);
		invalidate();
	}

	private StikerDrawable stiker() {
		return (StikerDrawable) drawable;
	}

	public void setState(STIKER_STATE state) {
		this.state = state;
	}

	/** The brush width on screen, in pixels. */
	public void setSeekBarProgress(int progress) {
		brushSize = progress;
	}

	public void flipImage() {
		stiker().setFlip(!stiker().isFlip());
		invalidate();
	}

	public void setText(String text) {
		stiker().setText(text);
		invalidate();
	}

	public int getTextSize() {
		return stiker().getTextSize();
	}

	public void setTextSize(int size) {
		stiker().textSize = size;
		invalidate();
	}

	public void setTextColor(int color) {
		stiker().setTextColor(color);
	}

	public float getXPoint() {
		return stiker().getXPoint();
	}

	public float getYPoint() {
		return stiker().getYPoint();
	}

	/** Keeps the current text where it stands before new text is typed. */
	public void addTextPaths() {
		stiker().addTextPaths();
	}

	/** New text starts at the centre until a touch places it. */
	public void resetPoint() {
		stiker().x = 0f;
		stiker().y = 0f;
	}

	public void setPointsAfterScaling(float ratio, float displacementX, float displacementY) {
		stiker().setPointsAfterScaling(ratio, displacementX, displacementY);
	}

	public void setTextPaintSize(float ratio) {
		stiker().setTextPaintSize(ratio);
	}

	public void setTextPaintOriginalSize() {
		stiker().setTextPaintOriginalSize();
	}

	public void mergeDraw(Canvas canvas) {
		stiker().mergeDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawable == null) {
			return false;
		}
		int action = event.getActionMasked();
		if (IS_TEXT_ENTERED) {
			stiker().setPoints(event.getX(), event.getY());
		} else if (state == STIKER_STATE.NONE) {
			// A touch that starts off the sticker goes through to the photo below.
			if (action == MotionEvent.ACTION_DOWN
					&& !getDrawableBoundsInCanvas().contains(event.getX(), event.getY())) {
				return false;
			}
			transform(event, true);
		} else {
			Matrix matrix = drawable.getImageMatrix();
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			float[] point = { event.getX(), event.getY() };
			inverse.mapPoints(point);
			// The drawable mirrors x to width - x when flipped.
			if (stiker().isFlip()) {
				point[0] = drawable.getIntrinsicWidth() - point[0];
			}
			int width = Math.max(1, Math.round(brushSize / matrix.mapRadius(1f)));
			boolean restore = state == STIKER_STATE.HEALING;
			if (action == MotionEvent.ACTION_DOWN) {
				stiker().startPath(new PointF(point[0], point[1]), width, restore);
				if (!restore) {
					((EditorActivity) getContext()).enableHealing();
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				stiker().addPath(new PointF(point[0], point[1]), width, restore);
			}
		}
		invalidate();
		return true;
	}
}
