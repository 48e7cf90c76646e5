/*
 * Turns multi-touch input on a controller screen into key and axis states and sends them as frames
 * over a socket. touchProcessor snapshots keyStates, clears transient keys and tests each pointer
 * against the rectangles in buttonBounds. Depending on button type it toggles keys, turns
 * one-finger drags into four axis values, turns two-finger vertical drags into scroll-key toggles,
 * and detects taps, double taps and quick two-finger releases from timing. It then diffs against
 * the snapshot to drive haptics and button backgrounds on the UI thread, spaces changing frames at
 * least 60 ms apart, and sends the encoded keyStates to sendPort. Two string builders describe the
 * key table and the screen layout, and an interstitial ad is requested unless the paid flavour is
 * cached.
 */
package com.synoro.satyam.controller;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import com.google.android.gms.ads.a0.a_2;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.l;
import java.net.MulticastSocket;

/**
 * Holds the key tables and gesture state that touchProcessor reads and rewrites on every frame;
 * the tap, scroll and anchor fields below are only meaningful across successive runs of that
 * runnable.
 */
public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Used only for chat-code messages from type-6 buttons, sent to port; state frames go over
     * broadcastSocket to sendPort instead.
     */
    private MulticastSocket multicastSocket;

    private int port;

    private MulticastSocket broadcastSocket;

    private int sendPort;
    private int imageQuality;
    private AbsoluteLayout absoluteLayout;
    private SurfaceView surfaceView;
    private float resolutionScaleValue = 1;

    private int[] keyCodes;
    /**
     * Number of buttons hit-tested on pointer-up and diffed after each frame; the per-frame clear
     * uses it as its bound, while the full release on ACTION_UP uses gyroIndex.
     */
    private int activeCount;
    private String[] chatCodes;
    /**
     * Per-button rows: entries 0 to 3 are the inclusive left, top, right and bottom edges, 4 and 5
     * the background resources for released and pressed (0 or less means leave unchanged), and 6 a
     * type code: 3 toggles, 7 is the drag zone, 6 sends a chat code, 5 is ignored when diffing, 4
     * gets no haptic.
     */
    private int[][] buttonBounds;
    /**
     * Length of the buttonPressed snapshot and start of four axis slots in keyStates (gyroIndex to
     * gyroIndex+3), so keyStates needs at least gyroIndex+4 entries.
     */
    private int gyroIndex;
    private Button[] buttons;
    // stores the state of buttons, whether there state is pressed, depressed
    private int[] keyStates;
    // variables to store indices which help to refer keyStates for ceratin buttons
    private int rightIndex;
    /**
     * downIndex and altIndex are the two keys a two-finger vertical drag toggles; the ACTION_UP
     * reset checks altIndex against -1 before writing both.
     */
    private int downIndex = -1;
    private int altIndex = -1;
    /**
     * firstAuxIndex and rightIndex keep their states through the full release on ACTION_UP when
     * hasAuxKeys is true.
     */
    private int firstAuxIndex;
    /**
     * Copied into activeMode whenever a tap or a quick two-finger release is recognised.
     */
    private int cursorOffsetY;
    private int activeMode;

    private boolean hasAuxKeys = false;
    private byte[] packetBuffer;
    private f_2.a_2 adRequestBuilder = new f_2.a_2();
    private a_2 interstitialAd;
    private f_2 adRequest;
    /**
     * Used here as a time window in milliseconds: a press shorter than 380 ms is a tap, a touch
     * within 380 ms of the last tap can be a double tap, two fingers must stay 380 ms before
     * scrolling, and delayed tap releases are posted after it.
     */
    private int maxPacketSize = 380;
    private Thread workerThread;

    /**
     * Runs the delayed tap releases, which write keyStates[prevIndexA] outside the main frame
     * logic.
     */
    private Handler touchHandler;
    /**
     * One pass processes lastTouchEvent into a frame: snapshot, clear, per-pointer evaluation,
     * release handling, diff, throttle, send. Everything sits inside one try, so an exception
     * abandons the rest of the frame, including the send.
     */
    protected Runnable touchProcessor = new Runnable() {
        @Override
        public void run() {
            try {
                frameStartTime = System.currentTimeMillis();
                // Cleared for the whole frame and set again only after the send; an exception
                // thrown before that point leaves it false.
                sendEnabled = false;
                // deep copy keystates to buttonPressed the old values of keystates to find
                // changes(difference)
                if ((buttonPressed == null) || (buttonPressed.length != gyroIndex)) {
                    buttonPressed = new int[gyroIndex];
                }
                for (int i = 0; i < gyroIndex; i++) {
                    buttonPressed[i] = keyStates[i];
                }

                // the state at prevIndexA survives the clearing below
                int pointerCount = lastTouchEvent.getPointerCount();
                int goBieValue = 0;
                if (prevIndexA >= 0) { goBieValue = keyStates[prevIndexA]; }

                // During a scroll the toggled downIndex and altIndex states are saved around the
                // clear, because each scroll step flips them and clearing would undo the toggle
                // before it is sent.
                if (scrolling) {
                    savedTiltUp = keyStates[altIndex];
                    receiveCount = keyStates[downIndex];
                    clearNonToggleValues(keyStates, activeCount);
                    keyStates[downIndex] = receiveCount;
                    keyStates[altIndex] = savedTiltUp;
                } else {
                    clearNonToggleValues(keyStates, activeCount);
                }
                clearChannels();


                if (prevIndexA >= 0) { keyStates[prevIndexA] = goBieValue; }

                // Counts pointers inside keyIndex's rectangle, edges included. With keyIndex at -1
                // it stays 0, so the single-finger drag branch, which needs it to equal 1, never
                // runs.
                int pressedKeyCount = 0;
                if (keyIndex > -1) {
                    pressedKeyCount = 0;
                    for (int i = 0; i < pointerCount; i++) {
                        int x = (int) lastTouchEvent.getX(i);
                        int y = (int) lastTouchEvent.getY(i);

                        if ((x >= buttonBounds[keyIndex][0]) && (x <= buttonBounds[keyIndex][2])) {
                            if ((y >= buttonBounds[keyIndex][1]) && (y <= buttonBounds[keyIndex][3])) {
                                pressedKeyCount++;
                            }
                        }
                    }
                }
                // Pointers found in a type-7 zone so far in this loop; 1 selects drag mode and 2
                // the two-finger mode.
                int fingersOnGyroCount = 0;

                for (int i = 0; i < pointerCount; i++) {
                    int x = (int) lastTouchEvent.getX(i);
                    int y = (int) lastTouchEvent.getY(i);

                    handleZoneTouch(x, y);
                    int j = findZoneAt(x, y);

                    // Toggles flip only on a down event, so a finger resting on one through move
                    // events does not flip it again every frame.
                    if ((j >= 0) && (buttonBounds[j][6] == 3)) {
                        if ((lastTouchEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                                || (lastTouchEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
                            if (keyStates[j] == 0) {
                                keyStates[j] = 9800;
                            } else { keyStates[j] = 0; }
                        }
                    }

                    if ((j >= 0) && (buttonBounds[j][6] == 7)) {
                        fingersOnGyroCount++;
                        long currentMillis = System.currentTimeMillis();
                        // lastTouchTime keeps the first contact time for tap timing, and the
                        // anchor is taken once per gesture, so drag offsets are measured from
                        // where the finger first landed.
                        if ((lastTouchEvent.getActionMasked() != MotionEvent.ACTION_UP)
                                && (lastTouchEvent.getActionMasked() != MotionEvent.ACTION_POINTER_UP)) {
                            if (lastTouchTime == 0L) { lastTouchTime = currentMillis; }
                            if (!gestureActive) {
                                gestureActive = true;
                                anchorX = x;
                                anchorY = y;
                            }
                        }
                        if ((!scrolling) && (fingersOnGyroCount == 1)
                                && (pressedKeyCount == fingersOnGyroCount)) {
                            if (!keyHeld) {
                                singleFingerTilt = true;
                                keyHeld = false;
                            }

                            // A touch within 380 ms of the last tap's release and under 25 px from
                            // its position on both axes marks a double tap, which keeps the tap
                            // key from being dropped just below.
                            if ((currentMillis - lastReceiveTime < maxPacketSize)
                                    && (Math.abs(x - downX) < 25) && (Math.abs(y - downY) < 25)) {
                                doubleTapPending = true;
                            }

                            // Once the finger drags with no pending double tap, a tap press still
                            // held from the previous tap is dropped.
                            if ((keyStates[prevIndexA] == 9800) && (!doubleTapPending)) {
                                keyStates[prevIndexA] = 0;
                            }

                            // Offsets are scaled twice by GRID_SPACING. At the default 5 both
                            // factors are 1, so a 30 px move gives xForce 30. At 11 the factors
                            // are 2 and 2.2, so 10 px becomes 20 and then 44. At 0 or below the
                            // first factor still applies and the result is then divided by 8.
                            int xOffset = x - anchorX;
                            int yOffset = y - anchorY;

                            xOffset = (int) (xOffset * (1 + ((float) (GRID_SPACING - 5)) / 6));
                            yOffset = (int) (yOffset * (1 + ((float) (GRID_SPACING - 5)) / 6));
                            int xForce;
                            int yForce;
                            if (GRID_SPACING > 0) {
                                xForce = (int) (xOffset * (1 + ((float) (GRID_SPACING - 5)) / 5));
                                yForce = (int) (yOffset * (1 + ((float) (GRID_SPACING - 5)) / 5));
                            } else {
                                xForce = xOffset / 8;
                                yForce = yOffset / 8;
                            }
                            // Each axis is split into two non-negative slots with only one
                            // nonzero: xForce -12 writes 12 to gyroIndex and 0 to gyroIndex+1;
                            // yForce 7 writes 7 to gyroIndex+3 and 0 to gyroIndex+2.
                            if (xForce < 0) {
                                keyStates[gyroIndex] = -xForce;
                                keyStates[gyroIndex + 1] = 0;
                            } else {
                                keyStates[gyroIndex + 1] = xForce;
                                keyStates[gyroIndex] = 0;
                            }

                            if (yForce < 0) {
                                keyStates[gyroIndex + 2] = -yForce;
                                keyStates[gyroIndex + 3] = 0;
                            } else {
                                keyStates[gyroIndex + 3] = yForce;
                                keyStates[gyroIndex + 2] = 0;
                            }

                        } else if (fingersOnGyroCount == 2) {
                            // Two fingers switch to hold mode and re-anchor at this pointer on
                            // every frame, so no drag offset builds up while both are down.
                            singleFingerTilt = false;
                            keyHeld = true;
                            anchorX = x;
                            anchorY = y;
                            // doubleTapTime holds the start of two-finger contact here; scrolling
                            // begins only once it is more than 380 ms old.
                            if (doubleTapTime == 0L) { doubleTapTime = currentMillis; }
                            if (scrollStartY == 0) { scrollStartY = y; }
                            if (currentMillis - doubleTapTime > maxPacketSize) {
                                scrolling = true;
                                // Direction is judged against scrollStartY with a 3 px dead band:
                                // from 500, y 504 toggles downIndex, y 496 toggles altIndex, y 498
                                // clears both. The 30 ms pause and rebasing scrollStartY make each
                                // further step of 4 px or more one toggle.
                                if (y > scrollStartY + scrollThreshold) {

                                    if (keyStates[downIndex] == 0) {
                                        keyStates[downIndex] = 9800;
                                        keyStates[altIndex] = 0;
                                    } else {
                                        keyStates[downIndex] = 0;
                                    }
                                } else if (y < scrollStartY - scrollThreshold) {

                                    if (keyStates[altIndex] == 0) {
                                        keyStates[altIndex] = 9800;
                                        keyStates[downIndex] = 0;
                                    } else {
                                        keyStates[altIndex] = 0;
                                    }
                                } else {
                                    keyStates[altIndex] = keyStates[downIndex] = 0;
                                }
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                scrollStartY = y;
                            }
                        }

                    }
                } // end of for loop for multi-touch

                // When the last finger lifts, every key below gyroIndex is released, except the
                // two aux keys when hasAuxKeys is set, and the gesture is classified by its
                // duration.
                if (lastTouchEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    int firstRoundButtonState = keyStates[firstAuxIndex];
                    int textInputButtonState = keyStates[rightIndex];
                    clearNonToggleValues(keyStates, gyroIndex);
                    clearChannels();
                    if (hasAuxKeys) {
                        keyStates[firstAuxIndex] = firstRoundButtonState;
                        keyStates[rightIndex] = textInputButtonState;
                    }
                    gestureActive = false;
                    long currentMillis = System.currentTimeMillis();

                    // Press length from first contact: touched at 1000 and lifted at 1250 gives
                    // 250, under 380, so it is a tap; at 400 it is not, and any pending double tap
                    // is dropped.
                    lastPressTime = currentMillis - lastTouchTime;
                    scrollStartY = 0;

                    if (lastPressTime < maxPacketSize) {
                        // A one-finger tap presses prevIndexA and schedules its release 380 ms
                        // later unless a second tap arrives; the anchor and release time feed the
                        // double-tap test above.
                        if (singleFingerTilt) {
                            keyStates[prevIndexA] = 9800;
                            activeMode = cursorOffsetY;
                            if (!doubleTapPending) {
                                touchHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!doubleTapPending) {
                                            keyStates[prevIndexA] = 0;
                                        }
                                    }
                                }, maxPacketSize);
                                downX = anchorX;
                                downY = anchorY;
                                lastReceiveTime = System.currentTimeMillis();

                            } else {
                                // On a second tap the key is sent released, pressed and released
                                // with 75 ms between sends, so three distinct frames go out on
                                // broadcastSocket.
                                try {
                                    doubleTapPending = false;
                                    keyStates[prevIndexA] = 0;
                                    sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);

                                    Thread.sleep(75);
                                    keyStates[prevIndexA] = 9800;
                                    sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
                                    Thread.sleep(75);
                                    keyStates[prevIndexA] = 0;
                                    sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                doubleTapPending = false;
                            }

                        } else if (keyHeld) {
                            // A quick two-finger release presses prevIndexB, sends it at once and
                            // waits 100 ms; prevIndexB is cleared again before the frame's final
                            // send.
                            keyStates[prevIndexB] = 9800;
                            sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            activeMode = cursorOffsetY;
                            keyStates[prevIndexA] = 0;
                        }
                        lastReceiveTime = System.currentTimeMillis();
                    } else {
                        doubleTapPending = false;
                    }
                    lastTouchTime = 0L;
                    singleFingerTilt = keyHeld = false;
                    // altIndex at -1 means there are no scroll keys, so neither index is written.
                    if (altIndex >= 0) { keyStates[altIndex] = keyStates[downIndex] = 0; }

                    doubleTapTime = 0L;
                    scrolling = false;
                } else if (lastTouchEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // When one of several fingers lifts, only that pointer's position is checked:
                    // buttons under it are released except toggles, and a type-7 zone under it
                    // gets the same tap handling as ACTION_UP.
                    int pointerIndex = lastTouchEvent.getActionIndex();
                    int x = (int) lastTouchEvent.getX(pointerIndex);
                    int y = (int) lastTouchEvent.getY(pointerIndex);

                    for (int j = 0; j < activeCount; j++) {
                        if ((x >= buttonBounds[j][0]) && (x <= buttonBounds[j][2])
                                && (y >= buttonBounds[j][1]) && (y <= buttonBounds[j][3])) {
                            if (buttonBounds[j][6] != 3) {
                                keyStates[j] = 0;
                            }
                            if (buttonBounds[j][6] == 7) {
                                long currentMillis = System.currentTimeMillis();

                                scrollStartY = 0;

                                lastPressTime = currentMillis - lastTouchTime;
                                if (lastPressTime < maxPacketSize) {
                                    if (singleFingerTilt) {
                                        keyStates[prevIndexA] = 9800;
                                        activeMode = cursorOffsetY;
                                        if (!doubleTapPending) {
                                            // Unlike the ACTION_UP path, this delayed release
                                            // waits 75 ms more and sends its own frame, and it is
                                            // posted at 379 ms.
                                            touchHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Thread.sleep(75);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (!doubleTapPending) {
                                                        keyStates[prevIndexA] = 0;
                                                        sendCommand(broadcastSocket,
                                                                encodeChannels(keyStates),
                                                                sendPort);
                                                    }
                                                }
                                            }, maxPacketSize - 1);
                                            lastReceiveTime = System.currentTimeMillis();

                                        } else {
                                            try {
                                                doubleTapPending = false;
                                                keyStates[prevIndexA] = 0;
                                                sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);

                                                Thread.sleep(75);
                                                keyStates[prevIndexA] = 9800;
                                                sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
                                                Thread.sleep(75);
                                                keyStates[prevIndexA] = 0;
                                                sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            doubleTapPending = false;
                                        }

                                    } else if (keyHeld) {
                                        keyStates[prevIndexB] = 9800;
                                        activeMode = cursorOffsetY;
                                        keyStates[prevIndexA] = 0;
                                    }
                                    lastReceiveTime = System.currentTimeMillis();
                                } else {
                                    doubleTapPending = false;
                                }

                                // pressedKeyCount still includes the lifting finger: 1 means the
                                // last finger on keyIndex left and the whole gesture resets, while
                                // 2 ends a scroll with one finger remaining.
                                if (pressedKeyCount == 1) {
                                    gestureActive = false;
                                    doubleTapPending = false;
                                    lastTouchTime = 0L;
                                    singleFingerTilt = keyHeld = false;

                                    doubleTapTime = 0L;
                                    scrolling = false;
                                } else if (pressedKeyCount == 2) {
                                    keyStates[altIndex] = keyStates[downIndex] = 0;
                                    doubleTapTime = 0L;
                                    scrolling = false;
                                }
                            }
                        }
                    }
                }

                // Type-5 buttons never count as a change. Haptics fire only on a change from 0 and
                // not for types 4 or 7. Background changes go through runOnUiThread because views
                // may only be changed on the UI thread.
                boolean needsUpdate = false;
                for (int i = 0; i < activeCount; i++) {
                    if (keyStates[i] != buttonPressed[i]) {
                        if (buttonBounds[i][6] != 5) {
                            needsUpdate = true;
                            if ((hapticEnabled) && (buttonPressed[i] == 0)
                                    && (buttonBounds[i][6] != 4) && (buttonBounds[i][6] != 7)) {
                                absoluteLayout.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                            if (keyStates[i] > 0) {
                                if (buttonBounds[i][5] > 0) {
                                    final int n = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            buttons[n].setBackgroundResource(buttonBounds[n][5]);
                                        }
                                    });
                                }
                                // A type-6 button sends its chat code over multicastSocket each
                                // time it changes to a positive state, separately from the state
                                // frame.
                                if (buttonBounds[i][6] == 6) {

                                    sendCommand(multicastSocket, "chcode" + chatCodes[i], port);

                                }
                            } else if (keyStates[i] <= 0) {
                                if (buttonBounds[i][4] > 0) {
                                    final int n = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            buttons[n].setBackgroundResource(buttonBounds[n][4]);
                                        }

                                    });

                                }
                            }
                        }
                    }
                }
                // Frames that change something are spaced at least 60 ms apart: if 25 ms have
                // passed since the last send, it sleeps 35 ms.
                long elapsedMillis = Math.abs(System.currentTimeMillis() - lastFrameTime);

                try {
                    if ((elapsedMillis < 60) && (needsUpdate)) {
                        Thread.sleep(60 - elapsedMillis);
                    }
                    // prevIndexB is reset before every send here, so it acts as a one-shot press
                    // and never carries into later frames.
                    if (prevIndexB >= 0) { keyStates[prevIndexB] = 0; }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);

                lastFrameTime = System.currentTimeMillis();

                sendEnabled = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    private long frameStartTime;
    /**
     * Time of the last sent frame, the base for the 60 ms spacing.
     */
    private long lastFrameTime;
    /**
     * Release time of the last recognised tap, compared with the next touch for double-tap
     * detection.
     */
    private long lastReceiveTime;

    private boolean sendEnabled = true;
    private long lastPressTime;
    /**
     * All pointer data comes from this event, so it must be set before touchProcessor runs.
     */
    private MotionEvent lastTouchEvent;
    // variables/constants for gyro
    private boolean gestureActive;
    /**
     * First-contact time of the current gesture; 0 means unset, and every release path resets it
     * to 0.
     */
    private long lastTouchTime;
    private long doubleTapTime;
    private int anchorX, anchorY;
    private int scrollStartY;
    /**
     * Vertical dead band in pixels for two-finger scrolling.
     */
    private int scrollThreshold = 3;
    private boolean scrolling;
    /**
     * Static, so every instance shares the drag scaling; the value 5 makes both scaling factors 1.
     */
    private static int GRID_SPACING = 5;
    private boolean singleFingerTilt;
    private boolean keyHeld;
    private boolean hasTouchSurface = false;
    private boolean extendedMode = false;
    private boolean hapticEnabled = true;

    private boolean fullscreen = false;

    private int firstIndex = -1;
    private int pendingX = -1;
    /**
     * prevIndexA is the key a one-finger tap presses, kept across the per-frame clear; prevIndexB
     * is the one-shot key of a quick two-finger release. Both start at -1.
     */
    private int prevIndexA = -1;
    private int prevIndexB = -1;
    /**
     * Button whose rectangle must hold the finger for a type-7 drag to produce axis values.
     */
    private int keyIndex = -1;
    /**
     * Snapshot of keyStates taken at the start of each frame, reallocated only when its length
     * differs from gyroIndex.
     */
    private int[] buttonPressed;
    /**
     * savedTiltUp and receiveCount carry the altIndex and downIndex states across the clear while
     * scrolling.
     */
    private int savedTiltUp;

    private int receiveCount;


    /**
     * Anchor of the last tap, tested against the next touch with a 25 px tolerance.
     */
    private int downX, downY;
    private boolean stateFlag = false;

    /**
     * Prefixes kycnfg to keyCodes run through the same encodeChannels used for keyStates frames.
     */
    private String buildKeyConfigString() {
        String cfg = "kycnfg" + encodeChannels(keyCodes);

        return cfg;
    }

    /**
     * Without configured key codes, a 6-entry array is created and assigned to both keyCodes and
     * keyStates, so writes to either show in the other. With 6 keys, firstIndex and pendingX at
     * -1, no touch surface, not fullscreen and no surfaceView, the result is
     * btncnt6|-1|-1|0|0|0|0|0.
     */
    private String buildConfigState() {
        if (keyCodes == null) {
            // key codes and key states share one array until configured
            keyCodes = new int[6];
            keyStates = keyCodes;

        }
        String configState = "btncnt" + keyCodes.length + "|" + firstIndex + "|" + pendingX;

        // The touch field is 2 only with both extendedMode and hasTouchSurface, 1 with
        // hasTouchSurface alone, and 0 otherwise, so extendedMode without a surface still gives 0.
        if ((extendedMode) && (hasTouchSurface)) {
            configState += ("|" + 2);
        } else if (hasTouchSurface) {
            configState += ("|" + 1);
        } else {
            configState += ("|" + 0);
        }
        if (fullscreen) {
            configState += ("|" + 1);
        } else {
            configState += ("|" + 0);
        }
        if (surfaceView == null) {
            configState += ("|0|0|0");
        } else {
            // Surface size is divided by resolutionScaleValue and truncated: a 1280 px wide layout
            // gives 640 at scale 2 and 853 at scale 1.5.
            configState += ("|" + (int) (((float) surfaceView.getLayoutParams().width) / resolutionScaleValue));
            configState += ("|" + (int) (((float) surfaceView.getLayoutParams().height) / resolutionScaleValue));
            configState += ("|" + imageQuality);
        }

        return configState;
    }

    /**
     * Loads an interstitial only when AppUtils reports the paid flavour is not cached.
     * interstitialAd stays null until a load succeeds and is set back to null when a load fails.
     */
    private void requestInterstitialAd() {

        adRequest = adRequestBuilder.c();

        com.google.android.gms.ads.a0.b_2 adListener = new com.google.android.gms.ads.a0.b_2() {
            @Override
            public void a(l errorCode) {
                super.a(errorCode);
                AppUtils.logTagged("ControlActivity ", errorCode.c());
                interstitialAd = null;
            }

            @Override
            public void b(a_2 ad) {
                super.b(ad);
                interstitialAd = ad;
                AppUtils.logTagged("ControlActivity ", "onAdLoaded");
            }
        };
        if (!AppUtils.isPaidFlavourCached(this)) {
            // release builds use the production ad unit, others the test unit
            if (AppUtils.isReleaseBuild(this)) {
                a_2.a(
                        ControlActivity.this,
                        getResources().getString(R.string.admob_interstitial_id),
                        adRequest,
                        adListener
                );
            } else {
                a_2.a(
                        ControlActivity.this,
                        getResources().getString(R.string.admob_interstitial_testing_id),
                        adRequest,
                        adListener
                );
            }
        }

    }

}
