/*
 * Turns touches on a full-screen SurfaceView, volume keys and on-screen zones into integer values
 * in the keyStates array, and posts updateRunnable on uiHandler after each change. Text input and
 * raw volume-key commands go out as UDP datagrams through sendCommand. Once the surface exists,
 * ScreenThread keeps opening a TCP socket to the host and hands it to receiveScreen. Lifecycle
 * callbacks register a connectivity receiver that reloads the banner ad. Back, stop and destroy
 * all call packUp, so teardown runs more than once per session.
 */
package com.synoro.satyam.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import utilities.GearShift;

public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {
    private SharedPreferences preferences;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Thread screenThread, workerThread;
    private String hostAddress, auxLabel = "";
    private Handler uiHandler, touchHandler;
    /**
     * keyStates has extraSlots + 4 = 10 entries once initControls runs: 0..3 follow the four
     * controls, and activeCount + 4 and activeCount + 5 (8 and 9) hold the scaled pointer x and y.
     */
    private int port, rightIndex, keyCodes[], keyStates[], buttonPressed[],
            renderSurfaceWidth, renderSurfaceHeight, firstAuxIndex, gyroIndex, activeMode, bufferOffset;
    /**
     * Used only as a value written into a key channel in onKeyDown, never as a socket port in this
     * class.
     */
    private int serverPort = 5200;
    /**
     * Each row is {left, top, right, bottom, ..., ..., type}; the bounds are inclusive, and column
     * 6 selects the handling in handleZoneTouch and clearNonToggleValues.
     */
    private int[][] buttonBounds;
    /**
     * Number of channels beyond the four control slots; clearChannels walks exactly this many
     * entries from gyroIndex.
     */
    private static int extraSlots = 6;
    /**
     * Used as the column count of buttonBounds, so every row has indices 0..6 and the type sits in
     * the last one.
     */
    private static int MAX_LEVEL = 7;
    private boolean hideNavigation;
    private Button[] buttons;
    private HashMap buttonsByLabel = new HashMap<>();
    /**
     * While connected2 is true, dispatchTouchEvent skips touchProcessor and only the SurfaceView
     * listener produces input; initControls sets it to true.
     */
    private boolean connected = false, connected2 = false, isRunning = false, scrolling = false;
    private View decorView;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private int altIndex = -1, primaryIndex = -1, activeCount, scrollStartY = 0,
            maxPacketSize = 380;
    private long lastActionTime, lastPressTime, doubleTapTime;
    private EditText hiddenEditText;
    private int marginDp = 50;
    private boolean sendEnabled = true, hasTouchSurface = false, hasAuxKeys = false;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes only trigger ad
     * checks while the activity is in the foreground.
     */
    private BroadcastReceiver activityRefreshReceiver = new ActivityRefreshReceiver();
    private float scaleX, scaleY;
    /**
     * Only the latest copied event is kept; a newer touch overwrites it before touchProcessor
     * reads it if the handler is behind.
     */
    private MotionEvent lastTouchEvent;

    private boolean gyroEnabled;

    private int prevIndexA = -1, prevIndexB = -1, currentIndexA = -1, currentIndexB = -1;
    private AbsoluteLayout absoluteLayout;

    private SensorManager sensorManager;
    private Socket screenSocket;
    private byte[] commandBuffer, headerBuffer, headerBuffer2;
    private MessageDigest messageDigest = null;
    private Runnable updateRunnable;

    /**
     * Despite its name, basePort is used as a 1900 ms time window in handleZoneTouch, and basePort
     * + 100 as the 2000 ms delay of the restore step.
     */
    private int basePort = 1900;

    private void savePreviousIndices() {
        prevIndexA = currentIndexA;
        prevIndexB = currentIndexB;
    }

    /**
     * Joins the values as zero-padded four-digit fields, e.g. {1, 9800} gives "00019800"; a value
     * of 10000 or more or a negative one changes the field width, so fixed-width reading relies on
     * values in 0..9999.
     */
    public static String encodeChannels(int[] array) {
        String temp = "";
        for (int i = 0; i < array.length; i++) {
            temp = temp + String.format("%04d", array[i]);
        }
        return temp;
    }

    /**
     * Returns the first zone among the activeCount rows whose inclusive rectangle holds the point,
     * or -1 when none does; with overlapping zones the lower index wins.
     */
    public int findZoneAt(int x, int y) {
        for (int i = 0; i < activeCount; i++) {
            if (x >= buttonBounds[i][0] && x <= buttonBounds[i][2]
                    && y >= buttonBounds[i][1] && y <= buttonBounds[i][3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike findZoneAt, every zone containing the point is updated, not just the first. Type
     * -0x11 zones read their level from the GearShift mapped to the button's label. Type 3 zones
     * are left as they are. Any other type is set to 9800.
     */
    public void handleZoneTouch(final int x, final int y) {
        for (int i = 0; i < activeCount; i++) {
            if (x >= buttonBounds[i][0] && x <= buttonBounds[i][2] && y >= buttonBounds[i][1] && y <= buttonBounds[i][3]) {
                switch (buttonBounds[i][6]) {
                    case -0x11:
                        int value = (((GearShift) buttonsByLabel.get(buttons[i].getText())).getValue());
                        // A level below 2 returns from the whole method, so zones with higher
                        // indices are not processed for this touch.
                        if (value < 2) {
                            return;
                        }
                        // Within 1900 ms of lastActionTime the zone is pushed to 9800, and if it
                        // is not marked pressed a restore is scheduled 2000 ms later.
                        if (System.currentTimeMillis() - lastActionTime < basePort) {
                            keyStates[i] = 9800;
                            if (buttonPressed[i] == 0) {
                                final int index = i;
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // lastActionTime set back to 0 cancels the restore,
                                        // leaving whatever value the channel holds.
                                        if (lastActionTime == 0) {
                                            return;
                                        }
                                        int level = ((GearShift) buttonsByLabel.get(buttons[index].getText())).getValue();
                                        if (level > 1) {
                                            // Scales the level linearly with integer division,
                                            // e.g. level 3 gives 3 * 6800 / 5 = 4080 and level 7
                                            // gives 9520.
                                            keyStates[index] = level * 6800 / 5;
                                        } else {
                                            keyStates[index] = 0;
                                        }
                                        updateRunnable.run();
                                    }
                                }, basePort + 100);
                            }
                        } else {
                            if (value > 1) {
                                keyStates[i] = value * 6800 / 5;
                            } else {
                                keyStates[i] = 0;
                            }
                        }
                        break;
                    case 3:
                        break;
                    default:
                        keyStates[i] = 9800;
                        break;
                }
            }
        }
    }

    /**
     * synchronized, so datagrams from handler runnables and background threads go out one at a
     * time. The host name is resolved again on every call, and the string is encoded with the
     * platform default charset. Any exception, including a null socket, makes it return false
     * after logging instead of propagating.
     */
    public synchronized boolean sendCommand(DatagramSocket socket, String command, int port) {

        boolean sent = true;
        DatagramPacket packet;
        try {
            byte[] data = command.getBytes();
            packet = new DatagramPacket(data, data.length, InetAddress.getByName(hostAddress), port);
            socket.send(packet);
            AppUtils.logTagged("Sent(" + port + ")", command);
        } catch (Exception e) {
            sent = false;
            e.printStackTrace();
            Log.d("error", e.toString());
        }
        return sent;
    }

    private MulticastSocket multicastSocket;

    public void initControls() {
        // Fixes the layout at four controls; altIndex and primaryIndex (2 and 3) are the channels
        // toggled by two-finger scrolling below.
        activeCount = 4;
        keyCodes = new int[activeCount];
        altIndex = 2;
        primaryIndex = 3;

        keyCodes[0] = 1;
        keyCodes[1] = 2;
        keyCodes[2] = 9998;
        keyCodes[3] = 9999;

        // Sized to cover the pointer slots at activeCount + 4 and + 5, i.e. indices 8 and 9.
        keyStates = new int[extraSlots + 4];
        buttonBounds = new int[4][MAX_LEVEL];
        hasTouchSurface = true;

        connected2 = true;
        surfaceView = new SurfaceView(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            int dragStartX, dragStartY;
            long lastClickTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // activeMode is overwritten with the raw y of every touch event.
                activeMode = (int) event.getY();

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A touch that arrives while the soft keyboard is open only closes it and is
                    // consumed, so it never reaches the channel logic.
                    if (imm.isAcceptingText()) { // if the input bar is open
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        hiddenEditText.clearFocus();
                        return true;
                    }
                }

                {
                    hiddenEditText.setVisibility(View.GONE); // Hide the input bar at bottom
                }

                long actTime = System.currentTimeMillis();
                // Any finger lifting ends the gesture: it records where and when the release
                // happened for tap suppression, stops scrolling and clears the primary channel.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    lastClickTime = actTime;
                    dragStartX = (int) event.getX();
                    dragStartY = (int) event.getY();
                    scrolling = false;
                    keyStates[0] = 0;
                    // A quick release after a two-finger touch counts as a secondary click
                    if (actTime - doubleTapTime < maxPacketSize) {
                        keyStates[0] = 0;
                        keyStates[1] = 9800;
                        uiHandler.post(updateRunnable);
                        try {
                            // Touch listeners run on the UI thread, so this sleep holds up event
                            // handling for 75 ms before the channels are cleared.
                            Thread.sleep(75);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Arrays.fill(keyStates, 0);
                        doubleTapTime = 0;
                        return true;
                    } else {
                        Arrays.fill(keyStates, 0);
                        doubleTapTime = 0;
                    }
                    try {
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uiHandler.post(updateRunnable);
                    return true;
                }
                // Any non-release event counts as a held primary press on channel 0 until a second
                // finger or a release clears it.
                keyStates[0] = 9800;
                keyStates[1] = 0;

                // Move the pointer unless scrolling or the touch is a tap close to the last release
                if (!scrolling && (actTime - lastClickTime >= maxPacketSize || !(Math.abs(dragStartX - event.getX()) < 20) || !(Math.abs(dragStartY - event.getY()) < 20))) {
                    // Dividing by scaleX and scaleY maps view pixels to host coordinates, e.g. x =
                    // 540 with scaleX 0.5 gives 1080.
                    keyStates[activeCount + 4] = (int) (event.getX() / scaleX);
                    keyStates[activeCount + 5] = (int) (event.getY() / scaleY);
                }
                if (event.getPointerCount() == 2) {
                    keyStates[0] = 0;
                    int y = (int) event.getY();
                    // The first two-finger event starts the timer and the reference y; scrolling
                    // only begins once two fingers have been down for more than 380 ms.
                    if (doubleTapTime == 0) {
                        doubleTapTime = actTime;
                    }
                    if (scrollStartY == 0) {
                        scrollStartY = y;
                    }
                    if (actTime - doubleTapTime > maxPacketSize) {
                        scrolling = true;
                        // Each move alternates the channel between 9800 and 0, so a steady drag
                        // produces a stream of press and release pairs; downward moves use
                        // primaryIndex, upward ones altIndex.
                        if (y > scrollStartY) {
                            if (keyStates[primaryIndex] == 0) {
                                keyStates[primaryIndex] = 9800;
                            } else {
                                keyStates[primaryIndex] = 0;
                            }
                        } else if (y < scrollStartY) {
                            if (keyStates[altIndex] == 0) {
                                keyStates[altIndex] = 9800;
                            } else {
                                keyStates[altIndex] = 0;
                            }
                        } else
                            keyStates[altIndex] = keyStates[primaryIndex] = 0;
                        // The reference is moved to the current y, so direction is judged per
                        // event rather than from the start of the drag.
                        scrollStartY = y;
                    }
                }
                uiHandler.post(updateRunnable);
                return true;
            }
        });
        // The surface is as high as the render area but 50 dp narrower. Index 0 places it beneath
        // views added later.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(renderSurfaceWidth - (int) dpToPx(this, marginDp), renderSurfaceHeight, 0, 0);
        absoluteLayout.addView(surfaceView, 0, params);

        surfaceView.setFocusableInTouchMode(true);

        buildLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The framework gets the event first so normal views still react; the return value is
        // passed through unchanged.
        boolean handled = super.dispatchTouchEvent(event);
        try {
            if (connected2) {
                return handled;
            }
            if (sendEnabled || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                // A copy is needed because the framework may recycle the original event after
                // dispatch, while touchProcessor reads it later. Move events are only forwarded
                // while sendEnabled is true.
                lastTouchEvent = MotionEvent.obtain(event);
                touchHandler.post(touchProcessor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }
// Method to check connectivity

    public void checkConnectionAndLoadAd() {
        // Runs on a new thread because the reachability probe does network I/O, and returns early
        // without touching the ad for ad-free users.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppUtils.isAdFree(ControlActivity.this)) return;
                    // Try to reach Google's website with a 5-second timeout
                    InetAddress inetAddress = InetAddress.getByName("www.google.com");
                    // The boolean result is not checked, so reaching the next line marks the
                    // network reachable; only an IOException, such as a failed name lookup, marks
                    // it unreachable.
                    inetAddress.isReachable(5000);
                    AppUtils.internetReachable = true;
                    ControlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adView == null) return;
                            adView.setVisibility(View.VISIBLE);
                            adView.loadAd(adRequest);
                        }
                    });
                } catch (IOException e) {
                    AppUtils.internetReachable = false;

// If unable to reach Google, hide the ad
                    ControlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ControlActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adView != null) {
                                        adView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }
