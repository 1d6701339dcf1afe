package com.bramerel.stickers.mnecraf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bramerel.stickers.base.MainActivity;

import dimth.qlrkw.jfbsd.sbd3;

public class StarterActivity extends MainActivity {
    AdView adView;
    Context context;
    LinearLayout view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sbd3.s1(this);
        // setAdView builds the AdView from this field, so it must only be called after onCreate
        // has run.
        context=this;
    }

    public void showAdFullscreen() {

    }

    public void setAdView(LinearLayout parent) {


        adView = new AdView(context);

        adView.setAdUnitId(getString(R.string.key_admob));
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setBackgroundColor(Color.BLACK);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Add the AdView to the view hierarchy; it stays hidden
        // until the ad is loaded.
        parent.addView(adView);
        // The banner is added hidden so it takes no space in the parent; onAdLoaded makes it
        // visible.
        adView.setVisibility(View.GONE);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                StarterActivity.this.adView.setVisibility(View.VISIBLE);
            }

            @Override

            public void onAdFailedToLoad(int errorCode) {

                // Retry with a fresh request after a minute, so an offline device isn't asked
                // again at once.
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adView.loadAd(adRequest);
                    }
                }, 60000);
            }

        });
    }

    public void destroyAd() {
        // adView stays null when setAdView was never called, so this is a no-op then.
        if (adView != null)
            adView.destroy();
    }

}
