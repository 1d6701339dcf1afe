/*
 * Robolectric tests for saving and sharing the edited photo, and for the back key. Each flow
 * merges the placed sticker into the photo and writes a PNG. photoPixelsUnder predicts where
 * sticker points land in the photo from the screen matrices. interstitialRequested detects ad
 * requests from log entries, so the log is cleared before each test. MediaStore is a content
 * provider that holds every scan until the test releases it, so two saves can overlap.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.stickers.App;
import com.bramerel.stickers.base.loaders.ImageAsyncEcoder;
import com.bramerel.stickers.base.views.StikerImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	/**
	 * These are child indexes in bottomActionPanel, which click presses by position.
	 */
	static final int SAVE = 1, SHARE = 2;
	/**
	 * The store page that the rating dialog's banner and its negative button must open.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.example.stickerapp";

	@Before
	public void clearLog() {
		// interstitialRequested reads every log line with its tag, so entries left by an earlier
		// test would count as requests.
		ShadowLog.clear();
	}

	static EditorActivity editorWithSticker() throws Exception {
		// A 600 by 800 photo, whose size the saved file must match exactly.
		EditorActivity editor = App.editor(Uri.fromFile(App.photo("big.png", 600, 800, Color.GRAY)));
		EditorTest.tap(editor, 1);
		return editor;
	}

	static void click(EditorActivity editor, int button) {
		((ViewGroup) editor.bottomActionPanel).getChildAt(button).performClick();
	}

	static boolean interstitialRequested() {
		// InterstitialAd.loadAd logs under this tag, so any entry means an interstitial was asked
		// for.
		return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
	}

	/** Photo pixels under the given sticker bitmap points, as the screen showed them. */
	static float[] photoPixelsUnder(EditorActivity editor, StikerImageView sticker, float... points) {
		// The points are cloned so the caller's array stays as it was. They go from sticker bitmap
		// to screen through the sticker matrix, then from screen to photo pixels through the
		// inverse of the photo's matrix.
		float[] mapped = points.clone();
		sticker.getDrawableMatrix().mapPoints(mapped);
		Matrix screenToPhoto = new Matrix();
		editor.backImageView.getDrawableMatrix().invert(screenToPhoto);
		screenToPhoto.mapPoints(mapped);
		return mapped;
	}

	static boolean contains(Bitmap bitmap, int color) {
		// The scan stops at the first matching pixel and walks the whole bitmap only when there is
		// no match.
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void saveMergesStickerAtItsPlaceAndWritesThePhotoAsPng() throws Exception {
		EditorActivity editor = editorWithSticker();
		StikerImageView sticker = editor.stikerImageView;
		// A 30° turn about (100,150) and an offset give the sticker a placement that is not
		// trivial for the merge to reproduce.
		sticker.getDrawableMatrix().postRotate(30, 100, 150);
		sticker.getDrawableMatrix().postTranslate(-20, 35);
		// Computed before saving, while both views still show the sticker on screen.
		float[] expected = photoPixelsUnder(editor, sticker, 0, 0, 100, 100, 200, 50);

		click(editor, SAVE);
		// The dialog is still showing before idling, so the save finishes on work that runs later.
		assertTrue(editor.progressDialog.isShowing());
		assertEquals(editor.getString(R.string.dialog_saving_message),
				((TextView) editor.progressDialog.findViewById(R.id.message)).getText().toString());
		App.idle();
		assertFalse(editor.progressDialog.isShowing());
		assertNull(editor.stikerImageView);

		float[] merged = { 0, 0, 100, 100, 200, 50 };
		// After saving, the sticker's own matrix must send the same bitmap points to the photo
		// pixels predicted above.
		sticker.getDrawableMatrix().mapPoints(merged);
		for (int i = 0; i < merged.length; i++) {
			assertEquals(expected[i], merged[i], 0.5);
		}

		// captureImageUri holds the last saved file, which must sit in "Photo Stickers" on
		// external storage.
		File saved = new File(EditorActivity.captureImageUri.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Photo Stickers"),
				saved.getParentFile());
		assertEquals(editor.getString(R.string.toast_saved) + saved.getPath(),
				ShadowToast.getTextOfLatestToast());
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		Bitmap photo = editor.backImageView.getDrawable().getBitmap();
		assertEquals(600, file.getWidth());
		assertEquals(800, file.getHeight());
		// The file must hold exactly the merged photo in memory, sticker colour included, and a
		// single save must not request an interstitial.
		assertTrue(file.sameAs(photo));
		assertTrue(contains(file, 0xFFE53935));
		assertFalse(interstitialRequested());
	}

	@Test
	public void aSaveThatCannotWriteClosesTheProgressDialogAndSaysSo() throws Exception {
		// A plain file put where the folder should be makes the save fail to write.
		File folder = new File(Environment.getExternalStorageDirectory(), "Photo Stickers");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		EditorActivity editor = editorWithSticker();
		click(editor, SAVE);
		App.idle();
		assertFalse(editor.progressDialog.isShowing());
		assertEquals(editor.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
	}

	/** The media store: each scan waits until the test lets it go on. */
	public static class MediaStore extends ContentProvider {
		/**
		 * One count: every call blocks until the test counts down once, after which all waiting
		 * and later calls go through.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		/**
		 * Scans arrive on other threads while the test thread reads the list, so the list must
		 * tolerate access from several threads.
		 */
		final List<String> scanned = new CopyOnWriteArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			try {
				go.await();
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
			scanned.add(path);
			return new Bundle();
		}

		/**
		 * The other provider methods are never expected to be called and return empty answers.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aSecondSaveBeforeTheFirstScanEndsIsScannedToo() throws Exception {
		// The provider is registered under the "media" authority, so the media scans reach it.
		MediaStore media = Robolectric.setupContentProvider(MediaStore.class, "media");
		Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// Both saves return their paths while the first scan is still held by the latch.
		String first = ImageAsyncEcoder.savePhoto(photo, RuntimeEnvironment.getApplication());
		String second = ImageAsyncEcoder.savePhoto(photo, RuntimeEnvironment.getApplication());
		media.go.countDown();
		// Waits up to 100 × 20 ms = 2 s for both scans, then checks the order: first path, then
		// second.
		for (int wait = 0; wait < 100 && media.scanned.size() < 2; wait++) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(first, second), media.scanned);
	}

	@Test
	public void everyThirdSaveRequestsAnInterstitialAndAsksForARatingUntilFollowed() throws Exception {
		EditorActivity editor = editorWithSticker();
		// No interstitial before saves 1 to 3, and one is requested after the third.
		for (int save = 1; save <= 3; save++) {
			assertFalse(interstitialRequested());
			click(editor, SAVE);
			App.idle();
		}
		assertTrue(interstitialRequested());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		// The rating dialog's title is checked, and its content view is an image banner that opens
		// the store when tapped.
		assertEquals(editor.getString(R.string.dlg_share_title), shadowOf(rate).getTitle());
		ImageView banner = (ImageView) shadowOf(rate).getView();
		banner.performClick();
		assertEquals(STORE, shadowOf(editor).getNextStartedActivity().getDataString());
		// The negative button opens the store too. After that, saves 4 to 6 must not show a new
		// rating dialog.
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertEquals(STORE, shadowOf(editor).getNextStartedActivity().getDataString());

		for (int save = 4; save <= 6; save++) {
			click(editor, SAVE);
			App.idle();
		}
		assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shareSavesOnceThenSendsThePngAndReturnRequestsAnInterstitial() throws Exception {
		EditorActivity editor = editorWithSticker();
		// Share saves first and then starts a chooser that wraps a SEND intent for the PNG just
		// written.
		click(editor, SHARE);
		App.idle();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(EditorActivity.captureImageUri, stream);
		assertTrue(new File(stream.getPath()).isFile());

		click(editor, SHARE);
		// A second share with nothing changed shows no progress dialog and sends the same file
		// again.
		assertFalse(editor.progressDialog.isShowing());
		App.idle();
		Intent again = shadowOf(editor).getNextStartedActivity();
		assertEquals(stream, ((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM));

		assertFalse(interstitialRequested());
		// Coming back from the chooser is what requests the interstitial.
		shadowOf(editor).receiveResult(again, Activity.RESULT_OK, null);
		assertTrue(interstitialRequested());
	}

	@Test
	public void backMergesAndSavesAndHomeRestoresTheSavedImage() throws Exception {
		EditorActivity editor = editorWithSticker();
		// Before back is pressed, captureImageUri still refers to the photo that was opened.
		Uri opened = EditorActivity.captureImageUri;
		// A full down and up pair is sent, as a real key press sends.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		Uri saved = EditorActivity.captureImageUri;
		assertFalse(opened.equals(saved));
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		// Back must finish the editor after writing the merged photo, sticker included, to a new
		// file.
		assertTrue(file.sameAs(editor.backImageView.getDrawable().getBitmap()));
		assertTrue(contains(file, 0xFFE53935));

		Activity home = App.launch();
		// The home screen's restore button must reopen the editor on the file saved last.
		home.findViewById(com.bramerel.stickers.mnecraf.R.id.restore_btn).performClick();
		assertEquals(saved, shadowOf(home).getNextStartedActivity()
				.getParcelableExtra(EditorActivity.INTENT_IMAGE_URI));
	}
}
