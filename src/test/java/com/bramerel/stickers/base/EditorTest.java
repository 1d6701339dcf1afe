/*
 * Robolectric tests for opening a photo in the editor and choosing stickers from its four-slot
 * strip. editor opens a small grey photo through App. tap presses a strip slot and waits for the
 * sticker to load. assertCentredAndWhole checks that a view shows its drawable centred and whole.
 * tags reads the sticker file name on each slot so paging can be followed. The tests cover
 * downsampling and turning on open, EXIF rotation, paging with lock badges, placing a sticker, the
 * replace, merge or cancel choice, and the rate and buy locks.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bramerel.stickers.App;
import com.bramerel.stickers.base.loaders.UriBitmapLoader;
import com.bramerel.stickers.base.views.BaseImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	static EditorActivity editor() throws Exception {
		// The photo is 300 by 400, and EditingTest's pan and brush positions are measured on it.
		return App.editor(Uri.fromFile(App.photo("photo.png", 300, 400, Color.GRAY)));
	}

	/** Taps strip slot 1 to 4 and lets the sticker load. */
	static void tap(EditorActivity editor, int slot) {
		// Slots are counted from 1 while stikersImg is 0-based. Idling lets the sticker finish
		// loading before the caller checks it.
		editor.stikersImg.get(slot - 1).performClick();
		App.idle();
	}

	static void assertCentredAndWhole(BaseImageView view) {
		// The bounds must be non-empty, centred within 1 px, and no larger than the view. They
		// must also either fill one side of the view or show the drawable at its own width, not
		// stretched.
		RectF bounds = view.getDrawableBoundsInCanvas();
		assertTrue(bounds.width() > 0 && bounds.height() > 0);
		assertEquals(view.getWidth() / 2f, bounds.centerX(), 1);
		assertEquals(view.getHeight() / 2f, bounds.centerY(), 1);
		assertTrue(bounds.width() <= view.getWidth() + 1 && bounds.height() <= view.getHeight() + 1);
		assertTrue(bounds.width() >= view.getWidth() - 1 || bounds.height() >= view.getHeight() - 1
				|| bounds.width() == view.getDrawable().getIntrinsicWidth());
	}

	static String[] tags(EditorActivity editor) {
		String[] tags = new String[4];
		for (int i = 0; i < 4; i++) {
			// Each slot's tag is the file name of the sticker it shows, e.g. "01.png".
			tags[i] = (String) editor.stikersImg.get(i).getTag();
		}
		return tags;
	}

	@Test
	public void opensPhotoDownsampledPortraitMutableAndCentred() throws Exception {
		File landscape = App.photo("wide.png", 2400, 1600, Color.GRAY);
		for (Uri uri : new Uri[] { Uri.fromFile(landscape), Uri.parse(landscape.getPath()) }) {
			EditorActivity editor = App.editor(uri);
			Bitmap photo = editor.backImageView.getDrawable().getBitmap();
			// The 2400 by 1600 landscape image is turned upright and shrunk by 4: 1600 / 4 = 400
			// wide and 2400 / 4 = 600 high. It must also stay mutable so stickers can be merged
			// into it.
			assertEquals(400, photo.getWidth());
			assertEquals(600, photo.getHeight());
			assertTrue(photo.isMutable());
			assertCentredAndWhole(editor.backImageView);
		}
		// Opening with a null uri must close the editor at once.
		assertTrue(App.editor(null).isFinishing());
	}

	@Test
	public void exifOrientationTurnsTheDecodedPhoto() throws Exception {
		// jpeg names the file that App.photo("exif.jpg", ...) is expected to write in the app's
		// cache folder.
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
		App.photo("exif.jpg", 40, 30, Color.GRAY);
		new UriBitmapLoader(RuntimeEnvironment.getApplication(), null);
		// Without an orientation tag the image decodes at its stored 40 by 30 size.
		assertEquals(40, UriBitmapLoader.decodeBitmap(jpeg.getPath()).getWidth());
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// A 90° orientation tag must swap the decoded sides, turning 40 by 30 into 30 by 40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		Bitmap turned = UriBitmapLoader.decodeBitmap(jpeg.getPath());
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
	}

	@Test
	public void stripShowsFourSlotsWithBadgesAndArrowsPageToBothEnds() throws Exception {
		EditorActivity editor = editor();
		assertEquals("01.png 02.png 03.png 04.png", String.join(" ", tags(editor)));
		for (ImageView slot : editor.stikersImg) {
			assertNotNull(slot.getDrawable());
		}
		// 01 open, 02 rate, 03 buy, 04 poll (open while polls are unavailable)
		int[] badges = { View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE };
		for (int i = 0; i < 4; i++) {
			assertEquals(badges[i], editor.locksImg.get(i).getVisibility());
		}
		View right = editor.findViewById(R.id.rightArr);
		View left = editor.findViewById(R.id.leftArr);
		// One press of the right arrow moves the strip by a single sticker, not a whole page.
		right.performClick();
		assertEquals("02.png 03.png 04.png 05.png", String.join(" ", tags(editor)));
		// 05 has a video lock, open while videos are unavailable
		assertEquals(View.INVISIBLE, editor.locksImg.get(3).getVisibility());
		// Nine more presses would pass the end, but the strip stops at 05 to 08. The nine left
		// presses likewise stop at the first page.
		for (int i = 0; i < 9; i++) {
			right.performClick();
		}
		assertEquals("05.png 06.png 07.png 08.png", String.join(" ", tags(editor)));
		for (int i = 0; i < 9; i++) {
			left.performClick();
		}
		assertEquals("01.png 02.png 03.png 04.png", String.join(" ", tags(editor)));
	}

	@Test
	public void tappingASlotPlacesItsStickerCentredInMoveMode() throws Exception {
		EditorActivity editor = editor();
		tap(editor, 1);
		// Slot 1's sticker is 200 px wide and has a known colour at (100,100), which later tests
		// use to tell stickers apart.
		Bitmap sticker = editor.stikerImageView.getDrawable().getBitmap();
		assertEquals(200, sticker.getWidth());
		assertEquals(0xFFE53935, sticker.getPixel(100, 100));
		assertCentredAndWhole(editor.stikerImageView);
		// Placing a sticker switches to move mode: the top and bottom action panels show and the
		// strip hides.
		assertEquals(View.VISIBLE, editor.topPanel.getVisibility());
		assertEquals(View.VISIBLE, editor.bottomActionPanel.getVisibility());
		assertEquals(View.GONE, editor.bottomSrollablePamel.getVisibility());
		ViewGroup top = (ViewGroup) editor.topPanel;
		// The MOVE button's drawable level 1 marks it as the chosen tool, and the view with id 1
		// in the bar starts disabled.
		assertEquals(1, ((ImageView) top.getChildAt(EditingTest.MOVE)).getDrawable().getLevel());
		assertFalse(top.findViewById(1).isEnabled());
	}

	@Test
	public void anotherTapAsksToReplaceMergeOrCancel() throws Exception {
		EditorActivity editor = editor();
		tap(editor, 1);
		Object first = editor.stikerImageView;

		// Tapping a slot while a sticker is placed opens a dialog instead of swapping the sticker
		// at once.
		tap(editor, 4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		// Cancel keeps the very same sticker view.
		assertSame(first, editor.stikerImageView);

		tap(editor, 4);
		// The dialog saved from the first tap is used again, so the editor must show that same
		// dialog on the second tap.
		dialog.findViewById(R.id.replace_btn).performClick();
		App.idle();
		assertNotSame(first, editor.stikerImageView);
		assertEquals(0xFFFDD835, editor.stikerImageView.getDrawable().getBitmap().getPixel(100, 100));
		// Replace drops the old sticker without drawing it into the photo, which stays grey at
		// this pixel.
		assertEquals(Color.GRAY, editor.backImageView.getDrawable().getBitmap().getPixel(100, 100));

		tap(editor, 1);
		dialog.findViewById(R.id.merge_btn).performClick();
		App.idle();
		// The replaced sticker (04) is baked into the photo, and 01 is the one placed now.
		assertEquals(0xFFFDD835, editor.backImageView.getDrawable().getBitmap().getPixel(100, 100));
		assertEquals(0xFFE53935, editor.stikerImageView.getDrawable().getBitmap().getPixel(100, 100));
	}

	@Test
	public void rateLockAsksAndYesUnlocksForGoodAndOpensStore() throws Exception {
		EditorActivity editor = editor();
		// A preset "no" for the rate dialog still places the sticker, and slot 2 keeps its badge.
		App.answerBlockingDialog(false);
		tap(editor, 2);
		assertNotNull(editor.stikerImageView);
		assertEquals(View.VISIBLE, editor.locksImg.get(1).getVisibility());

		editor = editor();
		// Answering yes places nothing, clears the badge and opens the app's store page.
		App.answerBlockingDialog(true);
		tap(editor, 2);
		assertNull(editor.stikerImageView);
		assertEquals(View.INVISIBLE, editor.locksImg.get(1).getVisibility());
		Intent store = shadowOf(editor).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.bramerel.stickers.mnecraf",
				store.getDataString());

		// A fresh editor still shows slot 2 unlocked, so the unlock outlives the activity and the
		// sticker can now be placed.
		editor.finish();
		editor = editor();
		assertEquals(View.INVISIBLE, editor.locksImg.get(1).getVisibility());
		tap(editor, 2);
		assertNotNull(editor.stikerImageView);
	}

	@Test
	public void buyLockShowsItsBadgeAndPlacesTheSticker() throws Exception {
		EditorActivity editor = editor();
		// The buy badge shows, yet tapping the slot places its sticker at once.
		assertEquals(View.VISIBLE, editor.locksImg.get(2).getVisibility());
		tap(editor, 3);
		assertEquals(0xFF43A047, editor.stikerImageView.getDrawable().getBitmap().getPixel(100, 100));
	}
}