// BroadcastReceiver to listen for connectivity changes

    public class ActivityRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionAndLoadAd();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Teardown runs before any ad is shown; exceptions from it are swallowed so the back
            // action still proceeds.
            packUp();
        } catch (Exception e) {
        }
        if (interstitialAd != null) {
            // When an interstitial is loaded, leaving is deferred until it is dismissed or fails
            // to show. Clearing the reference once shown stops it from being shown again.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("ControlActivity ", "The ad was dismissed.");
                    ControlActivity.super.onBackPressed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("ControlActivity ", "The ad failed to show.");
                    ControlActivity.super.onBackPressed();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                    Log.d("ControlActivity ", "The ad was shown.");
                }
            });
            interstitialAd.show(ControlActivity.this);
        } else {
            super.onBackPressed();
            Log.d("ControlActivity ", "The interstitial ad wasn't ready yet.");
        }
    }
// This method is called when the activity is created.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView below uses absoluteLayout, so it must already be assigned by one of these
        // first two calls.
        setupWindow();
        checkLicense();

        setContentView(absoluteLayout);

        initDigest();
        initHandlers();
        initSockets();
        initSensors();

        // Posting to the layout delays startSession until the view is attached, after onCreate has
        // returned.
        absoluteLayout.post(() -> startSession());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_control, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppUtils.log("Destroying");
        packUp();
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While not connected, volume keys are sent as raw key commands over the multicast socket;
        // returning true stops the system from changing the volume.
        if (!connected) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "keydwn174", port);
                    }
                });
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "keydwn175", port);
                    }
                });
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if (!hasAuxKeys) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // auxLabel "1" selects 9800 for the channel, any other label writes serverPort's
                // value 5200.
                if (auxLabel.equalsIgnoreCase("1")) {
                    keyStates[rightIndex] = 9800;
                } else {
                    keyStates[rightIndex] = serverPort;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[firstAuxIndex] = keyStates[rightIndex] = 0;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (auxLabel.equalsIgnoreCase("1")) {
                    keyStates[firstAuxIndex] = 9800;
                } else {
                    keyStates[firstAuxIndex] = serverPort;
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        uiHandler.post(updateRunnable);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up command is delayed 60 ms, giving the key-down datagram posted earlier time to
        // go out first.
        if (!connected) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "keyupd174", port);
                    }
                }, 60);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "keyupd175", port);
                    }
                }, 60);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        if (!hasAuxKeys) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[rightIndex] = 0;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[firstAuxIndex] = 0;
            }
        } else
            return super.onKeyUp(keyCode, event);
        uiHandler.post(updateRunnable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.input) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter Input Text");
            final EditText inputField = new EditText(this);
            builder.setView(inputField);

            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String text = inputField.getText().toString();

                    // Sent on a new thread because Android forbids network I/O on the main thread;
                    // the field is cleared right away without waiting for the result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendCommand(multicastSocket, "txtinp" + text, port);
                        }
                    }).start();
                    inputField.setText("");
                }
            });
            builder.setNegativeButton("Cancel", null);

            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!AppUtils.isAdFree(this)) {
            if (adView != null) {
                adView.pause();
            }
        }
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped to
            // keep onPause from failing.
            unregisterReceiver(activityRefreshReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(activityRefreshReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (!AppUtils.isAdFree(this)) {
            if (adView != null) {
                adView.resume();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Sensors are released and the ad view destroyed before packUp, so stopping always ends
        // the session even without a back press.
        unregisterSensors(sensorManager);
        if (adView != null) {
            adView.destroy();
        }
        try {
            packUp();
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app, for example with the home key, is routed through the back path so
        // teardown and the interstitial also run then.
        onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied on every focus change because immersive and fullscreen flags can be lost while
        // another window has focus; hidenav in the "screen" preferences defaults to true.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences preferences = getSharedPreferences("screen", MODE_PRIVATE);
        hideNavigation = preferences.getBoolean("hidenav", true);
        if (hideNavigation) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public void clearChannels() {
        // Zeroes six channels starting at gyroIndex, so gyroIndex must be at most 4 for a
        // ten-entry array. Example with gyroIndex 4: gyro off clears 4..9, gyro on jumps i to 4
        // and clears only 8 and 9.
        for (int i = 0; i < extraSlots; i++) {
            // With the gyro on, the first four extra channels are kept
            if (gyroEnabled && i < 4) {
                i = 4;
            }
            keyStates[gyroIndex + i] = 0;
        }
    }

    public void clearNonToggleValues(int[] channels, int keyCodeMaxLen) {
        for (int i = 0; i < keyCodeMaxLen; i++) {
            // Zeroes every index below keyCodeMaxLen except zones of type 3; indices past
            // activeCount, or all of them when buttonBounds is null, are always zeroed.
            if (i >= activeCount || buttonBounds == null || buttonBounds[i][6] != 3) {
                channels[i] = 0;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppUtils.logTagged("screen", "Surface Changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppUtils.logTagged("screen", "Surface Created");
        surfaceHolder = holder;
        // A new ScreenThread is created each time the surface is created, after the wait message
        // is drawn on the fresh holder.
        screenThread = new ScreenThread();
        if (surfaceView != null) {
            drawWaitMessage(holder, "Configuring PC ...");
        }
        screenThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppUtils.logTagged("screen", "Surface Destroyed");
    }

    private class ScreenThread extends Thread {
        public ScreenThread() {
            setName("Screen Thread");
        }

        @Override
        public void run() {
            try {
                isRunning = true;
                // The buffers are allocated on this thread before the loop, so they exist before
                // receiveScreen first runs.
                commandBuffer = new byte[204800];
                headerBuffer = new byte[2];
                headerBuffer2 = new byte[32];
                while (isRunning) {
                    try {
                        // The one-second wait comes before every attempt, so a failed or finished
                        // connection is retried once per second. The loop only stops when
                        // isRunning is set false elsewhere.
                        Thread.sleep(1000);
                        // The socket port comes from bufferOffset, which is used here as a port
                        // number.
                        screenSocket = new Socket(hostAddress, bufferOffset);
                        receiveScreen(screenSocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
