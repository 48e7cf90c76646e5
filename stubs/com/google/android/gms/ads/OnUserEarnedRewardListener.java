// Stand-in for the Google Mobile Ads SDK (not available here): there is never an ad; every load
// fails with "no fill", nothing is shown, rewarded or paid.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
