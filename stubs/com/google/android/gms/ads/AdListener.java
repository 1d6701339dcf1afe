// Stand-in for Google Mobile Ads' AdListener: the stand-in ad classes never call it back.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
