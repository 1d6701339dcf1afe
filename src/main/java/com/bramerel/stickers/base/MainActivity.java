/*
 * Home screen that gets an image from the camera, the gallery or the editor's last image, hands it
 * to EditorActivity, and runs three ad SDKs. The camera and gallery buttons launch system
 * activities for a result. onActivityResult packs the returned values into resultBundle, and
 * handleActivityResult unpacks them by request code and opens the editor with one image URI. The
 * camera path relies on captureImageUri, which is set before the capture starts and kept through
 * onSaveInstanceState because the result arrives later. A launch counter in the activity's private
 * preferences decides whether an AdMob interstitial is requested on creation, while the Leadbolt
 * and Presage sessions start on every creation.
 */
package com.bramerel.stickers.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult and matched again in handleActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 0;
	private static final int REQUEST_CAPTURE_IMAGE = 1;

	private static final String RESULT_BUNDLE_REQUEST_CODE = "RESULT_BUNDLE_REQUEST_CODE";
	private static final String RESULT_BUNDLE_RESULT_CODE = "RESULT_BUNDLE_RESULT_CODE";
	private static final String RESULT_BUNDLE_EXTAS = "RESULT_BUNDLE_EXTAS";
	private static final String RESULT_BUNDLE_DATA = "RESULT_BUNDLE_DATA";
	private static final String SAVE_INSTANCE_CAPTURE_URI = "SAVE_INSTANCE_CAPTURE_URI";

	/**
	 * Holds one pending result from onActivityResult until handleActivityResult consumes it and
	 * sets it back to null.
	 */
	private Bundle resultBundle;

	/**
	 * File URI the camera was asked to write into; it stays null when no output file could be
	 * prepared, and then a successful capture opens nothing.
	 */
	private Uri captureImageUri;

	private InterstitialAd interstitial;
	private String APP_OPEN_COUNTER = "";
	/**
	 * Launch count read from preferences; the logic in onCreate stops it from growing past 3.
	 */
	int APP_LAUNCH_COUNTER;
	AdRequest adRequest;
	private static String APP_API_KEY = "";
	private static final String LOCATION_CODE = "inapp";

	/**
	 * Callbacks for the Leadbolt session started in onCreate; all of them only log except
	 * onModuleCached.
	 */
	private AppModuleListener leadboltListener = new AppModuleListener() {
		@Override
		public void onModuleLoaded(String placement) {
			Log.d("LEADBOLT", "Ad displayed");
		}

		@Override
		public void onMediaFinished(boolean value) {

		}

		@Override
		public void onModuleCached(String placement) {
			Log.d("LEADBOLT", "Ad successfully cached - " + placement);
			// A freshly cached module is loaded at once through ShowLeadBoltAdd, which always uses
			// LOCATION_CODE rather than the reported placement.
			ShowLeadBoltAdd();
		}

		@Override
		public void onModuleClicked(String placement) {
			Log.d("LEADBOLT", "Ad clicked");

		}

		@Override
		public void onModuleClosed(String placement) {
			Log.d("LEADBOLT", "Ad closed");

		}

		@Override
		public void onModuleFailed(String placement, String code,
				boolean cached) {

			if (cached) {
				Log.d("LEADBOLT", "Ad failed to cache - " + code);
			} else {
				Log.d("LEADBOLT", "Ad failed to load - " + code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The camera may outlive this screen, so the file it writes to is kept across a restart.
		if (savedInstanceState != null) {
			captureImageUri = savedInstanceState
					.getParcelable(SAVE_INSTANCE_CAPTURE_URI);
		}

		interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId(getResources().getString(R.string.key_admob_interstitials));

		adRequest = new AdRequest.Builder().build();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// The first launch reads the default 0 and stores 1, and the third stores 3, so every
		// later launch takes the branch below and rewrites 3.
		APP_LAUNCH_COUNTER = settings.getInt(APP_OPEN_COUNTER, 0);

		// From the fourth launch on, an interstitial is shown on every launch
		if (APP_LAUNCH_COUNTER == 3) {
			settings.edit().putInt(APP_OPEN_COUNTER, 3).commit();
			ShowInterstitialAdd();
		} else {
			APP_LAUNCH_COUNTER++;
			settings.edit().putInt(APP_OPEN_COUNTER, APP_LAUNCH_COUNTER)
					.commit();
		}

		AppTracker.setModuleListener(leadboltListener);
		AppTracker.startSession(getApplicationContext(), APP_API_KEY);

		findViewById(R.id.camera_btn).setOnClickListener(this);
		findViewById(R.id.gallery_btn).setOnClickListener(this);
		findViewById(R.id.restore_btn).setOnClickListener(this);
		findViewById(R.id.btn_rating).setOnClickListener(this);

		// Presage gets the base context, is started, and is asked for an interstitial; its three
		// callbacks only log.
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();
		Presage.getInstance().adToServe("interstitial", new IADHandler() {
			public void onAdFound() {
				Log.d("PRESAGE", "Ad Found");
			}

			public void onAdNotFound() {
				Log.d("PRESAGE", "Ad Not Found");
			}

			public void onAdClosed() {
				Log.d("PRESAGE", "Ad Closed");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVE_INSTANCE_CAPTURE_URI, captureImageUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore needs the last image that EditorActivity keeps in its static field, and this is
		// checked on every resume because a visit to the editor may have changed it.
		findViewById(R.id.restore_btn).setEnabled(
				EditorActivity.captureImageUri != null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// A fresh bundle is built for each result; the intent's data and extras are copied in only
		// when the intent is not null.
		resultBundle = new Bundle();
		if (imageReturnedIntent != null) {
			Bundle extras = imageReturnedIntent.getExtras();
			resultBundle.putBundle(RESULT_BUNDLE_EXTAS, extras);
			Uri uriData = imageReturnedIntent.getData();
			if (uriData != null) {
				resultBundle.putParcelable(RESULT_BUNDLE_DATA, uriData);
			}
		}
		resultBundle.putInt(RESULT_BUNDLE_REQUEST_CODE, requestCode);
		resultBundle.putInt(RESULT_BUNDLE_RESULT_CODE, resultCode);

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// The result is handled only after the base class has seen it.
		this.handleActivityResult();
	}

	private void handleActivityResult() {

		if (resultBundle != null) {

			int requestCode = resultBundle.getInt(RESULT_BUNDLE_REQUEST_CODE);
			int resultCode = resultBundle.getInt(RESULT_BUNDLE_RESULT_CODE);
			Uri dataUri = resultBundle.getParcelable(RESULT_BUNDLE_DATA);

			switch (requestCode) {

			case REQUEST_PICK_IMAGE: {
				if (resultCode == RESULT_OK) {
					if (dataUri != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						// Asks the content resolver for the media store file path behind the
						// picked content URI.
						Cursor cursor = this.getContentResolver().query(
								dataUri, filePathColumn, null, null, null);
						String filePath;
						try {
							cursor.moveToFirst();
							int columnIndex = cursor
									.getColumnIndex(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
						// The editor gets the media store's file path parsed as a Uri. A picked
						// image with no file path, as cloud and document providers serve, goes
						// as its content URI.
						Uri uri = filePath != null ? Uri.parse(filePath) : dataUri;
						Intent intent = new Intent(this, EditorActivity.class);
						intent.putExtra(EditorActivity.INTENT_IMAGE_URI, uri);
						this.startActivity(intent);
					}
				}
				break;
			}

			case REQUEST_CAPTURE_IMAGE: {
				if (resultCode == RESULT_OK) {
					// This case uses the URI prepared before launch and ignores any data the
					// camera returned.
					if (captureImageUri != null) {
						Intent intent = new Intent(this, EditorActivity.class);
						intent.putExtra(EditorActivity.INTENT_IMAGE_URI, captureImageUri);
						this.startActivity(intent);
					}
				}
				break;
			}
			}

			// Cleared so that a later call without a new result does nothing.
			resultBundle = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_rating) {
			openPlayStore();
		} else if (v.getId() == R.id.camera_btn) {

			// If storage is not mounted or the file can't be made, the intent goes out without
			// EXTRA_OUTPUT and captureImageUri stays null, so handleActivityResult opens nothing
			// for this capture.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Reset first so that a URI from an earlier capture is never handed to the editor.
			captureImageUri = null;

			try {
				String externalStorageState = Environment
						.getExternalStorageState();
				if (TextUtils.equals(externalStorageState,
						Environment.MEDIA_MOUNTED)) {
					File cacheDir = new File(new StringBuilder(Environment
							.getExternalStorageDirectory().getAbsolutePath())
							.append(File.separatorChar).append("Android/data/")
							.append(getApplicationContext().getPackageName())
							.append("/files/").toString());
					cacheDir.mkdirs();

					// The (int) cast keeps only the low 32 bits of the clock and toHexString
					// prints them unsigned, so low bits 0x1A2B3C4D give the name 1a2b3c4d.jpg.
					File tempFile = new File(cacheDir,
							new StringBuilder(Integer.toHexString((int) System
									.currentTimeMillis())).append(".jpg")
									.toString());

					// The empty file exists before the camera writes into it; an IOException here
					// is only logged and the capture still launches.
					tempFile.createNewFile();

					captureImageUri = Uri.fromFile(tempFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
				}
			} catch (IOException e) {
				Log.w("FrameEditor",
						"Can not create temp file for image capture "
								+ e.getMessage());
			}

			startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);

		} else if (v.getId() == R.id.gallery_btn) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} else if (v.getId() == R.id.restore_btn) {
			// Forwards whatever image EditorActivity last kept and drops this screen's own capture
			// URI.
			captureImageUri = null;
			Intent intent = new Intent(this, EditorActivity.class);
			intent.putExtra(EditorActivity.INTENT_IMAGE_URI,
					EditorActivity.captureImageUri);
			this.startActivity(intent);
		}
	}

	/**
	 * Loads the in-app Leadbolt placement; it is called from onModuleCached.
	 */
	public void ShowLeadBoltAdd() {
		AppTracker.loadModule(getApplicationContext(), LOCATION_CODE);
	}

	public void displayInterstitial() {
		// Guarded by isLoaded, so a call before loading has finished does nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Method to load interstitial Ad from Admob.
	 */
	public void ShowInterstitialAdd() {
		// Loading starts before the listener is attached; onAdLoaded then shows the ad through
		// displayInterstitial.
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				displayInterstitial();
			}
		});
	}

	public void openPlayStore() {
		try {
			final String appPackageName = getPackageName();
			String url;
			try {
				// getPackageInfo throws when the store app is not installed, which switches to the
				// web URL below.
				getPackageManager().getPackageInfo("com.android.vending", 0);
				url = "market://details?id=" + appPackageName;
			} catch (final Exception e) {
				url = "https://play.google.com/store/apps/details?id="
						+ appPackageName;
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			// The outer catch swallows any failure, such as no app being able to open the URL, and
			// leaves the rating button doing nothing.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
