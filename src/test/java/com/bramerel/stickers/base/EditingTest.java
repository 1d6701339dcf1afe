/*
 * Robolectric tests for the editor's top-bar tools, driven the way a user would drive them.
 * editorWithSticker places the strip's first sticker. click taps a bar button through the activity
 * window, so layout and hit-testing both count. onScreen turns a point on the sticker bitmap into
 * screen coordinates, so that strokes can be aimed at known bitmap pixels. The tests cover moving,
 * zooming and turning the sticker while the photo pans, flip and a delete that asks first, erase
 * and restore strokes, and placing, sizing and colouring text.
 */
package com.bramerel.stickers.base;

import static com.bramerel.stickers.App.drag;
import static com.bramerel.stickers.App.field;
import static com.bramerel.stickers.App.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerel.stickers.App;
import com.bramerel.stickers.base.views.StikerDrawable;
import com.bramerel.stickers.base.views.StikerImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {

	/**
	 * These are child indexes in topPanel, in left-to-right order. click and EditorTest look
	 * buttons up by these positions, so the constants must follow the order of the bar's children.
	 */
	static final int FLIP = 0, DELETE = 1, HEALING = 2, ERASE = 3, MOVE = 4, TEXT = 5;

	/**
	 * EditorTest.tap idles after the click, so the sticker is already loaded and shown when the
	 * editor is returned.
	 */
	static EditorActivity editorWithSticker() throws Exception {
		EditorActivity editor = EditorTest.editor();
		EditorTest.tap(editor, 1);
		return editor;
	}

	/** A real tap at the centre of a top-bar button, sent through the activity's window. */
	static void click(EditorActivity editor, int button) {
		// The button is picked by position among topPanel's children, not by id.
		View view = ((ViewGroup) editor.topPanel).getChildAt(button);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The window location plus half the size gives the button's centre in window coordinates,
		// which the decor view takes as its own, e.g. a 48 px wide button at window x 96 is tapped
		// at x 120.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// Sending the event through the decor view instead of calling performClick makes the real
		// hit-testing choose the target, so a button covered by another view or squeezed out of
		// the bar fails the test.
		touch(editor.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y);
		touch(editor.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y);
		// Idling runs whatever the click posted, such as dialogs or mode changes, before the test
		// checks anything.
		App.idle();
	}

	static StikerDrawable stiker(StikerImageView view) {
		return (StikerDrawable) view.getDrawable();
	}

	/** Where a point of the sticker bitmap shows on screen, flip included. */
	static float[] onScreen(StikerImageView sticker, float x, float y) {
		// A flipped sticker mirrors x about 200, the bitmap width, so bitmap x 20 shows where
		// unflipped x 180 would. The drawable matrix then applies scale, rotation and offset to
		// reach view coordinates.
		float[] point = { stiker(sticker).isFlip() ? 200 - x : x, y };
		sticker.getDrawableMatrix().mapPoints(point);
		return point;
	}

	@Test
	public void moveModeDragsZoomsAndTurnsTheStickerAndPhotoPansUnlessBrushIsOn() throws Exception {
		// No sticker is placed yet, so a drag anywhere on the screen has to pan the photo.
		EditorActivity editor = EditorTest.editor();
		View screen = editor.mainLayout;
		RectF photo = editor.backImageView.getDrawableBoundsInCanvas();
		drag(screen, 100, 200, 110, 220);
		RectF panned = editor.backImageView.getDrawableBoundsInCanvas();
		// The photo must follow the finger one to one, with 0.5 px left for float rounding.
		assertEquals(photo.left + 10, panned.left, 0.5);
		assertEquals(photo.top + 20, panned.top, 0.5);

		EditorTest.tap(editor, 1);
		StikerImageView sticker = editor.stikerImageView;
		RectF start = sticker.getDrawableBoundsInCanvas();
		float cx = start.centerX(), cy = start.centerY();
		// The drag starts at the sticker's centre, so it moves the sticker by the same 30 and -40
		// as the finger.
		drag(screen, cx, cy, cx + 30, cy - 40);
		RectF moved = sticker.getDrawableBoundsInCanvas();
		assertEquals(start.left + 30, moved.left, 0.5);
		assertEquals(start.top - 40, moved.top, 0.5);
		// a drag that starts off the sticker pans the photo below it
		drag(screen, 5, moved.bottom + 10, 15, moved.bottom + 10);
		// The photo moves 10 px further from where the first pan left it, while the sticker keeps
		// its place.
		assertEquals(panned.left + 10, editor.backImageView.getDrawableBoundsInCanvas().left, 0.5);
		assertEquals(moved.left, sticker.getDrawableBoundsInCanvas().left, 0.5);

		// The drag moved the sticker by (30, -40), so this keeps cx and cy on its centre.
		cx += 30;
		cy -= 40;
		// The two fingers start 50 px apart, at the same distance on either side of the sticker's
		// centre.
		touch(screen, MotionEvent.ACTION_DOWN, cx - 25, cy);
		// Pointer index 1, shifted into the action's index bits, marks this as the second finger
		// going down.
		touch(screen, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx - 25, cy, cx + 25, cy);
		// The finger gap grows from 50 to 100, so the scale doubles. The midpoint stays at cx, so
		// the centre must not move.
		touch(screen, MotionEvent.ACTION_MOVE, cx - 50, cy, cx + 50, cy);
		RectF zoomed = sticker.getDrawableBoundsInCanvas();
		assertEquals(2 * moved.width(), zoomed.width(), 0.5);
		assertEquals(cx, zoomed.centerX(), 0.5);
		// With d = 50/√2 each finger is still 50 px from the centre along a 45° diagonal. The gap
		// stays 100, so only the angle changes, by 45°.
		float d = 50 / (float) Math.sqrt(2);
		touch(screen, MotionEvent.ACTION_MOVE, cx - d, cy - d, cx + d, cy + d);
		touch(screen, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx - d, cy - d, cx + d, cy + d);
		touch(screen, MotionEvent.ACTION_UP, cx - d, cy - d);
		// Mapping the unit x vector through the matrix leaves scale and offset aside and gives the
		// turn angle through atan2.
		float[] turn = { 1, 0 };
		sticker.getDrawableMatrix().mapVectors(turn);
		assertEquals(45, Math.toDegrees(Math.atan2(turn[1], turn[0])), 0.5);
		// A w by h rectangle turned 45° has axis-aligned bounds (w+h)/√2 wide, so this expects
		// w√2, as for a square sticker, with 1 px of slack.
		assertEquals(zoomed.width() * Math.sqrt(2), sticker.getDrawableBoundsInCanvas().width(), 1);

		// With the eraser chosen, drags paint instead of panning, so the photo bounds must stay
		// exactly the same.
		click(editor, ERASE);
		RectF still = editor.backImageView.getDrawableBoundsInCanvas();
		drag(editor.backImageView, 100, 100, 150, 150);
		assertEquals(still, editor.backImageView.getDrawableBoundsInCanvas());
	}

	@Test
	public void flipMirrorsAndDeleteAsksFirst() throws Exception {
		EditorActivity editor = editorWithSticker();
		// the six top-bar buttons lie side by side, none under another and each wide enough to tap
		ViewGroup top = (ViewGroup) editor.topPanel;
		// Each pair of buttons is checked once (j < i): every button must be at least 32 px wide
		// and must not overlap horizontally with any button before it.
		for (int i = 0; i < 6; i++) {
			View button = top.getChildAt(i);
			assertTrue(button.getWidth() >= 32);
			for (int j = 0; j < i; j++) {
				View other = top.getChildAt(j);
				assertTrue(button.getRight() <= other.getLeft() || other.getRight() <= button.getLeft());
			}
		}
		// Because click goes through the window, the layout checks above make sure this tap
		// reaches the flip button and no other.
		click(editor, FLIP);
		assertTrue(stiker(editor.stikerImageView).isFlip());

		click(editor, DELETE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.dialog_delete_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Answering no leaves the sticker in place. The same button is then pressed again and
		// answered yes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertTrue(editor.stikerImageView != null);
		click(editor, DELETE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertNull(editor.stikerImageView);
		// Deleting brings back the sticker strip, which placing a sticker hides.
		assertEquals(View.VISIBLE, editor.bottomSrollablePamel.getVisibility());
	}

	@Test
	public void eraseAndRestoreStrokesLandInStickerPixelsAndEnableHealing() throws Exception {
		EditorActivity editor = editorWithSticker();
		StikerImageView sticker = editor.stikerImageView;
		View healing = ((ViewGroup) editor.topPanel).getChildAt(HEALING);
		// With nothing erased yet, the healing button stays disabled even after a tap.
		click(editor, HEALING);
		assertFalse(healing.isEnabled());

		// zoomed to half, flipped, erase with a 40 px brush on screen
		sticker.getDrawableMatrix().postScale(0.5f, 0.5f);
		click(editor, FLIP);
		click(editor, ERASE);
		// The brush SeekBar is found by type among topBottom's children rather than by position.
		for (int i = 0; i < editor.topBottom.getChildCount(); i++) {
			if (editor.topBottom.getChildAt(i) instanceof SeekBar) {
				((SeekBar) editor.topBottom.getChildAt(i)).setProgress(40);
			}
		}
		// The stroke ends are chosen in bitmap coordinates and mapped through flip and scale, so
		// the stored path can be compared with them directly.
		float[] from = onScreen(sticker, 20, 100), to = onScreen(sticker, 180, 120);
		drag(editor.mainLayout, from[0], from[1], to[0], to[1]);
		Object stroke = field(stiker(sticker), "currentPathItem");
		RectF bounds = new RectF();
		((Path) field(stroke, "path")).computeBounds(bounds, true);
		// The stored path must come back to bitmap space, flip undone, as (20,100)-(180,120).
		// Rounding removes the float error of the two mappings.
		assertEquals(new RectF(20, 100, 180, 120).toShortString(), round(bounds).toShortString());
		// A 40 px brush on screen at half scale is 40 / 0.5 = 80 px in the bitmap.
		assertEquals(80, field(stroke, "strokeWidth"));
		assertEquals(false, field(stroke, "isRestore"));
		// An erase stroke is what enables the healing button.
		assertTrue(healing.isEnabled());

		click(editor, HEALING);
		from = onScreen(sticker, 50, 50);
		// A 1 px drag is enough to start a new stroke, which in healing mode must be a restore
		// stroke.
		drag(editor.mainLayout, from[0], from[1], from[0] + 1, from[1]);
		assertEquals(true, field(field(stiker(sticker), "currentPathItem"), "isRestore"));
	}

	static RectF round(RectF rect) {
		// Each edge is rounded on its own to the nearest whole pixel.
		return new RectF(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right),
				Math.round(rect.bottom));
	}

	@Test
	public void textIsTypedPlacedSizedAndColoured() throws Exception {
		EditorActivity editor = editorWithSticker();
		StikerImageView sticker = editor.stikerImageView;
		click(editor, TEXT);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the prompt must leave no text at all: the entered flag stays false and the
		// text stays empty.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertFalse(sticker.IS_TEXT_ENTERED);
		assertEquals("", stiker(sticker).getText());

		click(editor, TEXT);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("Hello");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("Hello", stiker(sticker).getText());
		// Once text exists, a touch down places it. The touch at (150,200) is read back as
		// (100,150).
		touch(editor.mainLayout, MotionEvent.ACTION_DOWN, 150, 200);
		assertEquals(100, sticker.getXPoint(), 0);
		assertEquals(150, sticker.getYPoint(), 0);

		// The size label and the size buttons are found by the numeric ids they carry in
		// topBottom. The label shows the text size that getTextSize returns.
		TextView label = (TextView) editor.topBottom.findViewById(100);
		editor.topBottom.findViewById(5).performClick();
		assertEquals("42", label.getText().toString());
		for (int i = 0; i < 3; i++) {
			editor.topBottom.findViewById(6).performClick();
		}
		assertEquals(40, sticker.getTextSize());
		assertEquals("40", label.getText().toString());

		editor.topBottom.findViewById(15).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup swatches = (ViewGroup) picker.findViewById(android.R.id.content);
		// Single-child ViewGroup wrappers are unwrapped until the view holding the colour swatches
		// is reached.
		while (swatches.getChildCount() == 1 && swatches.getChildAt(0) instanceof ViewGroup) {
			swatches = (ViewGroup) swatches.getChildAt(0);
		}
		// The fourth swatch must set red text and close the picker.
		swatches.getChildAt(3).performClick();
		assertEquals(Color.RED, field(stiker(sticker), "textcolor"));
		assertFalse(picker.isShowing());
	}
}
