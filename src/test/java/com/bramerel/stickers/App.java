package com.bramerel.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.bramerel.stickers.base.EditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/** Drives the app as a user would: the launcher, photos on disk, the editor's background work. */
public class App {

	static PausedExecutorService tasks;

	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bramerel.stickers.mnecraf");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A PNG of the given size filled with one colour. */
	static File photo(String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Opens the editor as the home screen does and lets it load the photo. */
	static EditorActivity editor(Uri uri) {
		pauseTasks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra(EditorActivity.INTENT_IMAGE_URI, uri);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		idle();
		return editor;
	}

	/** Holds AsyncTask work until idle() runs it. */
	static void pauseTasks() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the background tasks and then the main looper until nothing is left. */
	static void idle() {
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}
}
