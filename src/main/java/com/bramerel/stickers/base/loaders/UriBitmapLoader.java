/*
 * Decodes an image from a URI off the UI thread and, on the UI thread, gives it to a
 * BaseImageView, which is then centred and set back to its NONE state. Content URIs are resolved
 * through MediaStore's DATA column to a file path and decoded from the file, or read from the
 * provider's stream when no path is given. Other URIs are decoded from their path. Every decode
 * first reads only the bounds, picks a power-of-two sample size so the result fits near a
 * preferred size taken from resources, then decodes for real and asks for a mutable bitmap; file
 * decodes also get EXIF rotation.
 */
package com.bramerel.stickers.base.loaders;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.bramerel.stickers.base.R;
import com.bramerel.stickers.base.views.BaseImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class UriBitmapLoader extends AsyncTask<Uri, Void, Bitmap> {

    private final WeakReference<BaseImageView> imageViewReference;
    private final WeakReference<Context> context;

    /**
     * Static and overwritten by each constructor, so the static decode methods use whatever the
     * latest loader set; before any loader exists it is null and getSampleSize returns 1, meaning
     * no downsampling.
     */
    public static PointF preferredImageSize;

    public UriBitmapLoader(Context context, BaseImageView imageView) {
        this.context = new WeakReference<>(context);
        imageViewReference = new WeakReference<>(imageView);

        // The resource value bounds both width and height, giving a square target.
        float wh = context.getResources().getInteger(R.integer.bck_preffered);
        preferredImageSize = new PointF(wh, wh);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        return load(context.get(), params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            final BaseImageView imageView = imageViewReference.get();
            if (imageView != null) {
                // Landscape bitmaps are turned 90 degrees, so the view always gets a portrait or
                // square image.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    imageView.setBitmap(rotatedBitmap);
                    imageView.centeringImage();
                    imageView.setState(BaseImageView.BASE_STATE.NONE);
                } else {
                    imageView.setBitmap(bitmap);
                    imageView.centeringImage();
                    imageView.setState(BaseImageView.BASE_STATE.NONE);
                }
            }

        }
    }

    public static Bitmap load(Context context, Uri imageUri) {
        if (imageUri == null || context == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (TextUtils.equals(imageUri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            final ContentResolver cr = context.getContentResolver();
            final String type = cr.getType(imageUri);
            // A missing or non-image MIME type gives null without querying.
            if (type == null || !type.startsWith("image")) {
                return null;
            }

            final String[] filePathColumn = { MediaStore.Images.Media.DATA };
            final Cursor cursor = cr.query(imageUri, filePathColumn, null, null, null);
            if (cursor != null) {
                try {

                    // An empty cursor gives null; the finally block still closes the cursor on
                    // this early return.
                    if (!cursor.moveToFirst()) {
                        return null;
                    }

                    final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    if (filePath == null) {
                        // Cloud and document providers give no file path; their image is read
                        // from its stream.
                        return decodeStream(cr, imageUri);
                    }
                    String scheme = Uri.parse(filePath).getScheme();
                    // Only paths with no scheme or the file scheme are decoded; any other scheme
                    // leaves the bitmap null.
                    if (scheme == null || TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)) {
                        bitmap = decodeBitmap(filePath);
                    }

                } finally {
                    cursor.close();
                }
            }
        } else {
            String filePath = imageUri.getPath();
            bitmap = decodeBitmap(filePath);
        }

        return bitmap;
    }

    /** Decodes a content stream downsampled and mutable, as decodeBitmap does a file. */
    private static Bitmap decodeStream(ContentResolver cr, Uri imageUri) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // First pass reads only the dimensions. The stream is opened again for the second pass
        // because the first one has been consumed.
        opt.inJustDecodeBounds = true;
        try {
            decode(cr, imageUri, opt);
            opt.inSampleSize = getSampleSize(preferredImageSize,
                    new PointF(opt.outWidth, opt.outHeight), true);
            opt.inJustDecodeBounds = false;
            opt.inMutable = true;
            return decode(cr, imageUri, opt);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(ContentResolver cr, Uri imageUri, BitmapFactory.Options opt)
            throws IOException {
        InputStream stream = cr.openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(stream, null, opt);
        } finally {
            stream.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap decodeBitmap(String filePath) {
        if (filePath == null) {
            return null;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Decoding bounds only, so outWidth and outHeight are filled without allocating pixels.
        opt.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, opt);
        int sourceWidth = opt.outWidth;
        int sourceHeight = opt.outHeight;

        // Unreadable or non-image files report non-positive sizes and give null here.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }
        final PointF sourceImageSize = new PointF(sourceWidth, sourceHeight);
        final int transformRatio = getSampleSize(preferredImageSize, sourceImageSize, true);

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = transformRatio;
        // inMutable exists only from Honeycomb on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            opt.inMutable = true;
        }

        Bitmap loadedBitmap = BitmapFactory.decodeFile(filePath, opt);
        if (loadedBitmap == null) {
            return null;
        }

        // If the decoder still returned an immutable bitmap, it is passed into a JniBitmapHolder,
        // the original is recycled, and the holder's bitmap is used in its place.
        if (!loadedBitmap.isMutable()) {
            JniBitmapHolder holder = new JniBitmapHolder(loadedBitmap);
            loadedBitmap.recycle();
            loadedBitmap = holder.getBitmapAndFree();
        }


        try {
            // An EXIF read failure is logged and the bitmap is returned unrotated.
            int orientation = ExifUtils.getExifOrientation(filePath);
            if (orientation != 0 && loadedBitmap != null) {
                loadedBitmap = ExifUtils.rotateBitmap(filePath, loadedBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return loadedBitmap;
    }

    /**
     * Picks a power of two from the longer side when the preferred width is positive, else from
     * the height. Example: preferred 1024 by 1024, current 3000 by 2000; the width 3000 is used;
     * 3000/2 is 1500, still at least 1024, so the sample doubles; 3000/4 is 750, under 1024, so
     * greater returns 4 and otherwise 2. An exact match returns that sample. Images already inside
     * both bounds return 1.
     */
    public static int getSampleSize(PointF preferredSize, PointF currentSize, boolean greater) {
        if (preferredSize == null || (preferredSize.x <= 0 && preferredSize.y <= 0)) {
            return 1;
        }

        if (currentSize.x <= preferredSize.x && currentSize.y <= preferredSize.y) {
            return 1;
        }

        float pc = 1f;
        float ps = 1f;
        if (preferredSize.x > 0 && currentSize.x >= currentSize.y) {
            pc = currentSize.x;
            ps = preferredSize.x;
        } else if (preferredSize.y > 0) {
            pc = currentSize.y;
            ps = preferredSize.y;
        } else {
            return 1;
        }

        int sample = 2;
        // The loop stops after 20 doublings and returns the next power of two.
        for (int i = 0; i < 20; i++) {
            float p = pc / sample;
            if (p < ps) {
                if (greater) {
                    return sample;
                }

                return sample / 2;
            } else if (p == ps) {
                return sample;
            }
            sample *= 2;
        }
        return sample;
    }

}
