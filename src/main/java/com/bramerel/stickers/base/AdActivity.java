package com.bramerel.stickers.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Screen with a banner strip above a content area that subclasses fill through mainLayout.
 */
public class AdActivity extends Activity {

	RelativeLayout mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity_layout);
		mainLayout = (RelativeLayout) findViewById(R.id.content_layout);
	}

	/** Puts the banner into the adView strip and starts loading it. */
	public void loadAd() {
		AdView adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.key_admob));
		adView.setAdSize(AdSize.SMART_BANNER);
		((LinearLayout) findViewById(R.id.adView)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
}
