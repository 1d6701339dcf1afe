package com.bramerel.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.stickers.base.EditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Drives the app as a user would: the launcher, photos on disk, the editor's background work. */
public class App {

	private static PausedExecutorService tasks;

	public static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bramerel.stickers.mnecraf");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A PNG of the given size filled with one colour. */
	public static File photo(String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Opens the editor as the home screen does and lets it load the photo. */
	public static EditorActivity editor(Uri uri) {
		pauseTasks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra(EditorActivity.INTENT_IMAGE_URI, uri);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		idle();
		return editor;
	}

	/** Sends one touch event with a finger at each x, y pair, in the view's own coordinates. */
	public static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0,
				1, 1, 0, 0, 0, 0));
	}

	/** One finger drawn from x0, y0 to x1, y1. */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	/** A field of the app's that no accessor shows. */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Holds AsyncTask work until idle() runs it. */
	public static void pauseTasks() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the background tasks and then the main looper until nothing is left. */
	public static void idle() {
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}

	/**
	 * Answers the next blocking yes/no dialog from a helper thread: the click is posted to the
	 * main looper, and once the nested loop has ended, the looper is reset so that the dialog's
	 * caller returns. A stage that takes over 30 s ends the test run.
	 */
	public static void answerBlockingDialog(final boolean yes) {
		new Thread(new Runnable() {
			public void run() {
				try {
					long end = System.currentTimeMillis() + 30000;
					AlertDialog dialog;
					while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()) {
						waitUntil(end);
					}
					final AlertDialog shown = dialog;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							shown.getButton(yes ? DialogInterface.BUTTON_POSITIVE
									: DialogInterface.BUTTON_NEGATIVE).performClick();
						}
					});
					while (true) {
						try {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
								}
							});
						} catch (IllegalStateException died) {
							break;
						}
						waitUntil(end);
					}
					Object looper = Shadow.extract(Looper.getMainLooper());
					Method reset = looper.getClass().getDeclaredMethod("resetLooperToInitialState");
					reset.setAccessible(true);
					reset.invoke(looper);
				} catch (Exception e) {
					e.printStackTrace();
					Runtime.getRuntime().halt(1);
				}
			}
		}).start();
	}

	private static void waitUntil(long end) throws InterruptedException {
		if (System.currentTimeMillis() > end) {
			System.err.println("blocking dialog not answered in time");
			Runtime.getRuntime().halt(1);
		}
		Thread.sleep(20);
	}
}
