/*
 * Launches the app through its launcher intent and prints the activity's class and title, then the
 * view tree under the content frame, one line per view indented by depth. Hidden and disabled
 * views are marked on their lines.
 */
package com.bramerel.stickers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: starts the app from its launcher and prints what the home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity home = App.launch();
		System.out.println("Started " + home.getClass().getName() + " \"" + home.getTitle() + "\"");
		print(home.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// Only ids in the app's own resource package, with a top byte of 0x7f, get an entry name;
		// views with no id or a framework or generated id print a dash.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "-";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id
				+ (view.getVisibility() == View.VISIBLE ? "" : " hidden")
				+ (view.isEnabled() ? "" : " disabled"));
		// Recurses into each child with two more spaces, so nesting shows as indentation.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
