/*
 * Static helper shared by the app's screens. It reads the "buildFlavour" and "buildType" strings
 * from the application's manifest meta-data once, keeps them in static fields, and derives the
 * release, paid and ad-free flags from them. clearCache empties every one of these caches, so the
 * next getter reads the manifest again. The same class also holds app-wide flags that other
 * screens read and write (internetReachable is set by the settings screen). It also has small
 * helpers for logging, hex output, a private image folder, ad test devices, nav-bar mode and
 * launching screens.
 */
package com.synoro.satyam.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils class
 */
public class AppUtils {

    /**
     * Manifest meta-data caches: null means not read yet, or that the last read failed, so the
     * next getter call tries again.
     */
    private static String buildFlavour,
            buildType;
    /**
     * Null until isReleaseBuild runs; logTagged stays silent only when this holds TRUE.
     */
    private static Boolean isRelease;


    /**
     * active starts true; internetReachable starts false and is written by
     * SettingsActivity.checkInternet from a background thread.
     */
    public static boolean active = true,
            internetReachable;
    /**
     * Null until isAdFree derives it from the flavour or setAdFree overrides it; an override lasts
     * until clearCache or the process ends.
     */
    private static Boolean adFree;
    /**
     * Kept apart from adFree, so a reward that sets adFree does not change the paid answer.
     */
    private static Boolean isPaidCached;


    public static void log(String msg) {
        logTagged("AppUtils", msg);
    }

    /**
     * The first argument is used as the log tag and the second as the message; log(msg) logs msg
     * under the tag "AppUtils". Logging stays on while isRelease is still null, i.e.
     * before isReleaseBuild has been called once.
     */
    public static void logTagged(String debugTag, String msg) {
        // Each line reads " at <millis> by Thread (<name>) <msg>", so output from different
        // threads can be told apart.
        if (!(isRelease != null && isRelease))
            Log.d(debugTag, " at " + System.currentTimeMillis() + " by Thread (" + Thread.currentThread().getName() + ") " + msg);
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print unsigned: {0x0A, -1}
     * gives "0aff". An empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (byte b : bytes) {
            buff.append(String.format("%02x", b));
        }
        return buff.toString();
    }

    /**
     * Clears only the five cached values; active and internetReachable keep their values. Until
     * isReleaseBuild runs again, logging is back on.
     */
    public static void clearCache() {
        buildFlavour = null;
        buildType = null;
        isPaidCached = null;
        adFree = null;
        isRelease = null;
    }

    public static String getBkgImagesDir(Context context) {
        String dirName = context.getFilesDir() + File.separator + "bkg_images";
        File file = new File(dirName);
        // mkdirs returns false when the folder already exists, and that result is not checked, so
        // the path is returned in both cases.
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * The manifest is only read while the cache is null. On NameNotFoundException the field stays
     * null and the next call retries.
     */
    public static String getBuildFlavour(Context context) {
        if (buildFlavour == null) {
            try {
                ApplicationInfo app = context.getApplicationContext().getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                buildFlavour = bundle.getString("buildFlavour");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("buildFlavour", buildFlavour);
        }
        return buildFlavour;
    }

    /**
     * Same lazy manifest lookup as getBuildFlavour, but for the "buildType" key.
     */
    public static String getBuildType(Context context) {
        if (buildType == null) {
            try {
                ApplicationInfo app = context.getApplicationContext().getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                buildType = bundle.getString("buildType");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("buildType", buildType);
        }
        return buildType;
    }

    /**
     * Passes two IDs to the Mobile Ads SDK as test devices: a literal and the
     * R.string.test_device_id resource.
     */
    public static void configureTestDevices(Context context) {
        List<String> testDevices = new ArrayList<>();
        testDevices.add("YOUR_TEST_DEVICE_ID");
        testDevices.add(context.getResources().getString(R.string.test_device_id));
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build());
    }

    public static int getNavBarMode(Context context) {
        int resourceId;
        int mode = 0;
        Resources resources = context.getResources();
        // Looks up a framework integer by name in the "android" package; getIdentifier returns 0
        // when it does not exist, and then the mode stays 0.
        resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resourceId > 0) {
            mode = resources.getInteger(resourceId);
        }
        return mode;
    }

    public static boolean isPaidFlavour(Context context) {
        // Not cached here, but getBuildFlavour caches underneath; the match ignores case, so
        // "Paid" counts.
        return getBuildFlavour(context).equalsIgnoreCase("paid");
    }

    public static boolean isReleaseBuild(Context context) {
        if (isRelease == null) {
            // Worked once per cache: a buildType of "Release" makes this TRUE, which also turns
            // logTagged off.
            isRelease = getBuildType(context)
                    .equalsIgnoreCase("release");
        }
        return isRelease;
    }

    public static void openHotspotSettings(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Targets the settings app's tethering screen by explicit component name, not by a public
        // action.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");

        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If the screen cannot be started, the error is swallowed; the toast below is shown
            // either way.
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
        Toast.makeText(context, "Please turn on Mobile Hotspot and connect your PC.", Toast.LENGTH_LONG).show();
    }

    public static View.OnTouchListener noTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed, so the view's normal handling still
            // runs.
            return false;
        }
    };

    public static void setAdFree(boolean free) {
        adFree = free;
    }

    public static boolean isAdFree(Context context) {
        if (adFree == null)
            adFree = getBuildFlavour(context).equalsIgnoreCase("paid");
        return adFree;
    }

    public static boolean isPaidFlavourCached(Context context) {
        if (isPaidCached == null)
            isPaidCached = getBuildFlavour(context)
                    .equalsIgnoreCase("paid");
        return isPaidCached;
    }

    /**
     * Start new activity of given class
     */
    public static void startActivityOf(Context context, Class activity) {
        context.startActivity(new Intent(context, activity));
    }
}
