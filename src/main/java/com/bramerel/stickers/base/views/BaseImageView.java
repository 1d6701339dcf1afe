package com.bramerel.stickers.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a BaseDrawable through the drawable's own matrix; touch pans and zooms it unless locked.
 */
public class BaseImageView extends View {

	public enum BASE_STATE {
		NONE
	}

	protected BaseDrawable drawable;
	private BASE_STATE state;
	private boolean lockTouch;

	private final PointF last = new PointF();
	private float lastDistance;
	private float lastAngle;

	public BaseImageView(Context context) {
		super(context);
	}

	public void setBitmap(Bitmap bitmap) {
		drawable = new BaseDrawable(bitmap);
		invalidate();
	}

	public BaseDrawable getDrawable() {
		return drawable;
	}

	public Matrix getDrawableMatrix() {
		return drawable.getImageMatrix();
	}

	public Canvas getDrawableCanvas() {
		return drawable.getCanvas();
	}

	public RectF getDrawableBoundsInCanvas() {
		RectF bounds = new RectF();
		drawable.transformRectToBounds(bounds, drawable.getImageMatrix());
		return bounds;
	}

	/**
	 * Centres the image in the view, scaled down where it would not fit whole. Before the view has
	 * a size this waits for onSizeChanged.
	 */
	public void centeringImage() {
		if (drawable != null && getWidth() > 0) {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			float scale = Math.min(1f, Math.min((float) getWidth() / width, (float) getHeight() / height));
			Matrix matrix = drawable.getImageMatrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centeringImage();
	}

	/** Touch acts on the image only once it is in the NONE state. */
	public void setState(BASE_STATE state) {
		this.state = state;
		invalidate();
	}

	public void setLockTouch(boolean lockTouch) {
		this.lockTouch = lockTouch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lockTouch || state != BASE_STATE.NONE) {
			return false;
		}
		transform(event, false);
		return true;
	}

	/**
	 * One finger moves the image; two zoom it about their midpoint, and turn it too when rotate
	 * is set.
	 */
	protected void transform(MotionEvent event, boolean rotate) {
		Matrix matrix = drawable.getImageMatrix();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_UP) {
			// The finger that stays goes on moving the image from where it is.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stays), event.getY(stays));
			lastDistance = 0;
		} else if (event.getPointerCount() > 1) {
			float dx = event.getX(1) - event.getX(0);
			float dy = event.getY(1) - event.getY(0);
			float midX = (event.getX(0) + event.getX(1)) / 2;
			float midY = (event.getY(0) + event.getY(1)) / 2;
			float distance = (float) Math.hypot(dx, dy);
			float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			if (action == MotionEvent.ACTION_MOVE && lastDistance > 0) {
				matrix.postTranslate(midX - last.x, midY - last.y);
				matrix.postScale(distance / lastDistance, distance / lastDistance, midX, midY);
				if (rotate) {
					matrix.postRotate(angle - lastAngle, midX, midY);
				}
			}
			last.set(midX, midY);
			lastDistance = distance;
			lastAngle = angle;
		} else {
			if (action == MotionEvent.ACTION_MOVE) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
			}
			last.set(event.getX(), event.getY());
		}
		invalidate();
	}
}
