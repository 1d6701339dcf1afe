package com.bramerel.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bramerel.stickers.mnecraf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bramerel.stickers.mnecraf");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void launcherShowsHomeWithRestoreDisabled() throws Exception {
		Activity home = launch();
		assertEquals("StarterActivity", home.getClass().getSimpleName());
		for (int id : new int[] { R.id.camera_btn, R.id.gallery_btn, R.id.btn_rating }) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
			assertTrue(home.findViewById(id).isEnabled());
		}
		assertFalse(home.findViewById(R.id.restore_btn).isEnabled());
	}
}
