/*
 * Settings screen. onCreate loads five screen options from the "screen" preferences file into
 * check boxes and seek bars, and onBackPressed writes them back. The back image calls
 * onBackPressed too, so both routes save. For builds that are not ad-free, a connectivity receiver
 * registered in onResume runs checkInternet. A reachable network shows the remove-banner panel,
 * whose button plays a rewarded ad. Earning the reward sets AppUtils ad-free for the rest of the
 * process. The buy panel opens the paid app's store page and is hidden in the paid flavour.
 */
package com.synoro.satyam.controller;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Activity hosting settings
 */
public class SettingsActivity extends BaseActivity implements OnUserEarnedRewardListener, View.OnClickListener {


    private CheckBox showCloseCheck, hapticCheck, hideNavCheck;
    private SeekBar qualitySeek, resolutionSeek;

    /**
     * Null until a load succeeds, and again after a failed load or an earned reward; clicks do
     * nothing while it is null.
     */
    private RewardedAd rewardedAd;
    private LinearLayout buyLayout, removeBannerLayout;
    private Button removeBannerBtn;
    /**
     * Created with the activity; registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change broadcast repeats the reachability check.
            checkInternet();
        }
    }

    private void showBannerIfNeeded() {
        // Uses the static flag from the last finished check, which may come from an earlier visit.
        // On a first launch it is false, so neither the panel nor the ad appears here.
        if (AppUtils.internetReachable && !AppUtils.isAdFree(this)) {
            removeBannerLayout.setVisibility(View.VISIBLE);
            loadRewardedAd();
        }
    }

    private void bindViews() {
        hapticCheck = findViewById(R.id.as_hapticfeedback_chk);
        showCloseCheck = findViewById(R.id.as_showclose_chk);
        hideNavCheck = findViewById(R.id.as_hidenav_chk);
        qualitySeek = findViewById(R.id.as_screen_quality_seek);
        resolutionSeek = findViewById(R.id.as_screen_resolution_seek);
    }

    private void openStore(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.synoro.satyam.controller.paid")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.synoro.satyam.controller.paid")));
        }

    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this,
                AppUtils.isReleaseBuild(this) ? getString(R.string.admob_video_id) : "ca-app-pub-3940256099942544/5224354917",
                adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        AppUtils.logTagged("SettingsActivity ", adError.getMessage());
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        AppUtils.logTagged("SettingsActivity ", "Ad was loaded.");
                    }
                });
    }

    public void checkInternet() {
        // Ad-free builds never probe the network, so internetReachable keeps its previous value.
        if (AppUtils.isAdFree(this)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // internetReachable becomes true when the lookup and the 5000 ms probe both
                    // finish without an IOException, and false when either throws. Showing the
                    // panel must go through runOnUiThread because this runs on a worker thread.
                    InetAddress address = InetAddress.getByName("www.google.com");
                    address.isReachable(5000);
                    AppUtils.internetReachable = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeBannerLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    AppUtils.internetReachable = false;
                }
            }
        });
        t.start();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences("screen", Context.MODE_PRIVATE);
        int qualityPercent = qualitySeek.getProgress();
        int resolutionPercent = resolutionSeek.getProgress();
        // A seek bar left at 0 is stored as 1, so stored quality and resolution are never 0 (0
        // becomes 1, 45 stays 45).
        if (qualityPercent == 0)
            qualityPercent += 1;
        if (resolutionPercent == 0)
            resolutionPercent += 1;
        // Each value is saved with its own edit and apply before the screen closes.
        prefs.edit().putInt("quality", qualityPercent).apply();
        prefs.edit().putInt("resolution", resolutionPercent).apply();
        prefs.edit().putBoolean("hidenav", hideNavCheck.isChecked()).apply();
        prefs.edit().putBoolean("haptic", hapticCheck.isChecked()).apply();
        prefs.edit().putBoolean("showClose", showCloseCheck.isChecked()).apply();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Passes this activity as the reward listener, so a finished ad calls onUserEarnedReward.
        if (rewardedAd != null) {
            rewardedAd.show(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.as_toolbar);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        findViewById(R.id.as_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bindViews();
        SharedPreferences prefs = getSharedPreferences("screen", Context.MODE_PRIVATE);
        // Defaults when nothing is saved yet: quality 90, resolution 10, and all three check boxes
        // on.
        qualitySeek.setProgress(prefs.getInt("quality", 90));
        resolutionSeek.setProgress(prefs.getInt("resolution", 10));
        hapticCheck.setChecked(prefs.getBoolean("haptic", true));
        hideNavCheck.setChecked(prefs.getBoolean("hidenav", true));
        showCloseCheck.setChecked(prefs.getBoolean("showClose", true));

        removeBannerBtn = findViewById(R.id.ac_remove_banner_btn);
        removeBannerBtn.setOnClickListener(this);
        removeBannerLayout = findViewById(R.id.ac_remove_banner_lnlay);
        buyLayout = findViewById(R.id.as_buy_btn);
        buyLayout.setOnClickListener(view -> openStore(view));
        // Runs before the flavour check, so the remove-banner panel only depends on the ad-free
        // flag and the last reachability result.
        showBannerIfNeeded();
        // Same case-insensitive "paid" match as AppUtils.isPaidFlavour.
        if (AppUtils.getBuildFlavour(this)
                .equalsIgnoreCase("paid")) {
            buyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // An exception here, such as the receiver not being registered, is ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // After a reward sets ad-free, the panel is hidden here the next time the screen resumes.
        if (AppUtils.isAdFree(this)) {
            removeBannerLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // Clears the used ad so a second click cannot show it again. The ad-free flag lives only
        // in memory and is lost on clearCache or when the process ends.
        rewardedAd = null;
        AppUtils.setAdFree(true);
        Snackbar.make(buyLayout, R.string.rewardText, Snackbar.LENGTH_LONG).show();
    }


}
