// Stand-in for the Google Mobile Ads SDK (not available here): there is never an ad; every load
// fails with "no fill", nothing is shown, rewarded or paid.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }

    /** The only load result there is. */
    public static LoadAdError noFill() {
        return new LoadAdError("No fill: no ad was available (ads SDK stand-in).");
    }
}
