// Stand-in for the Google Mobile Ads SDK (not available here): there is never an ad; every load
// fails with "no fill", nothing is shown, rewarded or paid.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
