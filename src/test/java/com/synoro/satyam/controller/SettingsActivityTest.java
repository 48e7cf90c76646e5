/*
 * Checks the settings screen against the "screen" shared preferences and against the free and paid
 * flavour switch. setUp and tearDown call AppUtils.clearCache, and setUp also marks the internet
 * unreachable so these values do not carry over between tests. start builds the activity and idles
 * the looper so work posted during setup is done. Tests that need the store controls set
 * internetReachable to true before start. The paid test edits the package meta-data and then
 * clears the cache again.
 */
package com.synoro.satyam.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.clearCache();
        AppUtils.internetReachable = false;
    }

    @After
    public void tearDown() {
        AppUtils.clearCache();
    }

    private SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Saved values are shown; changed ones are saved on back (a quality of 0 is kept as 1). */
    @Test
    public void showsAndSavesScreenSettingsOnBack() {
        SharedPreferences prefs = app.getSharedPreferences("screen", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before start builds the activity
        // that reads them.
        prefs.edit().putInt("quality", 40).putInt("resolution", 3).putBoolean("haptic", false)
                .putBoolean("showClose", true).putBoolean("hidenav", false).commit();
        SettingsActivity activity = start();
        SeekBar quality = activity.findViewById(R.id.as_screen_quality_seek);
        SeekBar resolution = activity.findViewById(R.id.as_screen_resolution_seek);
        CheckBox haptic = activity.findViewById(R.id.as_hapticfeedback_chk);
        CheckBox showClose = activity.findViewById(R.id.as_showclose_chk);
        CheckBox hideNav = activity.findViewById(R.id.as_hidenav_chk);
        assertEquals(40, quality.getProgress());
        assertEquals(3, resolution.getProgress());
        assertFalse(haptic.isChecked());
        assertTrue(showClose.isChecked());
        assertFalse(hideNav.isChecked());

        // Quality 0 is the edge case: the saved value must come out as 1.
        quality.setProgress(0);
        resolution.setProgress(7);
        // Each click flips a box from its saved state (haptic false to true, showClose true to
        // false, hidenav false to true), which the assertions below expect.
        haptic.performClick();
        showClose.performClick();
        hideNav.performClick();
        // Saving happens on the back-image click; the values are checked after idling, together
        // with the activity finishing.
        activity.findViewById(R.id.as_back_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A default of -1 makes a missing key fail the assertion instead of passing by chance.
        assertEquals(1, prefs.getInt("quality", -1));
        assertEquals(7, prefs.getInt("resolution", -1));
        assertTrue(prefs.getBoolean("haptic", false));
        assertFalse(prefs.getBoolean("showClose", true));
        assertTrue(prefs.getBoolean("hidenav", false));
        assertTrue(activity.isFinishing());
    }

    /** Free flavour: buy opens the store page; remove-banner finds no ad and changes nothing. */
    @Test
    public void buyOpensStoreAndRemoveBannerChangesNothing() {
        // Set before start so that the store controls can be shown when the screen is created.
        AppUtils.internetReachable = true;
        SettingsActivity activity = start();
        View removeBanner = activity.findViewById(R.id.ac_remove_banner_lnlay);
        assertEquals(View.VISIBLE, removeBanner.getVisibility());
        activity.findViewById(R.id.ac_remove_banner_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ad found, the click leaves the app not ad-free, keeps the section visible and
        // starts no activity.
        assertFalse(AppUtils.isAdFree(activity));
        assertEquals(View.VISIBLE, removeBanner.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        View buy = activity.findViewById(R.id.as_buy_btn);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market URI points at the paid package id.
        assertEquals("market://details?id=com.synoro.satyam.controller.paid", store.getDataString());
    }

    /** Paid flavour (manifest meta-data buildFlavour=paid): neither buy nor remove-banner shows. */
    @Test
    public void paidFlavourHidesBuyAndRemoveBanner() {
        // The metaData bundle comes from the shadow's internal package info, so putting
        // buildFlavour into it changes what the app reads.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("buildFlavour", "paid");
        // Cleared after the meta-data change so that no value read before the change is reused.
        AppUtils.clearCache();
        AppUtils.internetReachable = true;
        SettingsActivity activity = start();
        // Both controls are GONE even though the internet is marked reachable, so the flavour
        // alone hides them.
        assertEquals(View.GONE, activity.findViewById(R.id.as_buy_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ac_remove_banner_lnlay).getVisibility());
    }
}
