/*
 * Saves a bitmap as a PNG on a background thread, then reports the saved file's absolute path, or
 * null on failure or cancellation, to a callback on the UI thread. The file goes into a "Photo
 * Stickers" folder under external storage and is named from the current month, day, year, hour,
 * minute and second. After writing, the media scanner is asked to index it. The two flags given to
 * the constructor are not read here; they are only handed back with the result.
 */
package com.bramerel.stickers.base.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ImageAsyncEcoder extends AsyncTask<Bitmap, Void, String> {

	/**
	 * Callback and context are held weakly so a running save does not keep them alive; if either
	 * has been collected, the result is dropped or the media scan skipped.
	 */
	private final WeakReference<ImageAsyncEcoderCallBack> mCallBackHandler;
	private final WeakReference<Context> mContext;
	private final boolean mThrowDialog;
	private final boolean mThrowShare;

	public ImageAsyncEcoder(Context context, ImageAsyncEcoderCallBack callback, boolean throwShare, boolean throwDialog) {
		mContext = new WeakReference<Context>(context);
		mCallBackHandler = new WeakReference<ImageAsyncEcoderCallBack>(callback);
		mThrowShare = throwShare;
		mThrowDialog = throwDialog;
	}

	@Override
	protected String doInBackground(Bitmap... params) {
		// Only the first bitmap is saved. A collected context still lets the file be written; only
		// the media scan is skipped.
		return savePhoto(params[0], mContext.get());
	}

	@Override
	protected void onCancelled() {
		// A cancelled task reports a null path with the same flags, so the callback handles
		// cancellation and failure alike.
		final ImageAsyncEcoderCallBack callback = mCallBackHandler.get();
		if (callback != null) {
			callback.onEncodeCallback(null, mThrowShare, mThrowDialog);
		}
	}

	/**
	 * A failed save returns null and still calls back, with a null path, as cancellation does.
	 */
	@Override
	protected void onPostExecute(String result) {
		final ImageAsyncEcoderCallBack callback = mCallBackHandler.get();
		if (callback != null) {
			callback.onEncodeCallback(result, mThrowShare, mThrowDialog);
		}
	}

	public static String savePhoto(Bitmap bmp, Context context) {
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(), "Photo Stickers");
		imageFileFolder.mkdir();
		Calendar calendar = Calendar.getInstance();
		StringBuilder date = new StringBuilder();
		// The numbers are appended without padding or separators, so the name is simply their
		// digits in this order.
		date.append(fromInt(calendar.get(Calendar.MONTH))).append(fromInt(calendar.get(Calendar.DAY_OF_MONTH))).append(fromInt(calendar.get(Calendar.YEAR)))
				.append(fromInt(calendar.get(Calendar.HOUR_OF_DAY))).append(fromInt(calendar.get(Calendar.MINUTE)))
				.append(fromInt(calendar.get(Calendar.SECOND)));
		final File imageFileName = new File(imageFileFolder, date + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFileName);
			// PNG is lossless, so the quality argument has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			// The stream is closed before scanning so the scanner reads a complete file.
			out.close();
			scanPhoto(imageFileName.toString(), context);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the stream, if opened, is closed quietly and null is returned in
			// place of a path.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
		return imageFileName.getAbsolutePath();
	}

	private static String fromInt(int val) {
		return String.valueOf(val);
	}

	/**
	 * Each save gets its own connection, held in a one-slot array so the anonymous client can
	 * reach it. onScanCompleted disconnects it.
	 */
	public static void scanPhoto(final String imageFileName, Context context) {
		if (context != null) {
			final MediaScannerConnection[] msConn = new MediaScannerConnection[1];
			msConn[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					// A null MIME type lets the scanner infer the type from the file's extension.
					msConn[0].scanFile(imageFileName, null);
				}

				@Override
				public void onScanCompleted(String path, Uri uri) {
					msConn[0].disconnect();
				}
			});
			// Connecting is asynchronous; the scan starts only once onMediaScannerConnected runs.
			msConn[0].connect();
		}
	}

}
