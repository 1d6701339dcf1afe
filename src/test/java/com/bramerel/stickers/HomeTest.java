/*
 * Robolectric tests of the home screen reached through the launcher intent. They cover its
 * buttons, the launch counter and ad logging, camera capture into a file, gallery picks served by
 * two fake media providers, restoring the last edited image, and the store link. Each test clicks
 * a button, reads the started intent from the activity shadow, and feeds back a result through
 * receiveResult as the camera or gallery would.
 */
package com.bramerel.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.bramerel.stickers.base.EditorActivity;
import com.bramerel.stickers.base.views.BaseImageView;
import com.bramerel.stickers.mnecraf.R;
import com.bramerel.stickers.mnecraf.StarterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void freshInstall() {
		// captureImageUri is static and outlives activities, so it is cleared to let each test
		// start as on a fresh install.
		EditorActivity.captureImageUri = null;
	}

	/**
	 * Returns the intent the click started, or null when it started none.
	 */
	private static Intent click(Activity home, int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void launcherShowsHomeWithRestoreDisabled() throws Exception {
		Activity home = App.launch();
		assertEquals("StarterActivity", home.getClass().getSimpleName());
		for (int id : new int[] { R.id.camera_btn, R.id.gallery_btn, R.id.btn_rating }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
			assertTrue(home.findViewById(id).isEnabled());
		}
		// Restore stays disabled until an image has been opened in the editor, as
		// restoreReopensTheLastEditedImage shows.
		assertFalse(home.findViewById(R.id.restore_btn).isEnabled());
	}

	@Test
	public void launchCounterThenInterstitialOnEveryLaunchAndLeadboltSession() throws Exception {
		// Five launches in one test: the counter reads 1, 2, 3 and then stays at 3, and the
		// interstitial is logged only from the fourth launch on.
		for (int launch = 1; launch <= 5; launch++) {
			// Cleared per launch, so each check sees only this launch's log lines.
			ShadowLog.clear();
			Activity home = App.launch();
			int counter = home.getPreferences(Context.MODE_PRIVATE).getInt("", 0);
			assertEquals(Math.min(launch, 3), counter);
			assertEquals(launch > 3, !ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
			// The first AppTracker line must be the session start on every launch, not only the
			// first.
			assertEquals("session started, listener true",
					ShadowLog.getLogsForTag("AppTracker").get(0).msg);
		}
	}

	@Test
	public void cameraCapturesIntoTempFileAndOpensEditorOnlyOnOk() throws Exception {
		// Capture needs mounted external storage; the jpg is created in the app's external files
		// folder before the camera intent goes out.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity home = App.launch();
		Intent capture = click(home, R.id.camera_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(output.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bramerel.stickers.mnecraf/files"), file.getParentFile());
		assertTrue(file.getName().endsWith(".jpg") && file.exists());

		// A cancelled capture must start nothing.
		shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());

		// A fresh click is answered with OK, and the editor must then be started on a file that
		// exists.
		shadowOf(home).receiveResult(click(home, R.id.camera_btn), Activity.RESULT_OK, null);
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		Uri second = editor.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI);
		assertTrue(new File(second.getPath()).exists());
	}

	/**
	 * Every query returns one row whose single value is a file path. Because the row has one
	 * value, the projection must name exactly one column.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/DCIM/picked.jpg" });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void galleryPicksImageAndOpensEditorOnItsPath() throws Exception {
		// Registered under media.test so that the content uri returned below resolves to this
		// provider.
		Robolectric.setupContentProvider(Media.class, "media.test");
		Activity home = App.launch();
		Intent pick = click(home, R.id.gallery_btn);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		// The result carries a content uri. The home screen looks up its path through the provider
		// and passes that path, not the content uri, to the editor.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.test/images/7")));
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(Uri.parse("/sdcard/DCIM/picked.jpg"),
				editor.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI));
	}

	/** A cloud provider: no file path in the media data column; the image comes as a stream. */
	public static class Cloud extends Media {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A null path is what sends the home screen to the stream case.
			cursor.addRow(new Object[] { null });
			return cursor;
		}
	}

	@Test
	public void galleryImageWithoutAFilePathOpensInTheEditorFromItsStream() throws Exception {
		// A single-colour 300 by 400 image, so the width and the colour at the centre show that
		// the photo arrived whole.
		final File cloud = App.photo("cloud.png", 300, 400, 0xff336699);
		Robolectric.setupContentProvider(Cloud.class, "cloud.test");
		Activity home = App.launch();
		Uri picked = Uri.parse("content://cloud.test/images/7");
		// Opening the picked uri through the resolver yields this PNG's bytes.
		shadowOf(home.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(cloud);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		shadowOf(home).receiveResult(click(home, R.id.gallery_btn), Activity.RESULT_OK,
				new Intent().setData(picked));
		Intent editor = shadowOf(home).getNextStartedActivity();
		// With no path, the content uri itself is passed to the editor.
		assertEquals(picked, editor.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI));
		// App.editor runs the editor's load tasks to completion; the photo view is reached through
		// its private backImageView field.
		Bitmap photo = ((BaseImageView) App.field(App.editor(picked), "backImageView"))
				.getDrawable().getBitmap();
		assertEquals(300, photo.getWidth());
		assertEquals(0xff336699, photo.getPixel(150, 200));
		// The loaded bitmap must also be mutable.
		assertTrue(photo.isMutable());
	}

	@Test
	public void cameraPhotoOpensAfterTheHomeScreenIsRecreatedWhileTheCameraRuns() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A controller is kept so recreate() can replace the activity while the camera is in
		// front, as a configuration change would.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				StarterActivity.class).setup();
		Intent capture = click(controller.get(), R.id.camera_btn);
		Activity home = controller.recreate().get();
		// The result reaches the new instance, which must still know the output uri that the old
		// instance chose.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		Intent editor = shadowOf(home).getNextStartedActivity();
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				editor.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI));
	}

	@Test
	public void restoreReopensTheLastEditedImage() throws Exception {
		// Opening an image in the editor records it as the last one edited; a later launch then
		// enables restore and restarts the editor on that same uri.
		Uri photo = Uri.fromFile(App.photo("restore.png", 40, 60, 0xff336699));
		App.editor(photo);
		Activity home = App.launch();
		assertTrue(home.findViewById(R.id.restore_btn).isEnabled());
		Intent editor = click(home, R.id.restore_btn);
		assertEquals(photo, editor.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI));
	}

	@Test
	public void rateOpensStorePageMarketOnlyWithStoreApp() throws Exception {
		Activity home = App.launch();
		// Without the store app installed, the link is https; installing a package named
		// com.android.vending switches it to market.
		assertEquals("https://play.google.com/store/apps/details?id=com.bramerel.stickers.mnecraf",
				click(home, R.id.btn_rating).getDataString());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(home.getPackageManager()).installPackage(store);
		assertEquals("market://details?id=com.bramerel.stickers.mnecraf",
				click(home, R.id.btn_rating).getDataString());
	}
}
