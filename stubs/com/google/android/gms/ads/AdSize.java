// Stand-in for the Google Mobile Ads SDK (not available here): there is never an ad; every load
// fails with "no fill", nothing is shown, rewarded or paid.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
