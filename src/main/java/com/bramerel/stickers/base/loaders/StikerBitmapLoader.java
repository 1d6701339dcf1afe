/*
 * Decodes a sticker image from the assets in two passes on a background thread. The first pass
 * reads only the bounds, and the second decodes with a sample size chosen against a square of
 * stiker_preffered pixels per side. onPostExecute then hands the bitmap to the sticker view and
 * centres it, if that view is still reachable.
 */
package com.bramerel.stickers.base.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.bramerel.stickers.base.R;
import com.bramerel.stickers.base.views.StikerImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads a sticker from the assets off the UI thread, downsampled toward stiker_preffered, and
 * shows it centred on the sticker view.
 */
public class StikerBitmapLoader extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Weak, so a pending task does not keep the view in memory; once the view is collected, the
	 * result is dropped.
	 */
	private final WeakReference<StikerImageView> imageViewReference;
	private final Context context;
	private final PointF preferredSize;

	public StikerBitmapLoader(Context context, StikerImageView imageView) {
		// The application context outlives the activity, so asset access still works after the
		// activity finishes.
		this.context = context.getApplicationContext();
		imageViewReference = new WeakReference<>(imageView);
		float wh = context.getResources().getInteger(R.integer.stiker_preffered);
		preferredSize = new PointF(wh, wh);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// The bounds-only pass fills outWidth and outHeight without allocating pixels. Each
			// decode opens and closes its own stream, so the second pass reads the asset afresh.
			decode(params[0], opt);
			opt.inSampleSize = UriBitmapLoader.getSampleSize(preferredSize,
					new PointF(opt.outWidth, opt.outHeight), true);
			opt.inJustDecodeBounds = false;
			return decode(params[0], opt);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable asset yields null, which onPostExecute skips.
			return null;
		}
	}

	private Bitmap decode(String name, BitmapFactory.Options opt) throws IOException {
		InputStream stream = context.getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(stream, null, opt);
		} finally {
			stream.close();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		StikerImageView imageView = imageViewReference.get();
		if (bitmap != null && imageView != null) {
			imageView.setBitmap(bitmap);
			imageView.centeringImage();
		}
	}
}
