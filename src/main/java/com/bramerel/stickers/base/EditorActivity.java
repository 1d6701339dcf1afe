/*
 * Runs the sticker editor screen: a photo arrives as a Uri and is loaded into a back image view,
 * the user picks stickers from a strip that pages four at a time, edits the placed sticker in a
 * front view (move, erase, healing, text), and the sticker is then drawn into the back bitmap
 * before saving or sharing. onCreate reads sticker ids, file names and lock kinds from
 * listdata.xml into parallel arrays, builds the top, strip and action panels in code, and starts
 * the image load. Lock state flows from the XML base locks through invalidateLocks and the
 * preferences read by loadLocks into arLockNew, which both setStikers and the sticker click
 * handler read. Saving goes through mergeFrontImageWithBack, an ImageAsyncEcoder task and
 * onEncodeCallback, which counts saves to show interstitial ads and a store prompt.
 */
package com.bramerel.stickers.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.stickers.base.dialogs.CustomDialog;
import com.bramerel.stickers.base.dialogs.ProgressDialog;
import com.bramerel.stickers.base.loaders.ImageAsyncEcoder;
import com.bramerel.stickers.base.loaders.ImageAsyncEcoderCallBack;
import com.bramerel.stickers.base.loaders.StikerBitmapLoader;
import com.bramerel.stickers.base.loaders.UriBitmapLoader;
import com.bramerel.stickers.base.views.BaseImageView;
import com.bramerel.stickers.base.views.StikerImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@TargetApi(Build.VERSION_CODES.FROYO)
@SuppressWarnings("deprecation")
public class EditorActivity extends AdActivity implements OnClickListener,
		ImageAsyncEcoderCallBack {

	private static final String LOCATION_CODE = "inapp";
	private static String APP_API_KEY = "";
	String TAG = "EditorActivity";

	private String IS_ADD_OK_CLICKED = "";

	/**
	 * Helper bound to this activity; it parses the sticker XML, asks the blocking yes/no unlock
	 * questions and supplies the market URI and rate action.
	 */
	mTools mtools = new mTools(this);
	AssetManager assetManager;
	InputStream istr;
	/**
	 * Availability flags for the video and poll ways of unlocking; while one is false,
	 * invalidateLocks treats stickers of that lock kind as open.
	 */
	boolean isVideoAvailable = false, isSurveyAvailable;
	/**
	 * Single flag for every rate-locked sticker; LoadSettings restores it from preferences, and
	 * onStop persists it through SaveSettings.
	 */
	boolean isLocked = true;
	BaseImageView backImageView;
	StikerImageView stikerImageView;
	public static Uri captureImageUri;
	RelativeLayout frontLayout;
	View topPanel;
	RelativeLayout topBottom;
	CustomDialog customDialog;
	/**
	 * Tag of a sticker picked while another is still placed; it is held until the replace/merge
	 * dialog answers and then cleared.
	 */
	private String lastChoosenImagePath;
	/**
	 * True once an encode finished and no new sticker was started since, so share can reuse
	 * captureImageUri without encoding again; the add button resets it.
	 */
	private boolean alreadySaved;
	ProgressDialog progressDialog;
	AdRequest adRequest;

	private ImageView healingBtn, eraseBtn, moveBtn, textSizeMinus,
			textSizePlus, textColor, textBtn;
	private SeekBar seekBar;
	private TextView text;

	/**
	 * Parallel arrays indexed by position in listdata.xml: arFile holds the file name matched
	 * against a strip tag, arID the id used as the preference key, arLock the lock kind from the
	 * XML, and arLockNew the lock in effect after availability and stored unlocks.
	 */
	String[] arFile;
	int[] arID;
	int[] arLock;
	int[] arLockNew;
	int cntList;

	/** save count **/

	int SHARE_INTENT_CODE = 1888;
	/**
	 * SAVE_COUNTER counts saves toward the store prompt while the user has not yet opened the
	 * store; ADD_COUNTER counts successful encodes toward an interstitial. Both reset to zero on
	 * reaching 3.
	 */
	int SAVE_COUNTER = 0;
	int ADD_COUNTER = 0;
	/**
	 * Position in the sticker arrays of the leftmost of the four strip slots; the arrow buttons
	 * keep it between 0 and cntList - 4.
	 */
	int index = 0;

	View bottomActionPanel;
	View bottomSrollablePamel; // bottom panel

	ImageView stiker1, stiker2, stiker3, stiker4;
	ArrayList<ImageView> stikersImg = new ArrayList<ImageView>();

	ImageView lock1, lock2, lock3, lock4;
	ArrayList<ImageView> locksImg = new ArrayList<ImageView>();

	Bitmap bitmap = null;

	/**
	 * Lock kinds as they appear in the XML lock elements and in the stored lock_<id> preferences.
	 * LOCK_FACEBOOK has no case in setStikers or onClick, so a sticker with it is neither drawn
	 * with a lock overlay nor placed.
	 */
	final int LOCK_NO = 0;
	final int LOCK_RATE = 1;
	final int LOCK_BUY = 2;
	final int LOCK_POLL = 3;
	final int LOCK_VIDEO = 4;
	final int LOCK_FACEBOOK = 5;

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Writing here keeps the isLocked flag after a rate unlock even if the activity is later
		// killed without onDestroy.
		SaveSettings();
	}

	private static final String SAVE_INSTANCE_SELECTED_CAPTURE_URI = "SAVE_INSTANCE_SELECTED_CAPTURE_URI";
	public static final String INTENT_IMAGE_URI = "intent.image.uri";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		// The interstitial unit and one shared AdRequest are created up front; ShowInterstitialAdd
		// reuses both for every later ad load.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(
				R.string.key_admob_interstitials));
		adRequest = new AdRequest.Builder().build();

		Document doc = null;

		try {
			doc = mtools.getXMLDocument(getAssets().open("listdata.xml"));
		} catch (IOException e1) {

			e1.printStackTrace();

			finish();

		}
		// Each sticker element becomes one slot in the parallel arrays, so cntList fixes their
		// length and the range of index.
		NodeList Nodes = doc
				.getDocumentElement().getElementsByTagName("sticker");
		cntList = Nodes.getLength();

		arID = new int[cntList];
		arFile = new String[cntList];
		arLock = new int[cntList];
		arLockNew = new int[cntList];

		for (int i = 0; i < Nodes.getLength(); i++) {

			Node node = Nodes.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) node;

				// The id is read from an id child element; when there is none, item(0) yields
				// null, the call throws NullPointerException, and the id attribute is used
				// instead.
				try {
					arID[i] = Integer.parseInt(eElement
							.getElementsByTagName("id").item(0)
							.getTextContent());
				} catch (NullPointerException e) {
					arID[i] = Integer.parseInt(eElement.getAttribute("id"));
				}

				arFile[i] = eElement.getElementsByTagName("file").item(0)
						.getTextContent();
				// The lock text is parsed twice on purpose: arLock keeps the base kind that
				// invalidateLocks recomputes from, while arLockNew is the working copy that gets
				// overridden.
				arLock[i] = Integer.parseInt(eElement
						.getElementsByTagName("lock").item(0).getTextContent());

				arLockNew[i] = Integer.parseInt(eElement
						.getElementsByTagName("lock").item(0).getTextContent());

			}
		}

		// Stored unlocks are applied here, before any views exist; invalidateLocks later
		// recomputes and reapplies them once the strip is built.
		loadLocks();

		LoadSettings();

		alreadySaved = false;

		mainLayout.setBackgroundResource(R.drawable.back_gradient);

		frontLayout = new RelativeLayout(this);
		frontLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frontLayout.setBackgroundColor(Color.TRANSPARENT);

		inflateBackImage(mainLayout);
		mainLayout.addView(frontLayout);

		// The top panel must be inflated before the next lines, because it creates seekBar,
		// textSizePlus, textSizeMinus and topBottom; earlier use would hit null fields.
		topPanel = infltateTopPanel(mainLayout);
		topPanel.setVisibility(View.INVISIBLE);

		seekBar.setVisibility(View.GONE);

		textSizePlus.setVisibility(View.GONE);
		textSizeMinus.setVisibility(View.GONE);
		topBottom.setVisibility(View.GONE);

		// The strip is built before invalidateLocks because that call ends in setStikers, which
		// fills the four slot views collected here.
		bottomSrollablePamel = infltateBottomScrollablePanel(mainLayout);
		bottomSrollablePamel.setVisibility(View.VISIBLE);

		invalidateLocks();

		bottomActionPanel = infltateBottomActionPanel(mainLayout);
		bottomActionPanel.setVisibility(View.GONE);

		/** Set the image into imageview **/
		captureImageUri = null;
		// A restored instance keeps the image it was editing; a fresh start takes the Uri passed
		// under INTENT_IMAGE_URI.
		if (savedInstanceState != null) {
			captureImageUri = savedInstanceState
					.getParcelable(SAVE_INSTANCE_SELECTED_CAPTURE_URI);
		} else {
			captureImageUri = getIntent().getParcelableExtra(
					INTENT_IMAGE_URI);
		}
		if (captureImageUri != null) {
			UriBitmapLoader task = new UriBitmapLoader(getApplicationContext(),
					backImageView);
			task.execute(captureImageUri);
		} else {
			// With no image to edit there is no sticker either, so this just runs the default back
			// handling and leaves the screen.
			onBackPressed();
		}

		closeHardwareAcceleration();
	}

	/**
	 * Applies only the per-sticker overrides stored under lock_<id>. It does not reset arLockNew
	 * first, so it must follow a recompute such as invalidateLocks to undo nothing that was
	 * stored.
	 */
	public void loadLocks() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		for (int i = 0; i < cntList; i++) {

			// Overrides are read under the sticker's id, as saveLock writes them. A missing key
			// gives -1 and keeps the lock computed so far.
			int lock = settings.getInt("lock_" + arID[i], -1);

			if (lock != -1) {
				arLockNew[i] = lock;
			}

		}

	}

	/**
	 * Persists one sticker's lock kind keyed by its XML id rather than its array position, so the
	 * value survives reordering of entries; commit writes synchronously before returning.
	 */
	public void saveLock(int id, int lock) {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("lock_" + id, lock);

		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVE_INSTANCE_SELECTED_CAPTURE_URI,
				captureImageUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		lastChoosenImagePath = null;
	}

	@Override
	public void onBackPressed() {
		// With a sticker still placed, it is drawn into the back bitmap and the result saved, so
		// the Uri left in captureImageUri points at a file that includes it.
		if (stikerImageView != null) {
			mergeFrontImageWithBack();
			removeFrontImage();
			showPanelsAfterRemove();
			String path = ImageAsyncEcoder.savePhoto(backImageView
					.getDrawable().getBitmap(), EditorActivity.this);
			captureImageUri = Uri.parse("file://" + path);
		}
		super.onBackPressed();
	}

	/**
	 * Builds the add/save/share bar shown while a sticker is placed, anchored to the bottom of the
	 * main layout, and returns it so callers can toggle its visibility.
	 */
	private View infltateBottomActionPanel(RelativeLayout mMainLayout) {

		// backgroud bar
		RelativeLayout bottomBck = new RelativeLayout(this);
		RelativeLayout.LayoutParams bckParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bckParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomBck.setLayoutParams(bckParams);
		bottomBck.setBackgroundResource(R.drawable.bottom_panel_1);

		// panel buttons
		ImageView addBtn = new ImageView(this);
		addBtn.setImageResource(R.drawable.add_btn_selector);
		addBtn.setClickable(true);
		addBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Add returns to the sticker strip; the placed sticker stays, and a later pick
				// goes through the replace/merge dialog.
				topBottom.setVisibility(View.GONE);
				bottomActionPanel.setVisibility(View.GONE);
				bottomSrollablePamel.setVisibility(View.VISIBLE);
				alreadySaved = false;

			}
		});
		int paddingLR = (int) getResources().getDimension(
				R.dimen.padding_10dp);
		addBtn.setPadding(paddingLR, 0, 0, 0);
		LayoutParams addParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		addBtn.setLayoutParams(addParams);
		bottomBck.addView(addBtn);

		// save
		ImageView saveBtn = new ImageView(this);
		saveBtn.setImageResource(R.drawable.save_btn_selector);
		saveBtn.setClickable(true);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				topBottom.setVisibility(View.GONE);

				// Save asks for the store dialog and no share; share passes the opposite pair, so
				// onEncodeCallback can tell which button started the encode.
				startEncodeTaks(false, true);

			}
		});
		LayoutParams saveParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		saveParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		saveParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		saveBtn.setLayoutParams(saveParams);
		bottomBck.addView(saveBtn);

		// share
		ImageView shareBtn = new ImageView(this);
		shareBtn.setImageResource(R.drawable.share_btn_selector);
		shareBtn.setClickable(true);
		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				topBottom.setVisibility(View.GONE);
				if (alreadySaved) {
					share(captureImageUri);
				} else {
					startEncodeTaks(true, false);
				}
			}
		});
		shareBtn.setPadding(0, 0, paddingLR, 0);
		LayoutParams shareParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		shareParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		shareBtn.setLayoutParams(shareParams);
		bottomBck.addView(shareBtn);

		mMainLayout.addView(bottomBck);

		return bottomBck;
	}

	/**
	 * Sends the image as a PNG stream through a chooser; the request code lets onActivityResult
	 * recognise the return from it. Failures to start are only printed.
	 */
	private void share(Uri captureImageUri) {

		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");

			share.putExtra(Intent.EXTRA_STREAM, captureImageUri);
			startActivityForResult(
					Intent.createChooser(share, "Share Image"), SHARE_INTENT_CODE);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any return from the share chooser shows an interstitial, whatever the result code.
		if (requestCode == SHARE_INTENT_CODE) {

			ShowInterstitialAdd();
		}
	}

	/**
	 * Shows the progress dialog first, then bakes any placed sticker into the back bitmap and
	 * removes the front view, so the encoder receives a single flattened bitmap; onEncodeCallback
	 * dismisses the dialog.
	 */
	private void startEncodeTaks(boolean throwShare, boolean throwDialog) {
		showProgressDialog();
		if (stikerImageView != null) {
			mergeFrontImageWithBack();
			removeFrontImage();

			topPanel.setVisibility(View.INVISIBLE);
		}
		new ImageAsyncEcoder(this, this, throwShare, throwDialog)
				.execute(backImageView.getDrawable().getBitmap());

	}

	private static String fromInt(int val) {
		return String.valueOf(val);
	}

	/**
	 * Writes the bitmap as full-quality PNG into a Photo Booth folder on external storage and
	 * returns the absolute path, or null if any step throws.
	 */
	public static String savePhoto(Bitmap bmp, Context context) {
		File imageFileFolder = new File(Environment.getExternalStorageDirectory(),
				"Photo Booth");
		imageFileFolder.mkdir();
		Calendar c = Calendar.getInstance();
		// The name joins month (zero-based in Calendar), day, year, hour, minute and second with
		// no separators or zero padding, so minute 7 adds one digit and minute 17 two.
		String date = fromInt(c.get(Calendar.MONTH))
				+ fromInt(c.get(Calendar.DAY_OF_MONTH))
				+ fromInt(c.get(Calendar.YEAR))
				+ fromInt(c.get(Calendar.HOUR_OF_DAY))
				+ fromInt(c.get(Calendar.MINUTE))
				+ fromInt(c.get(Calendar.SECOND));

		File imageFileName = new File(imageFileFolder, "ji" + date + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFileName);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			ImageAsyncEcoder.scanPhoto(imageFileName.toString(), context);

		} catch (Exception e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}

		return imageFileName.getAbsolutePath();
	}

	/**
	 * The dialog is built once and then only shown again, so the listener created here serves
	 * every later replace/merge choice.
	 */
	private void showCustomDialog() {
		if (customDialog != null) {
			customDialog.show();
		} else {

			customDialog = CustomDialog.show(EditorActivity.this,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							int id = v.getId();
							// Replace drops the current sticker without drawing it; merge first
							// draws it into the back bitmap, then both place the newly chosen
							// sticker.
							if (id == R.id.replace_btn) {
								if (lastChoosenImagePath != null) {
									removeFrontImage();
									inflateFrontImageAndShowBars(lastChoosenImagePath);
								}
							} else if (id == R.id.merge_btn) {
								if (lastChoosenImagePath != null) {
									mergeFrontImageWithBack();
									removeFrontImage();
									inflateFrontImageAndShowBars(lastChoosenImagePath);
								}
							}
							dismissCustomDialog();
							lastChoosenImagePath = null;
						}
					});

		}
	}

	private void dismissCustomDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
		}
	}

	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.show();
		} else {

			progressDialog = ProgressDialog.show(EditorActivity.this, null,
					getResources().getString(R.string.dialog_saving_message));

		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds the top toolbar (flip, delete, text, erase, healing, move) and, below it, the
	 * topBottom strip holding the text size, text colour and brush size controls. It fills the
	 * fields those handlers share and adds topBottom to the main layout itself, returning only the
	 * toolbar.
	 */
	private View infltateTopPanel(RelativeLayout mMainLayout) {

		// backgroud bar top
		RelativeLayout topBck = new RelativeLayout(this);
		RelativeLayout.LayoutParams bckParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bckParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topBck.setLayoutParams(bckParams);
		topBck.setBackgroundResource(R.drawable.top_panel);

		// flip button
		ImageView flipBtn = new ImageView(this);
		flipBtn.setImageResource(R.drawable.flip_btn_selector);
		flipBtn.setClickable(true);
		flipBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stikerImageView != null) {
					stikerImageView.flipImage();
				}
			}
		});
		int paddingLR = (int) getResources().getDimension(
				R.dimen.padding_10dp);
		flipBtn.setPadding(0, 0, paddingLR, 0);
		LayoutParams flipParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		flipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		flipParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		flipBtn.setLayoutParams(flipParams);
		topBck.addView(flipBtn);

		// basket button
		ImageView basketBtn = new ImageView(this);
		basketBtn.setImageResource(R.drawable.basket_btn_selector);
		basketBtn.setPadding(paddingLR, 0, 0, 0);
		basketBtn.setClickable(true);
		basketBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stikerImageView != null) {
					// Deleting asks first; on yes the sticker is dropped without being drawn into
					// the back image.
					new AlertDialog.Builder(EditorActivity.this)
							.setMessage(R.string.dialog_delete_message)
							.setPositiveButton(R.string.dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											topBottom.setVisibility(View.GONE);

											removeFrontImage();
											showPanelsAfterRemove();
										}
									})
							.setNegativeButton(R.string.dialog_no, null)
							.show();

				}

			}
		});
		LayoutParams basketParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		basketParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		basketParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		basketBtn.setLayoutParams(basketParams);
		topBck.addView(basketBtn);

		// Healing btn
		healingBtn = new ImageView(this);
		healingBtn.setImageResource(R.drawable.healing_btn_selector);
		paddingLR = (int) getResources().getDimension(
				R.dimen.padding_5dp);
		healingBtn.setClickable(true);
		healingBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Healing acts only while its button is enabled; inflateFrontImageAndShowBars
				// disables it for each new sticker and enableHealing turns it back on.
				if (stikerImageView != null && healingBtn.isEnabled()) {
					// Erase and healing lock touch on the back image, while move unlocks it;
					// drawable level 1 marks the active mode button and 0 the others.
					backImageView.setLockTouch(true);

					stikerImageView.setState(StikerImageView.STIKER_STATE.HEALING);
					healingBtn.getDrawable().setLevel(1);
					eraseBtn.getDrawable().setLevel(0);
					moveBtn.getDrawable().setLevel(0);
					textBtn.getDrawable().setLevel(0);
					seekBar.setVisibility(View.VISIBLE);
					textSizePlus.setVisibility(View.GONE);
					textSizeMinus.setVisibility(View.GONE);
					textColor.setVisibility(View.GONE);
					text.setVisibility(View.GONE);

					topBottom.setVisibility(View.VISIBLE);
					// The current slider value is pushed on entering the mode because
					// onProgressChanged only fires when the slider moves.
					stikerImageView.setSeekBarProgress(seekBar.getProgress());
					stikerImageView.IS_TEXT_ENTERED = false;
				}
			}
		});
		LayoutParams healingParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		healingParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		healingParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		healingParams.setMargins(paddingLR, 0, paddingLR, 0);
		healingBtn.setLayoutParams(healingParams);
		healingBtn.setId(1);
		topBck.addView(healingBtn);

		// erase btn
		eraseBtn = new ImageView(this);
		eraseBtn.setImageResource(R.drawable.erase_btn_selector);
		eraseBtn.setClickable(true);
		eraseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stikerImageView != null) {
					backImageView.setLockTouch(true);
					stikerImageView.setState(StikerImageView.STIKER_STATE.ERASE);
					eraseBtn.getDrawable().setLevel(1);
					moveBtn.getDrawable().setLevel(0);
					if (healingBtn.isEnabled()) {
						healingBtn.getDrawable().setLevel(0);
					}
					seekBar.setVisibility(View.VISIBLE);
					textSizePlus.setVisibility(View.GONE);
					textSizeMinus.setVisibility(View.GONE);
					textColor.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					textBtn.getDrawable().setLevel(0);
					topBottom.setVisibility(View.VISIBLE);
					stikerImageView.setSeekBarProgress(seekBar.getProgress());
					stikerImageView.IS_TEXT_ENTERED = false;

				}

			}
		});
		LayoutParams eraseParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Erase sits left of healing and move right of it, so healing, centred in the bar, anchors
		// the row; the text button is then placed left of erase.
		eraseParams.addRule(RelativeLayout.LEFT_OF, healingBtn.getId());
		eraseParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		eraseBtn.setLayoutParams(eraseParams);
		eraseBtn.setId(2);
		topBck.addView(eraseBtn);

		// move btn
		moveBtn = new ImageView(this);
		moveBtn.setImageResource(R.drawable.move_btn_selector);
		moveBtn.setClickable(true);
		moveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (stikerImageView != null) {
					backImageView.setLockTouch(false);

					stikerImageView.setState(StikerImageView.STIKER_STATE.NONE);
					moveBtn.getDrawable().setLevel(1);
					eraseBtn.getDrawable().setLevel(0);
					if (healingBtn.isEnabled()) {
						healingBtn.getDrawable().setLevel(0);
					}
					seekBar.setVisibility(View.GONE);
					textSizePlus.setVisibility(View.GONE);
					textSizeMinus.setVisibility(View.GONE);
					textColor.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					topBottom.setVisibility(View.GONE);
					textBtn.getDrawable().setLevel(0);
					stikerImageView.IS_TEXT_ENTERED = false;
				}
			}
		});
		LayoutParams moveParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		moveParams.addRule(RelativeLayout.RIGHT_OF, healingBtn.getId());
		moveParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		moveBtn.setLayoutParams(moveParams);
		topBck.addView(moveBtn);

		textBtn = new ImageView(EditorActivity.this);
		textBtn.setImageResource(R.drawable.add_text_selector);
		textBtn.setClickable(true);
		textBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering text mode sets the flag before the dialog opens; Cancel in
				// showTextAddDialog clears it again.
				stikerImageView.IS_TEXT_ENTERED = true;
				textBtn.getDrawable().setLevel(1);
				moveBtn.getDrawable().setLevel(0);
				eraseBtn.getDrawable().setLevel(0);
				healingBtn.getDrawable().setLevel(0);
				seekBar.setVisibility(View.GONE);

				textSizePlus.setVisibility(View.VISIBLE);
				textSizeMinus.setVisibility(View.VISIBLE);
				textColor.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				topBottom.setVisibility(View.VISIBLE);
				showTextAddDialog();
			}
		});
		LayoutParams textParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.LEFT_OF, eraseBtn.getId());
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textParams.setMargins(paddingLR, 0, paddingLR, 0);
		textBtn.setLayoutParams(textParams);
		topBck.addView(textBtn);

		topBck.setId(2);
		mMainLayout.addView(topBck);

		topBottom = new RelativeLayout(EditorActivity.this);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.BELOW, topBck.getId());
		topBottom.setLayoutParams(bottomParams);
		topBottom.setBackgroundResource(R.drawable.top_panel);
		topBottom.setGravity(Gravity.CENTER);

		// text increase
		textSizePlus = new ImageView(EditorActivity.this);

		textSizePlus.setImageResource(R.drawable.textincrease_btn_selector);
		textSizePlus.setClickable(true);
		textSizePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each press changes the sticker's text size by 2 and copies the new value into
				// the label, which starts at "40".
				stikerImageView.setTextSize(stikerImageView.getTextSize() + 2);

				textSizeMinus.getDrawable().setLevel(0);
				textSizePlus.getDrawable().setLevel(1);
				text.setText(String.valueOf(stikerImageView.getTextSize()));
			}
		});
		LayoutParams textSizePlusParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textSizePlusParams.setMargins(paddingLR, 0, paddingLR, 0);

		textSizePlus.setLayoutParams(textSizePlusParams);
		textSizePlus.setId(5);
		topBottom.addView(textSizePlus);

		text = new TextView(EditorActivity.this);
		text.setBackgroundResource(R.drawable.ic_bg_trans);
		RelativeLayout.LayoutParams textLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		textLabelParams.addRule(RelativeLayout.RIGHT_OF, textSizePlus.getId());
		text.setLayoutParams(textLabelParams);
		text.setId(100);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setText("40");
		text.setGravity(Gravity.CENTER);
		topBottom.addView(text);

		// text decrease
		textSizeMinus = new ImageView(EditorActivity.this);
		textSizeMinus.setImageResource(R.drawable.textdecrease_btn_selector);
		textSizeMinus.setClickable(true);
		textSizeMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Decrease stops at 40: from 44 two presses give 42 then 40, and a third press
				// does nothing because 40 is not greater than 40.
				if (stikerImageView.getTextSize() > 40) {
					stikerImageView.setTextSize(stikerImageView.getTextSize() - 2);

					textSizePlus.getDrawable().setLevel(0);
					textSizeMinus.getDrawable().setLevel(1);

					text.setText(String.valueOf(stikerImageView.getTextSize()));
				}

			}
		});
		RelativeLayout.LayoutParams textSizeMinusParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textSizeMinusParams.addRule(RelativeLayout.RIGHT_OF, text.getId());
		textSizeMinusParams.setMargins(paddingLR, 0, paddingLR, 0);
		textSizeMinus.setLayoutParams(textSizeMinusParams);
		textSizeMinus.setId(6);
		topBottom.addView(textSizeMinus);

		// color button
		textColor = new ImageView(EditorActivity.this);
		textColor.setImageResource(R.drawable.color_btn_selector);
		textColor.setClickable(true);
		textColor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPickerDialog();
			}
		});
		LayoutParams textColorParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textColorParams.addRule(RelativeLayout.RIGHT_OF, textSizeMinus.getId());
		textColor.setLayoutParams(textColorParams);
		textColor.setId(15);
		topBottom.addView(textColor);

		// The brush slider is 500 px wide and centred in topBottom; its range and start value come
		// from integer resources, and every change goes straight to the placed sticker.
		seekBar = new SeekBar(this);
		RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(
				500, ViewGroup.LayoutParams.WRAP_CONTENT);
		seekBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		seekBarParams.addRule(RelativeLayout.BELOW, topBck.getId());
		seekBar.setLayoutParams(seekBarParams);

		seekBar.setThumb(getResources()
				.getDrawable(R.drawable.slider_toggle2));
		paddingLR = (int) getResources().getDimension(
				R.dimen.padding_30dp);
		int paddingT = (int) getResources().getDimension(
				R.dimen.padding_5dp);
		seekBar.setPadding(paddingLR, paddingT, paddingLR, 0);
		seekBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.slider_bck));
		seekBar.setMax(getResources().getInteger(
				R.integer.maxSeeker));
		seekBar.setProgress(getResources().getInteger(
				R.integer.startSeeker));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (stikerImageView != null) {
					stikerImageView.setSeekBarProgress(progress);
				}
			}
		});
		topBottom.addView(seekBar);

		mainLayout.addView(topBottom);

		// Reports heights before layout has run, so both values are normally 0 at this point.
		Log.e(TAG, "The height of top back and top bottom is:::"
				+ topBck.getHeight() + topBottom.getHeight());

		return topBck;
	}

	/**
	 * Inflates the strip layout and sizes four sticker slots, four lock overlays and two arrows
	 * from the screen width; the lists keep slots in order 1 to 4 because setStikers addresses
	 * them by position.
	 */
	private View infltateBottomScrollablePanel(RelativeLayout mainLayout) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout bottomPanel = (LinearLayout) inflater.inflate(
				R.layout.bottom_bar, null);
		bottomPanel.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		bottomPanel.setLayoutParams(params1);
		bottomPanel.setBackgroundResource(R.drawable.bottom_panel);

		int paddingLR = (int) getResources().getDimension(
				R.dimen.padding_10dp);

		int paddingTB = (int) getResources().getDimension(
				R.dimen.padding_5dp);
		bottomPanel.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Six squares share the width left after side padding, four stickers and two arrows: with
		// a 720 px screen and 20 px padding, 680 / 6 gives 113 px, and each lock overlay gets 113
		// / 1.5, truncated to 75 px.
		int size = (int) ((width - 2 * paddingLR) / 6.0);

		// /////STIKERS/////////////////////////

		stiker1 = (ImageView) bottomPanel.findViewById(R.id.stiker1);
		stiker1.getLayoutParams().width = size;
		stiker1.getLayoutParams().height = size;
		stiker1.setOnClickListener(this);
		stikersImg.add(stiker1);

		stiker2 = (ImageView) bottomPanel.findViewById(R.id.stiker2);
		stiker2.getLayoutParams().width = size;
		stiker2.getLayoutParams().height = size;
		stiker2.setOnClickListener(this);
		stikersImg.add(stiker2);

		stiker3 = (ImageView) bottomPanel.findViewById(R.id.stiker3);
		stiker3.getLayoutParams().width = size;
		stiker3.getLayoutParams().height = size;
		stiker3.setOnClickListener(this);
		stikersImg.add(stiker3);

		stiker4 = (ImageView) bottomPanel.findViewById(R.id.stiker4);
		stiker4.getLayoutParams().width = size;
		stiker4.getLayoutParams().height = size;
		stiker4.setOnClickListener(this);
		stikersImg.add(stiker4);

		// ///////LOCKS////////////////////

		lock1 = (ImageView) bottomPanel.findViewById(R.id.imgLock1);
		lock1.getLayoutParams().width = (int) (size / 1.5);
		lock1.getLayoutParams().height = (int) (size / 1.5);
		locksImg.add(lock1);

		lock2 = (ImageView) bottomPanel.findViewById(R.id.imgLock2);
		lock2.getLayoutParams().width = (int) (size / 1.5);
		lock2.getLayoutParams().height = (int) (size / 1.5);
		locksImg.add(lock2);

		lock3 = (ImageView) bottomPanel.findViewById(R.id.imgLock3);
		lock3.getLayoutParams().width = (int) (size / 1.5);
		lock3.getLayoutParams().height = (int) (size / 1.5);
		locksImg.add(lock3);

		lock4 = (ImageView) bottomPanel.findViewById(R.id.imgLock4);
		lock4.getLayoutParams().width = (int) (size / 1.5);
		lock4.getLayoutParams().height = (int) (size / 1.5);
		locksImg.add(lock4);

		// /////////sides arrows//////////////////////////////

		// // left slide
		ImageView leftArr = (ImageView) bottomPanel.findViewById(R.id.leftArr);
		leftArr.getLayoutParams().width = size;
		leftArr.getLayoutParams().height = size;
		leftArr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (index > 0) {
					index--;
					setStikers();
				}

			}
		});

		// // right slide
		ImageView rightArr = (ImageView) bottomPanel.findViewById(R.id.rightArr);
		rightArr.getLayoutParams().width = size;
		rightArr.getLayoutParams().height = size;
		rightArr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The window always shows four stickers, so with 10 stickers index can go from 0
				// to 6, and the last slot then shows array entry 9.
				if (index < cntList - 4) {
					index++;
					setStikers();
				}
			}
		});

		bottomPanel.setId(3);
		mainLayout.addView(bottomPanel);

		// Slots are filled once here; later redraws come from the arrows and from invalidateLocks.
		setStikers();

		// Add admob

		loadAd();

		return bottomPanel;
	}

	/**
	 * Fills the four slots from the current window: slot i shows asset NN_ico.png with NN = index
	 * + i + 1 in two digits, and gets tag NN.png for onClick to look up. For example, index 3 and
	 * slot 2 give 06_ico.png and tag 06.png.
	 */
	public void setStikers() {

		assetManager = getAssets();

		for (int i = 0; i < 4; i++) {

			String counter = String.format("%02d", index + i + 1);

			try {
				istr = assetManager.open(counter + "_ico" + ".png");

			} catch (IOException e) {
				Log.w("123", (index + i + 1) + "_ico" + ".png");

			}

			bitmap = BitmapFactory.decodeStream(istr);
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
				}
				// A slot whose asset is missing then decodes nothing, not a closed stream.
				istr = null;
			}

			stikersImg.get(i).setImageBitmap(bitmap);
			stikersImg.get(i).setTag(counter + ".png");

			// The overlay follows arLockNew for the sticker in the slot. Buy locks are always
			// shown; rate, poll and video locks only while isLocked or the matching availability
			// flag holds. A kind with no case leaves the overlay as it was.
			switch (arLockNew[index+i]) {

			case LOCK_NO:
				locksImg.get(i).setVisibility(View.INVISIBLE);

				break;

			case LOCK_RATE:
				if (isLocked) {
					locksImg.get(i).setImageDrawable(
							getResources().getDrawable(
									R.drawable.ico_lock_rate));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;

			case LOCK_BUY:
				locksImg.get(i).setImageDrawable(
						getResources().getDrawable(R.drawable.ico_lock_buy));
				locksImg.get(i).setVisibility(View.VISIBLE);
				break;

			case LOCK_POLL:
				if (isSurveyAvailable) {
					locksImg.get(i).setImageDrawable(
							getResources().getDrawable(R.drawable.ico_lock_poll));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;

			case LOCK_VIDEO:
				if (isVideoAvailable) {
					locksImg.get(i).setImageDrawable(
							getResources().getDrawable(R.drawable.ico_lock_video));
					locksImg.get(i).setVisibility(View.VISIBLE);
				} else
					locksImg.get(i).setVisibility(View.INVISIBLE);
				break;
			}

		}

	}

	/**
	 * The back view fills the parent and is added before frontLayout, so a placed sticker is drawn
	 * above the photo.
	 */
	private void inflateBackImage(RelativeLayout parentLayout) {
		backImageView = new BaseImageView(EditorActivity.this);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		backImageView.setLayoutParams(imageParams);
		parentLayout.addView(backImageView);
	}

	private void inflateFrontImage(RelativeLayout parentLayout, String path) {
		stikerImageView = new StikerImageView(EditorActivity.this);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		stikerImageView.setLayoutParams(imageParams);
		// The sticker bitmap loads asynchronously while the empty view is added at once, so the
		// view exists before its image does.
		new StikerBitmapLoader(EditorActivity.this, stikerImageView)
				.execute(path);
		parentLayout.addView(stikerImageView);
	}

	/**
	 * Clearing the field matters: many handlers test stikerImageView for null to decide whether a
	 * sticker is placed.
	 */
	private void removeFrontImage() {

		frontLayout.removeView(stikerImageView);
		stikerImageView = null;
		backImageView.setLockTouch(false);

	}

	/**
	 * Returns the screen to sticker picking: toolbar hidden, action bar gone, strip shown.
	 */
	private void showPanelsAfterRemove() {

		topPanel.setVisibility(View.INVISIBLE);
		bottomActionPanel.setVisibility(View.GONE);
		bottomSrollablePamel.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {

		// Only the four strip slots use this listener, and each carries a String tag set in
		// setStikers, so the casts hold.
		ImageView im = (ImageView) v;
		String tag = (String) im.getTag();

		// getID maps the tag to an array position by file name; an unmatched tag yields 0, so the
		// first sticker's lock is used.
		int ID = getID(tag);
		int lock = arLockNew[ID];

		boolean bPlaceSticker = false;

		Log.w("ID", "" + ID);

		// here in we decide what stickers will be locked or loaded

		switch (lock) {

		case LOCK_NO:
			bPlaceSticker = true;
			break;
		case LOCK_RATE:

			if (isLocked) {

				String dlg_title = this.getApplicationContext().getResources()
						.getString(R.string.dlg_unlock_title);
				String dlg_msg = this.getApplicationContext().getResources()
						.getString(R.string.dlg_unlock_msg);
				// The rate dialog blocks until answered. Yes clears the single rate flag, opens
				// the rating page and redraws locks without placing a sticker; No still places it.
				if (mtools.getYesNoWithExecutionStop(dlg_title, dlg_msg)) {
					if (isLocked) {
						isLocked = false;
						SaveSettings();
					}
					bPlaceSticker = false;
					mtools.openRateApp();
					invalidateLocks();
				} else
					bPlaceSticker = true;
			} else
				bPlaceSticker = true;
			break;
		case LOCK_BUY:
			bPlaceSticker = true;
			break;
		case LOCK_POLL:
			if (isSurveyAvailable) {

				String dlg_title = this.getApplicationContext().getResources()
						.getString(R.string.dlg_poll_title);
				String dlg_msg = this.getApplicationContext().getResources()
						.getString(R.string.dlg_poll_msg);

				// For poll and video a No leaves bPlaceSticker false, so nothing is placed; a Yes
				// unlocks and redraws without placing, and a later tap then places it.
				bPlaceSticker = mtools.getYesNoWithExecutionStop(dlg_title, dlg_msg);
				if (bPlaceSticker) {
					bPlaceSticker = false;
					// The unlock is stored under the sticker's id, so the loadLocks call inside
					// invalidateLocks keeps it open and not back at the poll lock.
					arLockNew[ID] = LOCK_NO;
					saveLock(arID[ID], LOCK_NO);
					invalidateLocks();
				}
			} else
				bPlaceSticker = true;
			break;
		case LOCK_VIDEO:
			if (isVideoAvailable) {

				String dlg_title = this.getApplicationContext().getResources()
						.getString(R.string.dlg_video_title);
				String dlg_msg = this.getApplicationContext().getResources()
						.getString(R.string.dlg_video_msg);

				bPlaceSticker = mtools.getYesNoWithExecutionStop(dlg_title, dlg_msg);
				if (bPlaceSticker) {
					bPlaceSticker = false;
					saveLock(arID[ID], LOCK_NO);
					arLockNew[ID] = LOCK_NO;
					invalidateLocks();
				}
			} else
				bPlaceSticker = true;
			break;
		}

		// Without a placed sticker the chosen one is placed directly; otherwise the path is held
		// and the replace/merge dialog decides.
		if (bPlaceSticker) {
			if (stikerImageView == null) {
				inflateFrontImageAndShowBars(tag);
			} else {
				showCustomDialog();
				lastChoosenImagePath = tag;
			}
		}

	}

	/**
	 * Rebuilds arLockNew from the base locks and current flags, then reapplies stored overrides
	 * and redraws the strip. Buy locks and lock-free entries are never touched here, so they keep
	 * whatever loadLocks last set.
	 */
	public void invalidateLocks() {

		for (int i = 0; i < cntList; i++) {

			// Rate locks follow the single isLocked flag. Video and poll locks are active
			// only while that way of unlocking is available, and otherwise count as open.
			if (arLock[i] == LOCK_RATE) {

				if (isLocked)
					arLockNew[i] = LOCK_RATE;
				else
					arLockNew[i] = LOCK_NO;
			}
			if (arLock[i] == LOCK_VIDEO) {

				if (isVideoAvailable) {
					arLockNew[i] = LOCK_VIDEO;
				} else {
					arLockNew[i] = LOCK_NO;
				}
			}

			if (arLock[i] == LOCK_POLL)

			{

				if (isSurveyAvailable) {
					arLockNew[i] = LOCK_POLL;
				} else
					arLockNew[i] = LOCK_NO;
			}

		}

		loadLocks();
		setStikers();
	}

	/**
	 * Linear, case-insensitive match of a strip tag against the file names from the XML.
	 */
	public int getID(String tag) {

		for (int i = 0; i < cntList; i++) {

			if (arFile[i].equalsIgnoreCase(tag)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Places a sticker and switches panels to edit mode with move active; healing starts disabled
	 * for the new sticker. A null path changes nothing.
	 */
	private void inflateFrontImageAndShowBars(String path) {

		if (path != null) {
			inflateFrontImage(frontLayout, path);
			topPanel.setVisibility(View.VISIBLE);
			bottomSrollablePamel.setVisibility(View.GONE);
			bottomActionPanel.setVisibility(View.VISIBLE);
			healingBtn.setEnabled(false);
			eraseBtn.getDrawable().setLevel(0);
			moveBtn.getDrawable().setLevel(1);
			seekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the sticker into the back bitmap at the same spot it had on screen. bscale is shown
	 * width over bitmap width: a 2000 px bitmap shown 1000 px wide gives 0.5.
	 */
	private void mergeFrontImageWithBack() {
		RectF fBoundsF = stikerImageView.getDrawableBoundsInCanvas();
		RectF bBoundsF = backImageView.getDrawableBoundsInCanvas();
		float bscale = bBoundsF.width() / backImageView.getDrawable()
				.getIntrinsicWidth();
		// The sticker's on-screen offset from the photo's corner; dividing by bscale later turns
		// it into bitmap pixels, so dx 100 becomes 200.
		float dx = fBoundsF.left - bBoundsF.left;
		float dy = fBoundsF.top - bBoundsF.top;
		stikerImageView.setPointsAfterScaling(bscale, bBoundsF.left, bBoundsF.top);
		stikerImageView.setTextPaintSize(bscale);
		Canvas bCanvas = backImageView.getDrawableCanvas();
		// The sticker matrix is enlarged by 1/bscale, moved so its bounds start at the origin,
		// then moved by the bitmap-space offset; the bounds are read again between steps because
		// the scale moved them.
		stikerImageView.getDrawableMatrix()
				.postScale(1 / bscale, 1 / bscale);
		fBoundsF = stikerImageView.getDrawableBoundsInCanvas();
		stikerImageView.getDrawableMatrix().postTranslate(-fBoundsF.left,
				-fBoundsF.top);
		stikerImageView.getDrawableMatrix().postTranslate(dx / bscale, dy / bscale);
		stikerImageView.mergeDraw(bCanvas);
		backImageView.invalidate();
		// The text paint was scaled for drawing into the bitmap and is reset afterwards so the
		// on-screen size stays as the user set it.
		stikerImageView.setTextPaintOriginalSize();
	}

	/**
	 * Called by ImageAsyncEcoder with the saved path or null, and with the flags given to
	 * startEncodeTaks.
	 */
	@Override
	public void onEncodeCallback(String savedImagePath, boolean throwShare,
			boolean throwDialog) {
		dismissProgressDialog();
		if (savedImagePath == null) {
			String message = getResources().getString(R.string.toast_error);
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT)
					.show();
			// Nothing was written, so there is nothing to share or to reuse as already saved.
			return;

		} else {
			String message = getResources().getString(R.string.toast_saved);
			Toast.makeText(getBaseContext(), message + savedImagePath,
					Toast.LENGTH_SHORT).show();

			// Every third successful encode shows an interstitial.
			ADD_COUNTER++;
			if (ADD_COUNTER == 3) {

				ShowInterstitialAdd();
				ADD_COUNTER = 0;
			}

		}

		// Later shares reuse this file through alreadySaved instead of encoding again.
		captureImageUri = Uri.parse("file://" + savedImagePath);

		if (throwShare) {
			share(captureImageUri);

		} else {

			// first check for preference
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// Once the user has opened the store through openPlayStore, this preference is true
			// and the save counter and prompt are skipped for good.
			boolean isAddClicked = settings.getBoolean(IS_ADD_OK_CLICKED, false);
			Log.e("", "isAddClickedLLL::" + isAddClicked);
			if (!isAddClicked) {

				SAVE_COUNTER++;

				if (throwDialog) {
					// banners
					ImageView image = new ImageView(this);
					image.setImageResource(R.drawable.banner);
					image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							openPlayStore();

						}
					});

					// On the third counted save an interstitial is requested and the dialog with
					// the banner image appears; both the banner and the OK button open the store.
					if (SAVE_COUNTER == 3) {
						ShowInterstitialAdd();
						// //////show dialog here//////////
						new AlertDialog.Builder(this)
								.setTitle(R.string.dlg_share_title)
								.setMessage(R.string.dlg_share_msg)
								.setNegativeButton(R.string.dialog_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {

												openPlayStore();

											}

										})

								.setPositiveButton(R.string.dialog_later, null)
								.setView(image).show();

						// reset counter
						SAVE_COUNTER = 0;
					}
				}
			}
		}
		alreadySaved = true;
	}

	private InterstitialAd interstitial;

	/**
	 * Starts a fresh load with the shared request; the listener shows the ad once it arrives,
	 * through displayInterstitial.
	 */
	public void ShowInterstitialAdd() {

		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}

		});
	}

	/**
	 * Re-enables the healing tool that inflateFrontImageAndShowBars disabled for a new sticker,
	 * showing its button as not active.
	 */
	public void enableHealing() {
		healingBtn.setEnabled(true);
		healingBtn.getDrawable().setLevel(0);
	}

	private void LoadSettings() {

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		// Runs before invalidateLocks in onCreate, so the restored flag decides rate locks on the
		// first draw of the strip.
		isLocked = settings.getBoolean("ItemsLock", true);

		// no market link means nothing stays locked
		String url = mtools.getMarketURI();
		if (url.length() == 0)
		{
			isLocked = false;
		}

	}

	private void SaveSettings() {

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ItemsLock", isLocked);
		editor.commit();

	}

	/**
	 * Forces the soft keyboard up, prepares the sticker's text paths, and asks for the text in a
	 * dialog that cannot be dismissed by tapping outside; both buttons toggle the keyboard again
	 * on closing.
	 */
	public void showTextAddDialog() {

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		Log.e(TAG, "The x and y points are" + stikerImageView.getXPoint() + ","
				+ stikerImageView.getYPoint());
		stikerImageView.addTextPaths();
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompts, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// OK resets the sticker's text point before storing the entered string;
						// Cancel only clears the text flag.
						stikerImageView.resetPoint();
						stikerImageView.IS_TEXT_ENTERED = true;
						stikerImageView.setText(userInput.getText().toString());
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

					}

				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stikerImageView.IS_TEXT_ENTERED = false;
								imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it

		alertDialog.show();

	}

	/**
	 * The picker always opens on white, whatever colour the text has now; the chosen colour goes
	 * to the sticker, which is redrawn.
	 */
	private void showColorPickerDialog() {
		int initialColor = Color.WHITE;
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this,
				initialColor, new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						stikerImageView.setTextColor(color);

						stikerImageView.invalidate();
					}
				});
		colorPickerDialog.show();
	}

	@SuppressLint("NewApi")
	private void closeHardwareAcceleration() {
		// Below Honeycomb there is no layer API, so the call is guarded by SDK level.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Turn off hardware acceleration here, or in manifest
			mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}

	public void openPlayStore() {

		try {
			String packagename = "com.example.stickerapp";
			String url = "https://play.google.com/store/apps/details?id="
					+ packagename;
			try {
				// getPackageInfo throws when the store app is not installed, so the market: scheme
				// is used only when it is, and the https link otherwise.
				getPackageManager().getPackageInfo("com.android.vending", 0);
				url = "market://details?id=" + packagename;
			} catch (Exception e) {
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			startActivity(intent);

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// Stored only after startActivity returned without throwing; onEncodeCallback reads it
			// to stop the save prompts.
			settings.edit().putBoolean(IS_ADD_OK_CLICKED, true).commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void displayInterstitial() {
		// Shows the ad only if it finished loading; otherwise nothing happens.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
