/*
 * Holds the state and listeners of a screen that turns touch, tilt and media-button input into
 * commands sent to a host over sockets. The gyroscope listener folds each reading into four slots
 * of the shared keyStates array and posts updateRunnable to sendHandler. The media listener and
 * sendCommandRunnable each call sendCommand with talkSocket and port through that same
 * handler. Because every send is queued on sendHandler, keyStates, sendHandler, talkSocket and
 * port must all be set before sensor readings arrive or buttons are clicked. A nested
 * broadcast receiver re-runs the connection and ad check on any intent it receives.
 */
package com.synoro.satyam.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import garnelin.Connect;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import utilities.BackgroundHelper;
import utilities.ControlDatabase;
import utilities.GearShift;
import utilities.JoystickView;
import utilities.JsonUtils;
import utilities.SteeringWheelView;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Non-static so it can reach the enclosing activity; onReceive ignores the intent's action and
     * extras, so any broadcast delivered to it triggers checkConnectionAndLoadAd.
     */
    public class ActivityRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ControlActivity.this.checkConnectionAndLoadAd();
        }
    }
    /**
     * These statics are not final and belong to the class, so a value changed through one activity
     * instance is seen by every instance.
     */
    /**
     * BOUNDS_COLUMNS is the row width of buttonBounds, TOLERATED_FAILURES is the failure count configurePeer
     * tolerates, and EXTRA_SLOTS pads keyStates beyond gyroIndex.
     */
    /**
     * This is the row length of buttonBounds (7), so indices 0 to 6 are valid and initSurfaceView
     * writes index 6.
     * Used as the column count of buttonBounds, so every row has indices 0..6 and the type sits in
     * the last one.
     */
    private static int BOUNDS_COLUMNS = 7;
    /**
     * Static, so the value TalkThread assigns applies to every instance of the activity.
     */
    private static int TOLERATED_FAILURES = 6;
    /**
     * It is added to gyroIndex to size keyStates: 5 + 6 gives 11 slots.
     * keyStates gets this many slots beyond keyCodes; the rotation-vector listener writes four of
     * them starting at gyroIndex.
     * Number of channels beyond the four control slots; clearChannels walks exactly this many
     * entries from gyroIndex.
     */
    private static int EXTRA_SLOTS = 6;
    /**
     * Multiplier from a raw sensor reading to key-state units; a larger value makes the same
     * rotation build up larger keyStates values in fewer readings.
     * Static so the settings popup's choices outlast this activity instance; MOUSE_SENSITIVITY,
     * MOTION_SENSITIVITY, STEERING_SENSITIVITY and GYRO_SENSITIVITY seed the seek bars and take their values back
     * on Done.
     */
    private static int GYRO_SENSITIVITY = 5;
    private static int STEERING_SENSITIVITY = 5;
    private static int MOTION_SENSITIVITY = 8;
    /**
     * Static, so every instance shares the drag scaling; the value 5 makes both scaling factors 1.
     * This field is static and is reset to 5 in initSurfaceView. It only multiplies 0 there, so
     * buttonBounds[0][0] and [0][1] come out as 0.
     */
    private static int MOUSE_SENSITIVITY = 5;
    private ImageButton exitButton;
    private int screenWidth;
    private View decorView;
    private ImageButton keyboardButton;
    private TextView menuButton;
    private SensorEventListener accelListener;
    private TextView hideButton;
    private Sensor rotationVectorSensor;
    private Button nextButton;
    private Sensor gyroscopeSensor;
    private ImageButton mediaButton;
    private DecimalFormat decimalFormat;
    private SteeringWheelView steeringWheel;
    private Button playButton;
    private Button stopButton;
    private AbsoluteLayout mainLayout;
    private Button prevButton;
    private float scaleX;
    private ControlDatabase controlDatabase;
    /**
     * Toggled by the gyro button; while false the rotation listener clears its four output slots
     * and sends nothing.
     */
    private boolean gyroEnabled;
    private float scaleY;
    private int screenHeight;
    private SensorEventListener orientationListener;
    private byte[] imageBuffer;
    private int localPort;
    private View scrollStrip;
    private Button menuActionButton;
    /**
     * Receive buffer for configuration echoes; every echo is read from its start.
     */
    private byte[] packetBuffer;
    private int sendPort;
    private byte[] lengthBuffer;
    /**
     * First of four consecutive keyStates indexes owned by the gyroscope listener: offset and
     * offset+1 for the X pair, offset+2 and offset+3 for the Y pair.
     *
     * Length of the previousStates snapshot and start of four axis slots in keyStates (gyroIndex to
     * gyroIndex+3), so keyStates needs at least gyroIndex+4 entries.
     */
    private int gyroIndex;
    private boolean hideNavigation;
    private LayoutInflater inflater;
    private Runnable updateRunnable;
    private ImageView exitButtonImage;
    private Bitmap frameBitmap;
    private boolean hasTiltKeys;
    private Bitmap scaledFrame;
    private int frameWidth;
    private RadioButton absoluteRadio;
    private int frameHeight;
    private RadioButton relativeRadio;
    private int imageQuality;
    private CheckBox hapticCheckBox;
    private SensorManager sensorManager;
    private Button[] keyButtons;
    /**
     * Must hold at least gyroIndex+4 entries before the gyroscope listener is registered,
     * because even a disabled reading writes the four gyro slots once.
     *
     * Output array shared by the joystick, analog stick and both sensor listeners; each writer
     * fills its own slots and posts updateRunnable to send them.
     *
     * keyStates has EXTRA_SLOTS + 4 = 10 entries once initControls runs: 0..3 follow the four
     * controls, and activeCount + 4 and activeCount + 5 (8 and 9) hold the scaled pointer x and y.
     */
    // stores the state of buttons, whether there state is pressed, depressed
    // Key state table that is sent to the peer
    private int[] keyStates;
    private int[][] buttonRegions;
    private byte[] receiveBuffer;
    /**
     * Anchor of the last tap, tested against the next touch with a 25 px tolerance.
     */
    private int lastTapX;
    /**
     * Carries the periodic key-state table to sendPort, while handshake and key commands go out on
     * talkSocket to port.
     */
    private MulticastSocket stateSocket;
    private int lastTapY;
    /**
     * The talk socket. touchProcessor uses it only for chat-code messages from type-6 buttons, sent
     * to port; state frames go over stateSocket to sendPort instead.
     */
    private MulticastSocket talkSocket;
    private int discoveryPort;
    private int broadcastPort;
    /**
     * Per-button rows: entries 0 to 3 are the inclusive left, top, right and bottom edges, 4 and 5
     * the background resources for released and pressed (0 or less means leave unchanged), and 6 a
     * type code: 3 toggles, 7 is the drag zone, 6 sends a chat code, 5 is ignored when diffing, 4
     * gets no haptic.
     * In the mouse modes only row 0 is used. setupControls reads [0][2] as the band width, [0][1] as
     * the bottom of the key strip and top of the touch area, and [0][3] as the bottom of the touch
     * area and top of the click buttons.
     * One row per button, BOUNDS_COLUMNS entries wide; initKeyState fills slots 0 to 3 and 6 only.
     * One row per standard control: columns 0 to 3 hold the scaled left, top, right and bottom, 4
     * and 5 the normal and pressed drawable ids, and 6 the control type, so BOUNDS_COLUMNS must stay at
     * least 7.
     * Each row is {left, top, right, bottom, ..., ..., type}; the bounds are inclusive, and column
     * 6 selects the handling in handleZoneTouch and clearNonToggleValues.
     */
    private int[][] buttonBounds;
    private int cursorX;
    private int localTalkPort;
    private SurfaceView surfaceView;
    /**
     * Copied into lastPointerY whenever a tap or a quick two-finger release is recognised.
     */
    private int cursorY;
    private int port;
    private SurfaceHolder surfaceHolder;
    private String hostAddress;
    private Socket tcpSocket;
    private String peerMessage;
    private Thread sendThread;
    /**
     * Release time of the last recognised tap, compared with the next touch for double-tap
     * detection.
     */
    private long lastTapReleaseTime;
    private String volumeKeyLabel = "";
    private Thread talkThread;
    private long twoFingerStartTime;
    /**
     * Per-row _cheatcode text: a type 7 row reads "1" as absolute mode, type -4 sends it as a
     * command, and type -19 uses it as a background name.
     */
    private String[] chatCodes;
    private JoystickView joystick;
    private long frameStartTime;
    private LinearLayout settingsLayout;
    /**
     * Time of the last sent frame, the base for the 60 ms spacing.
     */
    private long lastFrameTime;
    /**
     * Sends are posted here rather than made inside the listeners. They run in this handler's
     * queue in the order they were posted.
     */
    private Handler sendHandler;
    private long lastActionTime;
    private long connectTime;
    private int screenReceivePort;
    private AdView adView;
    private int savedPrimaryState;
    private AdRequest adRequest;
    private MotionEvent lastMotionEvent;
    private InterstitialAd interstitialAd;
    private int[] touchIds;
    private Thread screenThread;
    private TextView statusText;
    private Thread gyroThread;
    private int lastPointerY;
    private AbsoluteLayout absoluteLayout;
    private RelativeLayout contentLayout;
    private SharedPreferences preferences;
    private Handler toastHandler;
    private EditText hiddenEditText;
    /**
     * Pointer ids start at -1, the value MotionEvent uses for an invalid pointer id.
     */
    private int leftPointerId = -1;
    private int rightPointerId = -1;
    private int wheelPointerId = -1;
    private int stickPointerId = -1;
    private int mousePointerId = -1;
    private int currentTiltX = 0;
    private int currentTiltY = 0;
    private boolean customLayout = false;
    private int mouseSpeed = 1;
    private int scrollSpeed = 2;
    /**
     * Used only as a value written into a key channel in onKeyDown, never as a socket port in this
     * class.
     */
    private int volumeKeyValue = 5200;
    /**
     * This starts true. The Mode button clears it after its first switch, and from then on that
     * button's touches are consumed and ignored.
     */
    private boolean peerReady = true;
    private boolean debugMode = false;
    private String command = "";
    private float touchScale = 1.0F;
    /**
     * Must be set before authenticate runs, which calls digest() on it without a check.
     */
    private MessageDigest digest = null;
    /**
     * Here this flag is the steering wheel's running state: tapping the wheel sets it and
     * registers accelListener, and the listener writes only while it is true.
     */
    private boolean tiltWheelRunning = false;
    private boolean showExitImage = false;
    private boolean sendCursorMode = false;
    private boolean sendKeysMode = false;
    /**
     * Starting at zero means the first enabled reading always passes the 30 ms check and posts a
     * send.
     *
     * Shared by both sensor listeners, so together they post updateRunnable at most about once
     * every 30 ms.
     */
    private long lastSensorSendTime = 0L;
    // Turns gyroscope rotation into four directional key states starting at gyroIndex
    private SensorEventListener gyroSensorListener = new SensorEventListener() {
        // Running tilt totals. Each reading is added to them, so they persist between readings,
        // and they drop back to zero whenever a reading arrives while gyroEnabled is false.
        private int tiltX = 0;
        private int tiltY = 0;
        private int sampleCount = 0;
        // Set after the four gyro slots have been zeroed, so later disabled readings skip
        // rewriting them until the gyro is enabled again.
        private boolean cleared = false;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // With the gyro off, the tilt is discarded and the slots are zeroed at most once per
            // disabled stretch. This branch never posts a send.
            if (!ControlActivity.this.gyroEnabled) {
                tiltY = 0;
                tiltX = 0;
                if (!cleared) {
                    for (int i = 0; i < 4; i++) {
                        ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + i] = 0;
                    }
                }
                cleared = true;
                return;
            }
            // Re-arms the one-time clearing for the next time gyroEnabled turns false.
            cleared = false;
            AppUtils.logTagged("GyroReadings ", event.values[0] + "," + event.values[1] + "," + event.values[2] + ",");
            // The sum is cast back to int, which truncates toward zero. With sensitivity 5 and
            // values[0] = 0.3, 0 + -1.5 becomes -1. With values[0] = 0.1, 0 + -0.5 becomes 0, so
            // from zero tilt only readings of at least 0.2 in magnitude register. A nonzero tilt
            // is still nudged toward zero, as in 3 + -0.5 becoming 2. The X reading is negated and
            // the Y reading is not.
            tiltX = (int) (tiltX + -ControlActivity.GYRO_SENSITIVITY * event.values[0]);
            tiltY = (int) (tiltY + ControlActivity.GYRO_SENSITIVITY * event.values[1]);
            // Each axis drives a pair of slots: the magnitude goes into one slot chosen by sign,
            // and the other slot is zeroed. For example, tiltX = -4 gives slot offset = 4 and
            // offset+1 = 0. A zero tilt takes the else branch and leaves both slots at 0.
            if (tiltX < 0) {
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex] = -tiltX;
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 1] = 0;
            } else {
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 1] = tiltX;
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex] = 0;
            }
            // Same split for Y: tiltY = 7 gives offset+3 = 7 and offset+2 = 0, while tiltY = -2
            // gives offset+2 = 2 and offset+3 = 0.
            if (tiltY < 0) {
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 2] = -tiltY;
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 3] = 0;
            } else {
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 3] = tiltY;
                ControlActivity.this.keyStates[ControlActivity.this.gyroIndex + 2] = 0;
            }
            // Throttle sending to at most one update every 30 ms
            if (System.currentTimeMillis() - ControlActivity.this.lastSensorSendTime > 30L) {
                // Readings inside the 30 ms window still update keyStates but post nothing. The
                // timestamp is taken after posting, so the next window is measured from when this
                // post was queued.
                ControlActivity.this.sendHandler.post(ControlActivity.this.updateRunnable);
                ControlActivity.this.lastSensorSendTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    // Media buttons send a key-down, then a key-up 60 ms later, using Windows virtual-key codes
    View.OnClickListener mediaKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each recognised button queues a key-down at once and the matching key-up on the same
            // handler 60 ms later, so each pair runs in order. If a second tap comes within 60 ms,
            // its key-down is queued before the first tap's key-up.
            switch (view.getId()) {
                case com.synoro.satyam.controller.R.id.mp_next_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The command string is a six-letter action name followed by the
                                // key code. The key-down and key-up of one button always carry the
                                // same code.
                                sendCommand(talkSocket, "keydwn176", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd176", port);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_play_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keydwn179", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd179", port);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_prev_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keydwn177", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd177", port);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_stop_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keydwn178", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd178", port);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_vol_down_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keydwn174", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd174", port);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_vol_up:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keydwn175", port);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendCommand(talkSocket, "keyupd175", port);
                            }
                        }, 60L);
                        break;
                    }
                // A click from any view whose id is not listed sends nothing.
                default:
                    break;
            }
        }
    };
    private volatile boolean running = true;
    /**
     * The repeating key-state sender checks this flag on every run and stops rescheduling itself
     * once it is false.
     */
    private volatile boolean configured = true;
    /**
     * Records the mode chosen by a type 7 row, mirrored in the two radio buttons.
     */
    private boolean absoluteMode = false;
    // variables/constants for gyro
    private boolean gestureActive = false;
    private boolean doubleTapPending = false;
    /**
     * In "MouseMonitor" mode this is true while the SurfaceView is in touch-screen mode. Each
     * release of the Mode button flips it.
     * While touchScreenMode is true, dispatchTouchEvent skips touchProcessor and only the SurfaceView
     * listener produces input; initControls sets it to true.
     */
    private boolean touchScreenMode = false;
    private boolean autoConnect = true;
    private boolean hasVolumeKeys = false;
    /**
     * Maps a row's label to its master view; reference rows also get their Button text replaced by
     * "x|y|width", which later relative rows look up by the same label and parse. The map is raw,
     * so every lookup is cast.
     */
    private HashMap buttonsByLabel = new HashMap<>();
    /**
     * gearPressWindow is used as a 1900 ms time window in handleZoneTouch, and gearPressWindow
     * + 100 as the 2000 ms delay of the restore step.
     */
    private int gearPressWindow = 1900;
    private AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
    /**
     * Built along with the activity; it acts only on broadcasts that are actually delivered to
     * this instance.
     *
     * Registered in onResume and unregistered in onPause, so connectivity changes only trigger ad
     * checks while the activity is in the foreground.
     */
    private BroadcastReceiver activityRefreshReceiver = new ActivityRefreshReceiver();
    private String pendingCommand = "";
    /**
     * Reads pendingCommand when the handler runs it, not when it is posted. If pendingCommand is
     * replaced before then, the newer string is sent, and the empty default is passed to
     * sendCommand unchanged.
     */
    private Runnable sendCommandRunnable = new Runnable() {
        @Override
        public void run() {
            sendCommand(talkSocket, pendingCommand, port);
        }
    };
    /**
     * Returning false leaves the touch unconsumed, so the view's own onTouchEvent handling, such
     * as click detection, still runs.
     */
    private View.OnTouchListener ignoreTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };
    private int buttonSize = 50;
    private int buttonMargin = 30;
    private int doubleTapTimeout = 250;
    /**
     * Throttles redraws of the steering wheel angle to one per 80 ms.
     */
    private long lastWheelDrawTime = 0L;
    private int lastX = -1;
    private int lastY = -1;
    private int startX = -1;
    private int startY = -1;
    private int activePointer = -1;
    private int scrollStartY = 0;
    /**
     * Vertical dead band in pixels for two-finger scrolling.
     * Dead zone in raw pixels: a drag of 3 px or less clears both scroll slots instead of toggling
     * one.
     */
    private int scrollThreshold = 3;
    private int panelHeight = 380;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean cameraActive = true;
    private boolean shiftPressed = false;
    private boolean ctrlPressed = false;
    private boolean altPressed = false;
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;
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
    /**
     * Holds the key tables and gesture state that touchProcessor reads and rewrites on every frame;
     * the tap, scroll and anchor fields below are only meaningful across successive runs of that
     * runnable.
     */

    /**
     * initSurfaceView makes this array gyroIndex (5) long. Slots 1 to 4 get 1, 2, 9998 and 9999,
     * and slot 0 stays 0.
     */
    private int[] keyCodes;
    /**
     * Number of buttons hit-tested on pointer-up and diffed after each frame; the per-frame clear
     * uses it as its bound, while the full release on ACTION_UP uses gyroIndex.
     *
     * Count of standard-control rows; extra rows take the slots from this index on in keyCodes and
     * keyStates.
     */
    private int activeCount;
    private Button[] buttons;
    // variables to store indices which help to refer keyStates for ceratin buttons
    private int volumeDownIndex;
    /**
     * primaryIndex and altIndex are the two keys a two-finger vertical drag toggles; the ACTION_UP
     * reset checks altIndex against -1 before writing both.
     *
     * initSurfaceView sets altIndex and primaryIndex to activeCount+2 and activeCount+3 (3 and 4),
     * the keyCodes slots holding 9998 and 9999.
     *
     * These stay -1 until initKeyState runs, so touching the drag strip earlier indexes keyStates
     * with -1.
     *
     * A value of -1 means the profile has no such control; touchPadIndex comes from a type 7 or 8 row,
     * the others from extra rows of type 9 to 12.
     */
    private int primaryIndex = -1;
    private int altIndex = -1;
    /**
     * volumeUpIndex and volumeDownIndex keep their states through the full release on ACTION_UP when
     * hasVolumeKeys is true.
     */
    private int volumeUpIndex;

    /**
     * Used here as a time window in milliseconds: a press shorter than 380 ms is a tap, a touch
     * within 380 ms of the last tap can be a double tap, two fingers must stay 380 ms before
     * scrolling, and delayed tap releases are posted after it.
     */
    private int tapTimeout = 380;

    /**
     * Runs the delayed tap releases, which write keyStates[leftClickIndex] outside the main frame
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
                // deep copy keystates to previousStates the old values of keystates to find
                // changes(difference)
                if ((previousStates == null) || (previousStates.length != gyroIndex)) {
                    previousStates = new int[gyroIndex];
                }
                for (int i = 0; i < gyroIndex; i++) {
                    previousStates[i] = keyStates[i];
                }

                // the state at leftClickIndex survives the clearing below
                int pointerCount = lastTouchEvent.getPointerCount();
                int leftClickState = 0;
                if (leftClickIndex >= 0) { leftClickState = keyStates[leftClickIndex]; }

                // During a scroll the toggled primaryIndex and altIndex states are saved around the
                // clear, because each scroll step flips them and clearing would undo the toggle
                // before it is sent.
                if (scrolling) {
                    savedAltState = keyStates[altIndex];
                    savedPrimaryState = keyStates[primaryIndex];
                    clearNonToggleValues(keyStates, activeCount);
                    keyStates[primaryIndex] = savedPrimaryState;
                    keyStates[altIndex] = savedAltState;
                } else {
                    clearNonToggleValues(keyStates, activeCount);
                }
                clearChannels();


                if (leftClickIndex >= 0) { keyStates[leftClickIndex] = leftClickState; }

                // Counts pointers inside touchPadIndex's rectangle, edges included. With touchPadIndex at -1
                // it stays 0, so the single-finger drag branch, which needs it to equal 1, never
                // runs.
                int padPointerCount = 0;
                if (touchPadIndex > -1) {
                    padPointerCount = 0;
                    for (int i = 0; i < pointerCount; i++) {
                        int x = (int) lastTouchEvent.getX(i);
                        int y = (int) lastTouchEvent.getY(i);

                        if ((x >= buttonBounds[touchPadIndex][0]) && (x <= buttonBounds[touchPadIndex][2])) {
                            if ((y >= buttonBounds[touchPadIndex][1]) && (y <= buttonBounds[touchPadIndex][3])) {
                                padPointerCount++;
                            }
                        }
                    }
                }
                // Pointers found in a type-7 zone so far in this loop; 1 selects drag mode and 2
                // the two-finger mode.
                int dragZonePointerCount = 0;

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
                        dragZonePointerCount++;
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
                        if ((!scrolling) && (dragZonePointerCount == 1)
                                && (padPointerCount == dragZonePointerCount)) {
                            if (!twoFingerGesture) {
                                singleFingerGesture = true;
                                twoFingerGesture = false;
                            }

                            // A touch within 380 ms of the last tap's release and under 25 px from
                            // its position on both axes marks a double tap, which keeps the tap
                            // key from being dropped just below.
                            if ((currentMillis - lastTapReleaseTime < tapTimeout)
                                    && (Math.abs(x - lastTapX) < 25) && (Math.abs(y - lastTapY) < 25)) {
                                doubleTapPending = true;
                            }

                            // Once the finger drags with no pending double tap, a tap press still
                            // held from the previous tap is dropped.
                            if ((keyStates[leftClickIndex] == 9800) && (!doubleTapPending)) {
                                keyStates[leftClickIndex] = 0;
                            }

                            // Offsets are scaled twice by MOUSE_SENSITIVITY. At the default 5 both
                            // factors are 1, so a 30 px move gives xForce 30. At 11 the factors
                            // are 2 and 2.2, so 10 px becomes 20 and then 44. At 0 or below the
                            // first factor still applies and the result is then divided by 8.
                            int xOffset = x - anchorX;
                            int yOffset = y - anchorY;

                            xOffset = (int) (xOffset * (1 + ((float) (MOUSE_SENSITIVITY - 5)) / 6));
                            yOffset = (int) (yOffset * (1 + ((float) (MOUSE_SENSITIVITY - 5)) / 6));
                            int xForce;
                            int yForce;
                            if (MOUSE_SENSITIVITY > 0) {
                                xForce = (int) (xOffset * (1 + ((float) (MOUSE_SENSITIVITY - 5)) / 5));
                                yForce = (int) (yOffset * (1 + ((float) (MOUSE_SENSITIVITY - 5)) / 5));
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

                        } else if (dragZonePointerCount == 2) {
                            // Two fingers switch to hold mode and re-anchor at this pointer on
                            // every frame, so no drag offset builds up while both are down.
                            singleFingerGesture = false;
                            twoFingerGesture = true;
                            anchorX = x;
                            anchorY = y;
                            // twoFingerStartTime holds the start of two-finger contact here; scrolling
                            // begins only once it is more than 380 ms old, and only with scroll keys.
                            if (twoFingerStartTime == 0L) { twoFingerStartTime = currentMillis; }
                            if (scrollStartY == 0) { scrollStartY = y; }
                            if ((altIndex >= 0) && (currentMillis - twoFingerStartTime > tapTimeout)) {
                                scrolling = true;
                                // Direction is judged against scrollStartY with a 3 px dead band:
                                // from 500, y 504 toggles primaryIndex, y 496 toggles altIndex, y 498
                                // clears both. The 30 ms pause and rebasing scrollStartY make each
                                // further step of 4 px or more one toggle.
                                if (y > scrollStartY + scrollThreshold) {

                                    if (keyStates[primaryIndex] == 0) {
                                        keyStates[primaryIndex] = 9800;
                                        keyStates[altIndex] = 0;
                                    } else {
                                        keyStates[primaryIndex] = 0;
                                    }
                                } else if (y < scrollStartY - scrollThreshold) {

                                    if (keyStates[altIndex] == 0) {
                                        keyStates[altIndex] = 9800;
                                        keyStates[primaryIndex] = 0;
                                    } else {
                                        keyStates[altIndex] = 0;
                                    }
                                } else {
                                    keyStates[altIndex] = keyStates[primaryIndex] = 0;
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
                // two aux keys when hasVolumeKeys is set, and the gesture is classified by its
                // duration.
                if (lastTouchEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    int volumeUpState = keyStates[volumeUpIndex];
                    int volumeDownState = keyStates[volumeDownIndex];
                    clearNonToggleValues(keyStates, gyroIndex);
                    clearChannels();
                    if (hasVolumeKeys) {
                        keyStates[volumeUpIndex] = volumeUpState;
                        keyStates[volumeDownIndex] = volumeDownState;
                    }
                    gestureActive = false;
                    long currentMillis = System.currentTimeMillis();

                    // Press length from first contact: touched at 1000 and lifted at 1250 gives
                    // 250, under 380, so it is a tap; at 400 it is not, and any pending double tap
                    // is dropped.
                    pressDuration = currentMillis - lastTouchTime;
                    scrollStartY = 0;

                    if (pressDuration < tapTimeout) {
                        // A one-finger tap presses leftClickIndex and schedules its release 380 ms
                        // later unless a second tap arrives; the anchor and release time feed the
                        // double-tap test above.
                        if (singleFingerGesture) {
                            keyStates[leftClickIndex] = 9800;
                            lastPointerY = cursorY;
                            if (!doubleTapPending) {
                                touchHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!doubleTapPending) {
                                            keyStates[leftClickIndex] = 0;
                                        }
                                    }
                                }, tapTimeout);
                                lastTapX = anchorX;
                                lastTapY = anchorY;
                                lastTapReleaseTime = System.currentTimeMillis();

                            } else {
                                // On a second tap the key is sent released, pressed and released
                                // with 75 ms between sends, so three distinct frames go out on
                                // stateSocket.
                                try {
                                    doubleTapPending = false;
                                    keyStates[leftClickIndex] = 0;
                                    sendCommand(stateSocket, encodeChannels(keyStates), sendPort);

                                    Thread.sleep(75);
                                    keyStates[leftClickIndex] = 9800;
                                    sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
                                    Thread.sleep(75);
                                    keyStates[leftClickIndex] = 0;
                                    sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                doubleTapPending = false;
                            }

                        } else if (twoFingerGesture) {
                            // A quick two-finger release presses rightClickIndex, sends it at once and
                            // waits 100 ms; rightClickIndex is cleared again before the frame's final
                            // send.
                            keyStates[rightClickIndex] = 9800;
                            sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            lastPointerY = cursorY;
                            keyStates[leftClickIndex] = 0;
                        }
                        lastTapReleaseTime = System.currentTimeMillis();
                    } else {
                        doubleTapPending = false;
                    }
                    lastTouchTime = 0L;
                    singleFingerGesture = twoFingerGesture = false;
                    // altIndex at -1 means there are no scroll keys, so neither index is written.
                    if (altIndex >= 0) { keyStates[altIndex] = keyStates[primaryIndex] = 0; }

                    twoFingerStartTime = 0L;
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

                                pressDuration = currentMillis - lastTouchTime;
                                if (pressDuration < tapTimeout) {
                                    if (singleFingerGesture) {
                                        keyStates[leftClickIndex] = 9800;
                                        lastPointerY = cursorY;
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
                                                        keyStates[leftClickIndex] = 0;
                                                        sendCommand(stateSocket,
                                                                encodeChannels(keyStates),
                                                                sendPort);
                                                    }
                                                }
                                            }, tapTimeout - 1);
                                            lastTapReleaseTime = System.currentTimeMillis();

                                        } else {
                                            try {
                                                doubleTapPending = false;
                                                keyStates[leftClickIndex] = 0;
                                                sendCommand(stateSocket, encodeChannels(keyStates), sendPort);

                                                Thread.sleep(75);
                                                keyStates[leftClickIndex] = 9800;
                                                sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
                                                Thread.sleep(75);
                                                keyStates[leftClickIndex] = 0;
                                                sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            doubleTapPending = false;
                                        }

                                    } else if (twoFingerGesture) {
                                        keyStates[rightClickIndex] = 9800;
                                        lastPointerY = cursorY;
                                        keyStates[leftClickIndex] = 0;
                                    }
                                    lastTapReleaseTime = System.currentTimeMillis();
                                } else {
                                    doubleTapPending = false;
                                }

                                // padPointerCount still includes the lifting finger: 1 means the
                                // last finger on touchPadIndex left and the whole gesture resets, while
                                // 2 ends a scroll with one finger remaining.
                                if (padPointerCount == 1) {
                                    gestureActive = false;
                                    doubleTapPending = false;
                                    lastTouchTime = 0L;
                                    singleFingerGesture = twoFingerGesture = false;

                                    twoFingerStartTime = 0L;
                                    scrolling = false;
                                } else if (padPointerCount == 2) {
                                    if (altIndex >= 0) { keyStates[altIndex] = keyStates[primaryIndex] = 0; }
                                    twoFingerStartTime = 0L;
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
                    if (keyStates[i] != previousStates[i]) {
                        if (buttonBounds[i][6] != 5) {
                            needsUpdate = true;
                            if ((hapticEnabled) && (previousStates[i] == 0)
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
                                // A type-6 button sends its chat code over talkSocket each
                                // time it changes to a positive state, separately from the state
                                // frame.
                                if (buttonBounds[i][6] == 6) {

                                    sendCommand(talkSocket, "chcode" + chatCodes[i], port);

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
                    // rightClickIndex is reset before every send here, so it acts as a one-shot press
                    // and never carries into later frames.
                    if (rightClickIndex >= 0) { keyStates[rightClickIndex] = 0; }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendCommand(stateSocket, encodeChannels(keyStates), sendPort);

                lastFrameTime = System.currentTimeMillis();

                sendEnabled = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private boolean sendEnabled = true;
    private long pressDuration;
    /**
     * All pointer data comes from this event, so it must be set before touchProcessor runs.
     *
     * Only the latest copied event is kept; a newer touch overwrites it before touchProcessor
     * reads it if the handler is behind.
     */
    private MotionEvent lastTouchEvent;
    /**
     * First-contact time of the current gesture; 0 means unset, and every release path resets it
     * to 0.
     */
    private long lastTouchTime;
    private int anchorX, anchorY;
    private boolean scrolling;
    private boolean singleFingerGesture;
    private boolean twoFingerGesture;
    /**
     * Both flags are set true whenever a SurfaceView is added to the layout.
     */
    private boolean hasTouchSurface = false;
    private boolean hasTouchPad = false;
    private boolean hapticEnabled = true;

    /**
     * tiltLeftIndex and tiltRightIndex are the keyStates slots for the negative and positive accelerometer
     * tilt, taken from extra rows of type 13 and 14.
     */
    private int tiltLeftIndex = -1;
    private int tiltRightIndex = -1;
    /**
     * leftClickIndex is the key a one-finger tap presses, kept across the per-frame clear; rightClickIndex
     * is the one-shot key of a quick two-finger release. Both start at -1.
     *
     * initSurfaceView sets these to 1 and 2, the keyCodes slots holding codes 1 and 2.
     */
    private int leftClickIndex = -1;
    private int rightClickIndex = -1;
    /**
     * Button whose rectangle must hold the finger for a type-7 drag to produce axis values.
     *
     * initSurfaceView sets this to activeCount - 1, which is 0 for its one-button layout.
     */
    private int touchPadIndex = -1;
    /**
     * Snapshot of keyStates taken at the start of each frame, reallocated only when its length
     * differs from gyroIndex.
     */
    private int[] previousStates;
    /**
     * savedAltState and savedPrimaryState carry the altIndex and primaryIndex states across the clear while
     * scrolling.
     */
    private int savedAltState;

    private boolean stateFlag = false;

    /**
     * Prefixes kycnfg to keyCodes run through the same encodeChannels used for keyStates frames.
     */
    private String buildKeyConfigString() {
        return "kycnfg" + encodeChannels(keyCodes);
    }

    /**
     * Without configured key codes, a 6-entry array is created and assigned to both keyCodes and
     * keyStates, so writes to either show in the other. With 6 keys, tiltLeftIndex and tiltRightIndex at
     * -1, no touch surface, not absoluteMode and no surfaceView, the result is
     * btncnt6|-1|-1|0|0|0|0|0.
     */
    private String buildConfigState() {
        if (keyCodes == null) {
            // key codes and key states share one array until configured
            keyCodes = new int[6];
            keyStates = keyCodes;

        }
        String configState = "btncnt" + keyCodes.length + "|" + tiltLeftIndex + "|" + tiltRightIndex;

        // The touch field is 2 only with both hasTouchPad and hasTouchSurface, 1 with
        // hasTouchSurface alone, and 0 otherwise, so hasTouchPad without a surface still gives 0.
        if ((hasTouchPad) && (hasTouchSurface)) {
            configState += ("|" + 2);
        } else if (hasTouchSurface) {
            configState += ("|" + 1);
        } else {
            configState += ("|" + 0);
        }
        if (absoluteMode) {
            configState += ("|" + 1);
        } else {
            configState += ("|" + 0);
        }
        if (surfaceView == null) {
            configState += ("|0|0|0");
        } else {
            // Surface size is divided by resolutionScale and truncated: a 1280 px wide layout
            // gives 640 at scale 2 and 853 at scale 1.5.
            configState += ("|" + (int) (surfaceView.getLayoutParams().width / resolutionScale));
            configState += ("|" + (int) (surfaceView.getLayoutParams().height / resolutionScale));
            configState += ("|" + imageQuality);
        }

        return configState;
    }

    /**
     * Loads an interstitial only when AppUtils reports the paid flavour is not cached.
     * interstitialAd stays null until a load succeeds and is set back to null when a load fails.
     */
    private void requestInterstitialAd() {

        adRequest = adRequestBuilder.build();

        InterstitialAdLoadCallback adListener = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppUtils.logTagged("ControlActivity ", errorCode.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                interstitialAd = ad;
                AppUtils.logTagged("ControlActivity ", "onAdLoaded");
            }
        };
        if (!AppUtils.isPaidFlavourCached(this)) {
            // release builds use the production ad unit, others the test unit
            if (AppUtils.isReleaseBuild(this)) {
                InterstitialAd.load(
                        ControlActivity.this,
                        getResources().getString(R.string.admob_interstitial_id),
                        adRequest,
                        adListener
                );
            } else {
                InterstitialAd.load(
                        ControlActivity.this,
                        getResources().getString(R.string.admob_interstitial_testing_id),
                        adRequest,
                        adListener
                );
            }
        }

    }


    private ImageView exitImage;
    private Handler delayHandler;
    private Thread touchThread;
    private String receivedMessage;
    private byte[] headerBuffer;
    private RadioButton normalRadio;
    private Bitmap cursorBitmap;
    private int selectedMode = -1;
    private float resolutionScale = 1.0f;
    private boolean packedUp = false;
    private View backgroundView;
    private boolean isRunning = false;
    private long lastEventTime;
    private boolean hasGyroscope = false;
    private CheckBox clickEnableCheck;

    public static float dpToPx(Context context, float dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dps * scale;
    }

    private void configureLayout(){

        screenWidth = absoluteLayout.getWidth();
        screenHeight = absoluteLayout.getHeight();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getIntent().getExtras().getString("TYPE") != null) {
            if(getIntent().getExtras().getString("TYPE").equalsIgnoreCase("MouseMode") ||
                    getIntent().getExtras().getString("TYPE").equalsIgnoreCase("MouseMonitor")){
                setupControls();
            } else if (getIntent().getExtras().getString("TYPE").equalsIgnoreCase("Monitor")) {

                initSurfaceView();
            } else if (getIntent().getExtras().getString("TYPE").equalsIgnoreCase("TouchScreenMonitor")) {

                // Init and Start Control Parts
                initControls();
            }
        } else {
            inflateLayout();
            loadControlLayout();
            touchThread.start();
        }
        if (surfaceView != null) {
            SharedPreferences prefs = getSharedPreferences("screen", Context.MODE_PRIVATE);
            imageQuality = prefs.getInt("quality", 90);
            resolutionScale = 2 - (prefs.getInt("resolution", 10) / 10.0f);

            absoluteLayout.removeView(surfaceView);
            absoluteLayout.addView(surfaceView, 0);
            surfaceView.getHolder().addCallback(this);
        }
        if (talkThread == null) {
            talkThread = new TalkThread();
            talkThread.setPriority(Thread.MAX_PRIORITY);
            talkThread.start();
        }
    }

    private void inflateLayout() {
        setContentView(R.layout.activity_design);
        backgroundView = findViewById(R.id.ad_background_view);

        // Init a general purpose Absolute Layout
        absoluteLayout = findViewById(R.id.ad_alayout_abs);

        // Init an Absolute Layout on Top Layer for Select, Move, etc. Mode
        mainLayout = findViewById(R.id.ad_alayout_top_layer_abs);

        // Init a Content View which holds the Buffer Layout which may be seen while Add or remove
        contentLayout = findViewById(R.id.ad_content_rel);

        if (hapticEnabled) {
            absoluteLayout.setHapticFeedbackEnabled(true);
        }
        findViewById(R.id.ad_tip_txt).setVisibility(View.GONE);

        // The Child view is going to touch the Absolute Layout, so let's ignore it
        View view = new View(ControlActivity.this);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        absoluteLayout.addView(view, new AbsoluteLayout.LayoutParams(screenWidth, screenHeight, 0, 0));
        setupAdView();

        //Settings Layout

        settingsLayout = new LinearLayout(this);
        ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_settings, settingsLayout);

        absoluteRadio = settingsLayout.findViewById(R.id.cs_absolute_radio);
        normalRadio = settingsLayout.findViewById(R.id.cs_normal_radio);

        clickEnableCheck = settingsLayout.findViewById(R.id.cs_clickEnable_chk);
        clickEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(clickEnableCheck.isChecked()){
                    restoreClickIndices();
                } else {
                    redirectClicksToPad();
                }
            }
        });

        final RadioGroup radioGroup = settingsLayout.findViewById(R.id.cs_radiogroup);
        absoluteRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "mmchng1", port);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                radioGroup.clearCheck();
                                Toast.makeText(ControlActivity.this, "Please Wait", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        normalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "mmchng0", port);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                radioGroup.clearCheck();
                                Toast.makeText(ControlActivity.this, "Please Wait", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        customLayout = true;
        hideNavigation = true;

        exitImage = findViewById(R.id.ad_exit_img);
        exitImage.setOnClickListener(v -> exitActivity(v));

        if (hideNavigation && showExitImage) {
            screenWidth -= dpToPx(ControlActivity.this, 22);
            exitImage.setVisibility(View.VISIBLE);
        } else {
            exitImage.setVisibility(View.GONE);
        }

    }


    private void initDigest() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
 // To initialize the Sensor Manager
    private void initSensors() {
        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        hasGyroscope = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    // To initialize all the Socket and default configuration

    private void initSockets() {
        packetBuffer = new byte[1024];
        peerMessage = "";
        receivedMessage = "";

        hostAddress = getIntent().getStringExtra("remoteIP");

        sendPort = getIntent().getIntExtra("remotePort", 0);
        localPort = getIntent().getIntExtra("localPort", 0);
        localPort = 4813;
        port = getIntent().getIntExtra("remoteTalkPort", 0);

        localTalkPort = 8641;

        screenReceivePort = getIntent().getIntExtra("remoteScreenPort", 0);

        try {
            stateSocket = new MulticastSocket(localPort);
            talkSocket = new MulticastSocket(localTalkPort);
            talkSocket.setSoTimeout(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initHandlers() {

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
            }
        };

        delayHandler = new Handler();

        touchThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                touchHandler = new Handler();
                Looper.loop();
            }
        });

        sendThread = new Thread(new Runnable() {


            @Override
            public void run() {
                Looper.prepare();
                sendHandler = new Handler();
                Looper.loop();
            }
        });

        sendThread.setName("Worker Thread");

        touchThread.setName("TouchEvent Handler");
        touchThread.setPriority(Thread.MAX_PRIORITY);

        sendThread.start();

    }

    private void onExitClicked(View view) {
        onBackPressed();
    }

    private boolean recordTouchTime(View v, MotionEvent event) {

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastActionTime = System.currentTimeMillis();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                lastActionTime = 0;
            }
        return true;
    }

    private void exitActivity(View view) {
        onBackPressed();
    }
    private void startSession() {
        configureLayout();
        requestInterstitialAd();
    }

    private void packUp() {
        AppUtils.log("Packup Called");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (packedUp)
                    return;
                isRunning = false;
                clearNonToggleValues(keyStates, activeCount);
                try {
                    if (sendThread != null && sendThread.isAlive()) {
                        sendHandler.post(new Runnable() {
                            public void run() {
                                AppUtils.log("Stopit");
                                for (int i = 0; i < 3; i++)
                                    sendCommand(ControlActivity.this.talkSocket, "stopit", ControlActivity.this.port);
                                try {
                                    talkSocket.close();
                                } catch (Exception e) {
                                }

                                try {
                                    stateSocket.close();
                                } catch (Exception e) {
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            sendHandler.getLooper().quit();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                }
                try {

                    configured = false;
                    running = false;
                    if (frameBitmap != null) {
                        frameBitmap.recycle();
                    }
                    frameBitmap = null;

                    if (screenThread != null && screenThread.isAlive()) {
                        try {
                            if (tcpSocket != null && !tcpSocket.isClosed())
                                tcpSocket.close();
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {e.printStackTrace();}
                packedUp = true;
            }
        });

    }

    private void receiveScreen(Socket tcpSocket) throws IOException, InterruptedException {

        AppUtils.logTagged("screen", "Screen Receiving Started");
        Canvas canvas = null;
        Bitmap bitmap = null;

        String command[];
        int type, x, y, width, height, lastX = 0, lastY = 0, skipCount = 0, strLen;

        Matrix matrix = null;
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        tcpSocket.setTcpNoDelay(true);

        DataInputStream dataInputStream = new DataInputStream(tcpSocket.getInputStream());

        drawWaitMessage(surfaceHolder, "Please Wait !");
        int loopCountSurfaceView = 0;
        while (true) {
            try {
                dataInputStream.readFully(lengthBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            strLen = Integer.parseInt(new String(lengthBuffer));
            if (strLen > headerBuffer.length)
                headerBuffer = new byte[strLen];
            dataInputStream.readFully(headerBuffer, 0, strLen);
            // We have got the header with Required information
            command = (new String(headerBuffer, 0, strLen)).split("\\|");
            x = Integer.parseInt(command[0]);
            y = Integer.parseInt(command[1]);
            width = Integer.parseInt(command[2]);
            height = Integer.parseInt(command[3]);

            strLen = Integer.parseInt(command[4]);
            type = Integer.parseInt(command[5]);

            if (strLen > imageBuffer.length)
                imageBuffer = new byte[strLen];
            if (strLen > 0) {
                // Get the byte array from socket
                dataInputStream.readFully(imageBuffer, 0, strLen);
                // Decode the byte Array

                bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, strLen);
            }
            if (type == 0) {
                // Cursor frame: a jump of more than 100 pixels is not applied right away
                int movementDelta = ((int) Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)));
                if (skipCount == 0) {
                    if (movementDelta > 100) {
                        skipCount = 1;
                    } else {
                        cursorX = x;
                        cursorY = y;
                    }
                } else {
                    skipCount--;
                }
                if (strLen > 0) {
                    // Remove the Image Bitmap
                    try {
                        cursorBitmap.recycle();
                    } catch (Exception e) {

                    }

                    cursorBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                lastX = x;
                lastY = y;
            }

            if (type == 2) {
                // This is the first Image and need to take care of the

                scaleX = surfaceView.getWidth() / (float) bitmap.getWidth();
                scaleY = surfaceView.getHeight() / (float) bitmap.getHeight();
                matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);

                frameBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(frameBitmap);
            }
            if (type == 1) {
                canvas.drawBitmap(bitmap, x, y, paint);

            }

            if (surfaceHolder.getSurface().isValid()) {
                Canvas c = null;
                Exception lockError = null;
                // Lock the Canvas and Draw the Bitmap
                try {
                    c = surfaceHolder.lockCanvas();
                } catch (Exception e) {
                    lockError = e;
                }
                if (lockError == null && c == null) {
                    if (loopCountSurfaceView <= 3) {
                        loopCountSurfaceView++;
                        continue;
                    }
                    loopCountSurfaceView++;
                    try {
                        tcpSocket.close();
                        AppUtils.logTagged("screen", "Canvas was null... Break");
                        return;
                    } catch (Exception e) {
                        lockError = e;
                    }
                }
                if (lockError != null) {
                    AppUtils.logTagged("screen", "Error in Locking canvas... Break");
                    lockError.printStackTrace();
                    if (loopCountSurfaceView > 3) {
                        return;
                    }
                    loopCountSurfaceView++;
                    continue;
                }
                if (frameBitmap != null && matrix != null) {
                    c.drawBitmap(frameBitmap, matrix, paint);
                }
                if (cursorBitmap != null && !touchScreenMode) {
                    Rect src = new Rect(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight());
                    Rect des = new Rect((int) (cursorX * scaleX), (int) (cursorY * scaleY), (int) ((cursorX + cursorBitmap.getWidth()) * scaleX), (int) ((cursorY + cursorBitmap.getHeight()) * scaleY));
                    c.drawBitmap(cursorBitmap, src, des, paint);

                }

                if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AppUtils.logTagged("Surfacebitmap Alloc", bitmap.getAllocationByteCount() + "");
                }
                surfaceHolder.unlockCanvasAndPost(c);
                if (bitmap != null) bitmap.recycle();
                bitmap = null;
                loopCountSurfaceView = 0;
            } else {
                AppUtils.logTagged("screen", "Surface not Valid");
                Thread.sleep(200);
                if (loopCountSurfaceView > 3) {
                    tcpSocket.close();
                    AppUtils.logTagged("screen", "Surface not Valid... Break");
                    break;
                }
                loopCountSurfaceView++;
            }
        }
    }
    private String receiveMessage(MulticastSocket socket, int count) {

        DatagramPacket pkt = new DatagramPacket(packetBuffer, packetBuffer.length);
        if(socket == null || socket.isClosed()){
            return "";
        }
        for (int i = 0; i < count; i++) {

            try {
                socket.receive(pkt);
                String requestMessage = new String(packetBuffer, 0, pkt.getLength(), Charset.defaultCharset()).trim();
                AppUtils.logTagged("Received ", requestMessage);
                return requestMessage;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private void drawWaitMessage(SurfaceHolder mSurfaceHolder, String message) {
        Canvas c = null;
        for (int i = 0; i < 5; i++) {
            if (mSurfaceHolder.getSurface().isValid()) {
                try {
                    c = mSurfaceHolder.lockCanvas();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (c == null)
            return;
        c.drawColor(Color.WHITE);
        int x = surfaceView.getWidth() / 2;
        int y = surfaceView.getHeight() / 2;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(getResources().getColor(R.color.colorPrimary));
        p.setTextSize(25);
        float measureText = p.measureText(message);
        c.drawText(message, x - measureText / 2, y, p);
        mSurfaceHolder.unlockCanvasAndPost(c);
    }

    private void setupAdView() {
        adView = findViewById(R.id.ad_adView);

        if (adView != null) {
            adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adView.removeOnLayoutChangeListener(this);
                    adView.setX(screenWidth / 2 - adView.getWidth() / 2);
                }
            });
        } else {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            if (AppUtils.isReleaseBuild(this))
                adView.setAdUnitId(getResources().getString(R.string.admob_banner_id));
            else
                adView.setAdUnitId(getResources().getString(R.string.admob_banner_testing_id));


            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, // width
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, // height
                    0, 0);// x, y
            absoluteLayout.addView(adView, params);
            adView.setAlpha(0.1f);

            adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adView.removeOnLayoutChangeListener(this);
                    adView.setX(screenWidth / 2 - adView.getWidth() / 2);
                    adView.setY(screenHeight / 2 - adView.getHeight() / 2);
                }
            });
        }


    }

    private void bindTextInput(final EditText editText) {

        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                delayHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        editText.setSelection(editText.getText().length());
                    }
                }, 30);

                return false;
            }
        });

        editText.setCursorVisible(false);
        editText.setText("#");
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        editText.addTextChangedListener(new TextWatcher() {

            boolean ignoreNextChange = false;


            final EditText text = editText;

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text.setSelection(text.getText().length());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputText;
                if (ignoreNextChange) {
                    ignoreNextChange = false;
                    return;
                }

                inputText = s.toString();
                int length = inputText.length();
                if (length == 0) {
                    pendingCommand = "bckspc";
                    ignoreNextChange = true;
                    text.setText("#");
                    text.setSelection(1);
                } else if (length == 1) {
                    return;
                } else {
                    inputText = inputText.substring(1);
                    pendingCommand = ("txtinp" + inputText);
                    pendingCommand = pendingCommand.replaceAll("[+^%~(){}]", "{$0}");
                    ignoreNextChange = true;
                    text.setText("#");
                    text.setSelection(1);
                    if (inputText.equalsIgnoreCase("\n")) {
                        pendingCommand = "Kenter";
                    }
                }
                sendHandler.post(sendCommandRunnable);
            }
        });
    }
    /*
     * Builds a full-screen remote-control screen inside an AbsoluteLayout and turns button presses
     * into short text commands such as "keydwn116" or "keyupd116", which are passed to sendCommand
     * with talkSocket and port. setupWindow must run first, because it creates absoluteLayout and
     * requests the window feature. After it, either initSurfaceView or setupControls fills the layout
     * from the rectangle in buttonBounds and then starts touchThread. Every send is posted to
     * sendHandler, so commands run on that handler's thread in the order they were posted. In
     * "MouseMonitor" mode, touchScreenMode, peerReady, tcpSocket and screenThread are shared by the
     * Mode button's handler.
     */

	private TextView escButton;


	/**
	 * This is the strip kept free at the right edge, in dp. It is converted with dpToPx and
	 * subtracted from screenWidth.
	 */
	private int marginDp = 50;

	private SensorEventListener rotationVectorListener;
	/**
	 * Stacks three bands at x 0: the special-key strip from y 0 to [0][1], the touch area from
	 * [0][1] to [0][3], and the click buttons from [0][3] to screenHeight. For example, with
	 * [0][1]=100, [0][3]=600 and screenHeight=720, the bands are 100, 500 and 120 pixels tall.
	 * inflater, absoluteLayout, sendHandler and buttonBounds must already be set.
	 */
	private void setupControls() {
		initKeyState();

		// Used for one-shot keys. A tap sends the key down at once and the key up 600 ms later, so
		// the key is held for a fixed time whatever the finger does. For example, F5 sends
		// "keydwn116" and then "keyupd116".
		View.OnClickListener keyClickListener  = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int keyCode;
				// Windows virtual-key codes sent to the server
				switch (v.getId()) {
				case R.id.sb_esc_btn:
					keyCode = 27;
					break;
				case R.id.sb_f1_btn:
					keyCode = 112;
					break;
				case R.id.sb_f2_btn:
					keyCode = 113;
					break;
				case R.id.sb_f3_btn:
					keyCode = 114;
					break;
				case R.id.sb_f4_btn:
					keyCode = 115;
					break;
				case R.id.sb_f5_btn:
					keyCode = 116;
					break;
				case R.id.sb_f6_btn:
					keyCode = 117;
					break;
				case R.id.sb_f7_btn:
					keyCode = 118;
					break;
				case R.id.sb_f8_btn:
					keyCode = 119;
					break;
				case R.id.sb_f9_btn:
					keyCode = 120;
					break;
				case R.id.sb_f10_btn:
					keyCode = 121;
					break;
				case R.id.sb_f11_btn:
					keyCode = 122;
					break;
				case R.id.sb_f12_btn:
					keyCode = 123;
					break;
				case R.id.sb_tab_btn:
					keyCode = 9;
					break;
				case R.id.sb_win_btn:
					keyCode = 91;
					break;
				case R.id.sb_left_btn:
					keyCode = 37;
					break;
				case R.id.sb_right_btn:
					keyCode = 39;
					break;
				case R.id.sb_up_btn:
					keyCode = 38;
					break;
				case R.id.sb_down_btn:
					keyCode = 40;
					break;
				case R.id.sb_bkspc_btn:
					keyCode = 8;
					break;
				case R.id.sb_enter_btn:
					keyCode = 13;
					break;
				// Ids not listed here fall through to code 0, so the commands become "keydwn0" and
				// "keyupd0".
				default:
					keyCode = 0;
				}

				sendHandler.post(new Runnable() {
					@Override
					public void run() {
						sendCommand(talkSocket, "keydwn"+keyCode, port);
					}
				});
				// The release is posted with a delay on the same handler, so it always follows the
				// press posted just above.
				sendHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendCommand(talkSocket, "keyupd"+keyCode, port);
					}
				}, 600);

			}
		};


		// Used for keys that must stay held: Ctrl, Alt, Shift, Del and the two mouse buttons.
		// ACTION_DOWN sends the down command and shows the pressed background. ACTION_UP sends the
		// matching up command and restores kb_bgd, so the remote key is held as long as the finger
		// is.
		View.OnTouchListener keyTouchListener  = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					switch (v.getId()) {
					case R.id.sb_alt_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn164", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_del_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn46", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_ctrl_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn162", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_shift_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn160", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					// The two mouse buttons travel as key codes 1 and 2, using the same keydwn and
					// keyupd prefixes.
					case R.id.cb_lc_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn1", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.cb_rc_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keydwn2", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					}
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
					switch (v.getId()) {
					case R.id.sb_alt_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd164", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_del_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd46", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_ctrl_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd162", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_shift_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd160", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.cb_lc_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd1", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.cb_rc_btn:
							sendHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(talkSocket, "keyupd2", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					}
				}
				// Returning true claims the gesture, so the later ACTION_UP reaches this listener
				// and the held key is released.
				return true;
			}
		};

		// The view is inflated with no parent. Its size and position come only from the
		// AbsoluteLayout params passed to addView.
		LinearLayout specialButtons = (LinearLayout) inflater.inflate(R.layout.special_buttons, null);

		Button ctrl = specialButtons.findViewById(R.id.sb_ctrl_btn);
		Button win = specialButtons.findViewById(R.id.sb_win_btn);
		Button alt = specialButtons.findViewById(R.id.sb_alt_btn);
		Button del = specialButtons.findViewById(R.id.sb_del_btn);
		Button enter = specialButtons.findViewById(R.id.sb_enter_btn);
		Button shift = specialButtons.findViewById(R.id.sb_shift_btn);
		Button bkspc = specialButtons.findViewById(R.id.sb_bkspc_btn);
		Button tab = specialButtons.findViewById(R.id.sb_tab_btn);
		Button f1 = specialButtons.findViewById(R.id.sb_f1_btn);
		Button f2 = specialButtons.findViewById(R.id.sb_f2_btn);
		Button f3 = specialButtons.findViewById(R.id.sb_f3_btn);
		Button f4 = specialButtons.findViewById(R.id.sb_f4_btn);
		Button f5 = specialButtons.findViewById(R.id.sb_f5_btn);
		Button f6 = specialButtons.findViewById(R.id.sb_f6_btn);
		Button f7 = specialButtons.findViewById(R.id.sb_f7_btn);
		Button f8 = specialButtons.findViewById(R.id.sb_f8_btn);
		Button f9 = specialButtons.findViewById(R.id.sb_f9_btn);
		Button f10 = specialButtons.findViewById(R.id.sb_f10_btn);
		Button f11 = specialButtons.findViewById(R.id.sb_f11_btn);
		Button f12 = specialButtons.findViewById(R.id.sb_f12_btn);
		Button up = specialButtons.findViewById(R.id.sb_up_btn);
		Button down = specialButtons.findViewById(R.id.sb_down_btn);
		Button left = specialButtons.findViewById(R.id.sb_left_btn);
		Button right = specialButtons.findViewById(R.id.sb_right_btn);
		Button esc = specialButtons.findViewById(R.id.sb_esc_btn);

		esc.setOnClickListener(keyClickListener);

		// The launching intent must carry a "TYPE" string extra, because equalsIgnoreCase is
		// called on it with no null check. In "MouseMode" the Esc key is hidden.
		Bundle bundle = getIntent().getExtras();
		String mode = bundle.getString("TYPE");
		if(mode.equalsIgnoreCase("MouseMode"))
			esc.setVisibility(View.GONE);

		// Tab, Enter, Win, Backspace, F1 to F12 and the arrows are tap keys. Ctrl, Alt, Del and
		// Shift get the touch listener below so they can be held.
		tab.setOnClickListener(keyClickListener);
		enter.setOnClickListener(keyClickListener);
		win.setOnClickListener(keyClickListener);
		bkspc.setOnClickListener(keyClickListener);
		f1.setOnClickListener(keyClickListener);
		f2.setOnClickListener(keyClickListener);
		f3.setOnClickListener(keyClickListener);
		f4.setOnClickListener(keyClickListener);
		f5.setOnClickListener(keyClickListener);
		f6.setOnClickListener(keyClickListener);
		f7.setOnClickListener(keyClickListener);
		f8.setOnClickListener(keyClickListener);
		f9.setOnClickListener(keyClickListener);
		f10.setOnClickListener(keyClickListener);
		f11.setOnClickListener(keyClickListener);
		f12.setOnClickListener(keyClickListener);
		up.setOnClickListener(keyClickListener);
		down.setOnClickListener(keyClickListener);
		left.setOnClickListener(keyClickListener);
		right.setOnClickListener(keyClickListener);

		ctrl.setOnTouchListener(keyTouchListener);
		alt.setOnTouchListener(keyTouchListener);
		del.setOnTouchListener(keyTouchListener);
		shift.setOnTouchListener(keyTouchListener);
		// The key strip is [0][2] wide and [0][1] tall, at the top-left corner.
		AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(buttonBounds[0][2], buttonBounds[0][1], 0, 0);

		absoluteLayout.addView(specialButtons, lp2);

		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				buttonBounds[0][2],
				this.screenHeight - buttonBounds[0][3],
				0,
				buttonBounds[0][3]
				);

		LinearLayout clickButtonsView = (LinearLayout) inflater.inflate(R.layout.click_buttons, null);
		Button leftButton = clickButtonsView.findViewById(R.id.cb_lc_btn);
		Button rightButton = clickButtonsView.findViewById(R.id.cb_rc_btn);


		leftButton.setOnTouchListener(keyTouchListener);
		rightButton.setOnTouchListener(keyTouchListener);

		absoluteLayout.addView(clickButtonsView, lp);


		// This plain view serves as the touchpad band, but it is added only outside "MouseMonitor"
		// mode. In that mode the SurfaceView takes the same params instead.
		View view = new View(this);
		lp = new AbsoluteLayout.LayoutParams(
				buttonBounds[0][2],
				this.buttonBounds[0][3] - this.buttonBounds[0][1],
				0,
				buttonBounds[0][1]
				);

		view.setBackgroundResource(R.drawable.touchpadgeneric);

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the soft keyboard is taking text, a touch on the pad hides it and drops
				// focus from hiddenEditText. Returning false leaves the event free for other
				// handling.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isAcceptingText()) { 
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					hiddenEditText.clearFocus();
				}
				return false;
			}
		});

		mode = bundle.getString("TYPE");
		// In this mode the middle band is a SurfaceView, and the Esc view is relabelled "Mode" to
		// toggle between mouse and touch-screen input. buildLayout is called before escButton is
		// used.
		if(mode.equalsIgnoreCase("MouseMonitor")) {

			surfaceView = new SurfaceView(this);

			surfaceView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isAcceptingText()) { 
						imm.hideSoftInputFromWindow(v.getWindowToken(),0);
						hiddenEditText.clearFocus();
					}
					return false;
				}
			});

			absoluteLayout.addView(surfaceView, lp);
			hasTouchSurface = true;
			hasTouchPad = true;

			buildLayout();

			escButton.setText("Mode");
			escButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(!peerReady)
						return true;

					if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					}

					else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.kb_bgd);
						// Leaving touch-screen mode detaches the SurfaceView's listener and resets
						// key state. Entering it calls initControls instead.
						if(touchScreenMode) {
							touchScreenMode = false;
							surfaceView.setOnTouchListener(null);
							initKeyState();
							Toast.makeText(ControlActivity.this, "Switching to Mouse Mode", Toast.LENGTH_SHORT).show();
						}
						else {
							touchScreenMode = true;
							initControls();
							Toast.makeText(ControlActivity.this, "Switching to Touch Screen Mode", Toast.LENGTH_SHORT).show();
						}
						// Cleared after the first switch, so the early return above blocks any
						// further toggles.
						peerReady = false;
						// The posted task sends "chngmd", closes tcpSocket, then interrupts
						// screenThread. The inner try lets the interrupt still run if the close
						// throws, and the outer try catches a failure of the send or the
						// interrupt.
						sendHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									sendCommand(talkSocket, "chngmd", port);
									try {
										tcpSocket.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
									screenThread.interrupt();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					return true;
				}
			});
		}
		else {
			// Outside "MouseMonitor" mode, the plain touchpad view fills the middle band.
			buildLayout();
			absoluteLayout.addView(view, lp);	
		}
		// A Thread can be started only once, so setupControls and initSurfaceView must not both
		// run in one activity instance.
		touchThread.start();

	}
	
	private void initSurfaceView() {
		// Sets up one full-height region and the key slots. With activeCount 1, gyroIndex is 5,
		// the region spans screenWidth minus dpToPx(marginDp) by screenHeight, and keyStates gets
		// 5 + 6 = 11 entries. For example, a 1280-pixel width and a 100-pixel margin leave 1180.
		activeCount = 1;

		gyroIndex = 1+(4); 
		buttons = new Button[1];

		keyCodes = new int[gyroIndex];
		buttonBounds  = new int[1][BOUNDS_COLUMNS];
		
		touchPadIndex = activeCount - 1;
		MOUSE_SENSITIVITY = 5;

		buttonBounds[0][0] = 0*MOUSE_SENSITIVITY;
		buttonBounds[0][1] = 0*MOUSE_SENSITIVITY;
		
		buttonBounds[0][2] = this.screenWidth - (int)dpToPx(this, marginDp);
		buttonBounds[0][3] = this.screenHeight;

		// Index 6 is the last slot a row of BOUNDS_COLUMNS (7) can hold.
		buttonBounds[0][6] = 7;

		leftClickIndex = activeCount;
		rightClickIndex = activeCount+1;
		altIndex = activeCount+2;
		primaryIndex = activeCount+3;
		
		// The slots are filled by offset from activeCount, so they match leftClickIndex, rightClickIndex,
		// altIndex and primaryIndex set just above.
		keyCodes[activeCount]   = 1;
		keyCodes[activeCount+1] = 2;
		keyCodes[activeCount+2] = 9998;
		keyCodes[activeCount+3] = 9999;
		
		keyStates = new int[gyroIndex+EXTRA_SLOTS];

		surfaceView = new SurfaceView(this);

		AbsoluteLayout.LayoutParams lp;
		lp = new AbsoluteLayout.LayoutParams(screenWidth - (int)dpToPx(this, marginDp), //width
				this.screenHeight, //height
				0, //x
				0); //y

		// The view is inserted at child index 0, so it sits beneath any views added to the layout
		// later.
		absoluteLayout.addView(surfaceView, 0, lp);
		hasTouchSurface = true;
		hasTouchPad = true;
		
		// This lets the SurfaceView take focus from touch, which helps hide the soft keyboard on
		// touch.
		surfaceView.setFocusableInTouchMode(true);

		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isAcceptingText()) { 
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					hiddenEditText.clearFocus();
				}
				return false;
			}
		});

		buildLayout();
		// The same touchThread object is started here, so this method runs at most once, and
		// never together with setupControls.
		touchThread.start();
	}
	
	/**
	 * requestWindowFeature only works before content is added, so this must run before
	 * setContentView. It also creates absoluteLayout, so it must run before setupControls or
	 * initSurfaceView. The flags "haptic", "showClose" and "hidenav" are read from the "screen"
	 * preferences and all default to true.
	 */
	private void setupWindow() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		decorView = getWindow().getDecorView();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hapticEnabled = getSharedPreferences("screen", Context.MODE_PRIVATE).getBoolean("haptic", true);
		showExitImage = getSharedPreferences("screen", Context.MODE_PRIVATE).getBoolean("showClose", true);
		hideNavigation = getSharedPreferences("screen", Context.MODE_PRIVATE).getBoolean("hidenav", true);
		if(hideNavigation) {
			// IMMERSIVE_STICKY with HIDE_NAVIGATION keeps the navigation bar hidden, bringing it
			// back only briefly after an edge swipe.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
		absoluteLayout = new AbsoluteLayout(this);
		absoluteLayout.setBackgroundColor(Color.WHITE);
		if(hapticEnabled)
			absoluteLayout.setHapticFeedbackEnabled(true);
		
	}
	/*sensor unregistration*/
	private void unregisterSensors(SensorManager sensorManager) {
		// Each listener is removed in its own try block, so an exception on one does not skip the
		// rest. Null listeners are skipped.
		try {
			if(accelListener != null)
				sensorManager.unregisterListener(accelListener);
		} catch(Exception e) {	}

		try {
			if(gyroSensorListener != null)
				sensorManager.unregisterListener(gyroSensorListener);
		} catch(Exception e) {	}

		try {
			if(rotationVectorListener != null)
				sensorManager.unregisterListener(rotationVectorListener);
		} catch(Exception e) {	}
	}

	private void checkLicense() {
		// finish() does not return from the caller, so code after a call to checkLicense still
		// runs even when the app is unlicensed.
		if(!AppUtils.active) {
			Toast.makeText(this, getString(R.string.not_licensed), Toast.LENGTH_LONG).show();
			finish();
		}
	}

    /*
     * Builds a remote-control screen with a right-hand column of keys and a drag strip, turns touches
     * into text commands or a key-state table, and sends them over UDP multicast sockets to a peer.
     * authenticate runs a challenge-response handshake. configurePeer then sends two configuration
     * strings until each is echoed back, and starts a repeating task that sends
     * encodeChannels(keyStates). initKeyState must run before the drag strip is touched, because it
     * sizes keyStates and sets the indices the strip writes to. Esc, Menu, Enter and the close key
     * send down/up command pairs at once, while the strip only edits keyStates and leaves sending to
     * the repeating task.
     */
	private TextView closeButton;
	private Button volumeUpButton;
	private Button volumeDownButton;
	private TextView enterButton;
	private int buttonHeightDp = 30;
	/**
	 * Period in ms of the key-state sender that configurePeer starts.
	 */
	private int keyStatePeriod = 250;
	/**
	 * initKeyState sets the click indices to 1 and 2; redirectClicksToPad saves them in this pair.
	 */
	private int savedLeftClickIndex = -1, savedRightClickIndex = -1;


	/**
	 * Lays out the right-hand column at absolute pixel positions from screenWidth and
	 * screenHeight, so both must be measured first. From the top: exit, Esc, Menu, keyboard
	 * button, drag strip, close, Enter, media.
	 */
	private void buildLayout(){

		scrollStrip = new View(this);

		// The params are width, height, x, y. With a 100 px margin, 60 px button height and a 1280
		// px screen, the strip is 100 wide at x = screenWidth-100, runs from y = 240 down 860 px,
		// and so ends at 1100, where the close key starts.
		AbsoluteLayout.LayoutParams scrollStripLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp)*7, screenWidth-(int)dpToPx(this,marginDp), (int)(dpToPx(this, buttonHeightDp)*4.0f));
		absoluteLayout.addView(scrollStrip, scrollStripLp);
		scrollStrip.setBackgroundResource(R.drawable.scrollbar_bgd);


		// Vertical drag on the strip sets the scroll keys
		scrollStrip.setOnTouchListener(new View.OnTouchListener() {
			// 0 means no drag is in progress; ACTION_UP resets it to 0.
			int lastY = 0;


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
					int yPos = (int)event.getRawY();


					// On the first move the current position becomes the baseline, so the strip
					// does not jump.
					if(lastY==0){
						lastY = yPos;
					}
					// Example: lastY 100 and yPos 105 (more than 103) flips the primary slot,
					// between 9800 and 0, and clears the alt slot when it sets 9800. Continued
					// downward moves therefore alternate 9800 and 0.
					if(yPos > lastY+scrollThreshold){

						if(keyStates[primaryIndex]==0){
							keyStates[primaryIndex]=9800;
							keyStates[altIndex]=0;
						}else{
							keyStates[primaryIndex]=0;
						}

					}
					else if( yPos < lastY -scrollThreshold){
						// An upward move does the same to the alt slot and clears primary, so at
						// most one of the two slots is ever non-zero.
						if(keyStates[altIndex]==0){
							keyStates[altIndex]=9800;
							keyStates[primaryIndex]=0;
						}else{
							keyStates[altIndex]=0;
						}
					}else{
						// Movement within the dead zone releases both slots.
						keyStates[primaryIndex]=0;
						keyStates[altIndex]=0;
					}
					lastY = yPos;
					try {
						// Sleeping 50 ms on the thread that delivers touch events throttles how
						// often the slots can flip.
						Thread.sleep(50L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				else if(event.getActionMasked()==MotionEvent.ACTION_UP || event.getActionMasked()==MotionEvent.ACTION_CANCEL){
					// Lifting the finger, or a cancelled drag, always releases both slots and
					// restores the idle background.
					keyStates[altIndex]=0;
					keyStates[primaryIndex]=0;
					scrollStrip.setBackgroundResource(R.drawable.scrollbar_bgd);
					lastY = 0;

				}else if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					scrollStrip.setBackgroundResource(R.drawable.kb_bgd);
				}


				// Every handled event, including ones outside the three branches, posts
				// updateRunnable.
				sendHandler.post(updateRunnable);
				return true;
			}
		});

		keyboardButton = 	new ImageButton(this);
		closeButton = new TextView(this);
		enterButton = new TextView(this);
		exitButton = new ImageButton(this);

		escButton = 	new TextView(this);
		menuButton = 	new TextView(this);
		mediaButton = 	new ImageButton(this);
		mediaButton.setImageResource(R.drawable.win_mp);
		mediaButton.setBackgroundResource(R.drawable.mediaplayer_btn);

		// The exit button is one pixel smaller and shifted 2 px right, so it sits inset inside its
		// cell.
		AbsoluteLayout.LayoutParams exitLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp)-1,(int)dpToPx(this, buttonHeightDp)-1, screenWidth-(int)dpToPx(this, marginDp)+2, 0);
		exitButton.setLayoutParams(exitLp);
		absoluteLayout.addView(exitButton);

		AbsoluteLayout.LayoutParams escLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), (int)(dpToPx(this, buttonHeightDp)));
		escButton.setLayoutParams(escLp);
		absoluteLayout.addView(escButton);

		AbsoluteLayout.LayoutParams extraLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), (int)dpToPx(this, buttonHeightDp)*2);
		menuButton.setLayoutParams(extraLp);
		absoluteLayout.addView(menuButton);

		keyboardButton.setImageResource(R.drawable.kb_img);
		keyboardButton.setColorFilter(Color.WHITE);
		keyboardButton.setPadding(0, 0, 0, 0);
		// The keyboard button is inset 4 px in size and 2 px in both offsets inside the fourth
		// cell.
		AbsoluteLayout.LayoutParams keyboardLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp)-4,(int)dpToPx(this, buttonHeightDp)-4, screenWidth-(int)dpToPx(this, marginDp)+2, (int)dpToPx(this, buttonHeightDp)*3+2);
		keyboardButton.setLayoutParams(keyboardLp);
		absoluteLayout.addView(keyboardButton);

		// The bottom three cells count up from screenHeight: media at one button height, Enter at
		// two, close at three.
		AbsoluteLayout.LayoutParams mediaLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp));
		mediaButton.setLayoutParams(mediaLp);
		mediaButton.setAdjustViewBounds(true);
		absoluteLayout.addView(mediaButton);

		AbsoluteLayout.LayoutParams enterLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this,buttonHeightDp)*2);
		enterButton.setLayoutParams(enterLp);
		absoluteLayout.addView(enterButton);

		AbsoluteLayout.LayoutParams closeLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp)*3);
		closeButton.setLayoutParams(closeLp);
		absoluteLayout.addView(closeButton);

		exitButton.setImageResource(R.drawable.ic_exit);
		exitButton.setColorFilter(Color.WHITE);
		exitButton.setPadding(0, 0, 0, 0);

		exitButton.setAdjustViewBounds(true);
		exitButton.setBackgroundColor(this.getResources().getColor(R.color.button_text_red));

		escButton.setText("Esc");
		escButton.setGravity(Gravity.CENTER);
		escButton.setTextColor(Color.WHITE);

		menuButton.setText("Menu");
		menuButton.setGravity(Gravity.CENTER);
		menuButton.setTextColor(Color.WHITE);

		enterButton.setText("Enter");
		enterButton.setGravity(Gravity.CENTER);
		enterButton.setTextColor(Color.WHITE);

		closeButton.setText("\u2718");
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setTextColor(Color.RED);

		keyboardButton.setAdjustViewBounds(true);
		keyboardButton.setBackgroundResource(R.drawable.connect_btn_background);

		escButton.setBackgroundResource(R.drawable.kb_bgd);
		menuButton.setBackgroundResource(R.drawable.kb_bgd);
		enterButton.setBackgroundResource(R.drawable.kb_bgd);
		closeButton.setBackgroundResource(R.drawable.kb_bgd);


		// Each tap builds a new popup and re-binds the six media fields to its buttons, so those
		// fields always point at the latest popup.
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				{
					final PopupWindow pw = new PopupWindow(ControlActivity.this);
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					LinearLayout surface = new LinearLayout(ControlActivity.this);
					inflater.inflate(R.layout.media_player, surface);
					pw.setContentView(surface);

					nextButton = surface.findViewById(R.id.mp_next_btn);
					prevButton = surface.findViewById(R.id.mp_prev_btn);
					playButton = surface.findViewById(R.id.mp_play_btn);
					stopButton = surface.findViewById(R.id.mp_stop_btn);
					volumeUpButton = surface.findViewById(R.id.mp_vol_up);
					volumeDownButton = surface.findViewById(R.id.mp_vol_down_btn);


					pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					// Example: a 1080 px wide screen gives a 617 px wide popup.
					pw.setWidth((int)(screenWidth/1.75f));
					pw.setAnimationStyle(android.R.style.Animation_Dialog);


					nextButton.setOnClickListener(mediaKeyClickListener);
					prevButton.setOnClickListener(mediaKeyClickListener);
					playButton.setOnClickListener(mediaKeyClickListener);
					stopButton.setOnClickListener(mediaKeyClickListener);
					volumeDownButton.setOnClickListener(mediaKeyClickListener);
					volumeUpButton.setOnClickListener(mediaKeyClickListener);

					// PopupWindow needs a non-null background before outside touches can dismiss
					// it.
					pw.setBackgroundDrawable(new BitmapDrawable());

					pw.setOutsideTouchable(true);
					pw.showAtLocation(absoluteLayout, Gravity.CENTER, 0, 0);
				}
			}
		});

		// The down command is sent on ACTION_DOWN and the matching up command on ACTION_UP, both
		// posted to sendHandler, so the peer sees the key held for as long as the finger is.
		escButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);

					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keydwn27", port);
						}});

				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keyupd27", port);
						}});
				}
				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// later ACTION_UP that sends the release.
				return true;
			}
		});

		exitButton.setOnClickListener((view)->{
			onExitClicked(view);
		});

		menuButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keydwn93", port);

						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keyupd93", port);
						}});
				}
				return true;
			}
		});

		enterButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keydwn13", port);

						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keyupd13", port);
						}});
				}
				return true;
			}
		});

		// The close key presses two codes in order on touch and releases them in the same order on
		// lift.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keydwn164", port);
							sendCommand(talkSocket, "keydwn115", port);


						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					sendHandler.post(new Runnable(){
						public void run(){
							sendCommand(talkSocket, "keyupd164", port);
							sendCommand(talkSocket, "keyupd115", port);
						}});
				}
				return true;
			}
		});

		// Shows the hidden text field and fakes a tap on it to bring up the soft keyboard
		keyboardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hiddenEditText is only assigned further down in buildLayout, but this runs on a
				// click, after buildLayout has returned.
				hiddenEditText.setVisibility(View.VISIBLE);


				// The field goes 20 dp below lastPointerY * scaleY. If that point is past the bottom
				// of the screen it is pinned to screenHeight minus its own height instead.
				if(screenHeight < lastPointerY * scaleY + dpToPx(ControlActivity.this, 20.0f)){
					hiddenEditText.setY(screenHeight-hiddenEditText.getHeight());
				}
				else
					hiddenEditText.setY((lastPointerY * scaleY)+ dpToPx(ControlActivity.this, 20.0f));


				hiddenEditText.requestFocus();

				// After 100 ms a synthetic ACTION_UP at (0,0) is dispatched to the focused field,
				// standing in for a tap on it.
				delayHandler.postDelayed(new Runnable(){

					@Override
					public void run() {

						long downTime = SystemClock.uptimeMillis();
						long eventTime = SystemClock.uptimeMillis() + 100;
						float x = 0.0f;
						float y = 0.0f;
						int metaState = 0;
						final MotionEvent motionEvent =
								MotionEvent.obtain(
										downTime,
										eventTime,
										MotionEvent.ACTION_UP,
										x,
										y,
										metaState
								);

						hiddenEditText.dispatchTouchEvent(motionEvent);


					}}, 100);

			}});

		hiddenEditText = new EditText(this);
		// Params are width, height, x, y: a 7 by 60 px field at the right edge, 50 px above the
		// middle, using integer division of screenHeight.
		AbsoluteLayout.LayoutParams hiddenEditTextLp = new AbsoluteLayout.LayoutParams(7, 60,screenWidth-7, screenHeight/2-50);
		hiddenEditText.setLayoutParams(hiddenEditTextLp);
		absoluteLayout.addView(hiddenEditText);
		hiddenEditText.setBackgroundColor(Color.RED);
		hiddenEditText.setTextColor(Color.BLUE);
		// Nearly zero alpha keeps the field in layout and focusable while it looks invisible.
		hiddenEditText.setAlpha(0.00001f);
		bindTextInput(hiddenEditText);
	}

	// Handshake: answers the peer's challenge with the hashed pass code
	private boolean authenticate() {
		// Blocking exchange on talkSocket: send a hello, read the reply, answer with a hash,
		// then read the verdict. Returns true only on CONNECTED_REPLY.
		sendCommand(talkSocket, Connect.DUMMY_HELLO, port);

		peerMessage = receiveMessage(talkSocket, 1);

		// A reply that does not begin with HELLO_TRANSMITTER (case-insensitive) skips the exchange
		// and returns false.
		if (peerMessage.length() >= Connect.HELLO_TRANSMITTER.length()
				&& peerMessage.substring(0, Connect.HELLO_TRANSMITTER.length()).equalsIgnoreCase(Connect.HELLO_TRANSMITTER)) {

			// After the prefix come 3 characters, then an 8-character value that gets hashed, then
			// the rest. A reply shorter than the prefix plus 11 characters throws
			// StringIndexOutOfBoundsException here.
			String byteString = peerMessage.substring(Connect.HELLO_TRANSMITTER.length(), Connect.HELLO_TRANSMITTER.length()+3);
			String secret = peerMessage.substring(Connect.HELLO_TRANSMITTER.length()+3,Connect.HELLO_TRANSMITTER.length()+11);
			String seed = peerMessage.substring(Connect.HELLO_TRANSMITTER.length()+11);
			// The hashed input is connectionKey followed by the 8-character value, encoded with
			// the platform default charset and hex-encoded by AppUtils.toHex.
			String passCode = AppUtils.toHex(digest.digest((JoysticListActivity.connectionKey + secret).getBytes()));
			String reply = Connect.HELLO_TRANSMITTER + passCode;
			sendCommand(talkSocket, reply, port);

			peerMessage = receiveMessage(talkSocket, 1);
			if (peerMessage.length() > 0 && peerMessage.equalsIgnoreCase(Connect.CONNECTED_REPLY)) {
				return true;

			}
			// A rejection also resets connectionState and leaves the screen on the UI thread,
			// while the method itself still returns false.
			if (peerMessage.equalsIgnoreCase(Connect.BAD_REQUEST_REPLY)) {
				JoysticListActivity.connectionState = 0;
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						onBackPressed();

					}});
			}

		}

		return false;
	}


	/**
	 * Sets up one button and five key slots (0 to 4). Index 0 is touchPadIndex with code 0, 1 and 2 are
	 * the click indices, 3 is alt (9998) and 4 is primary (9999).
	 */
	private void initKeyState(){

		activeCount = 1;
		gyroIndex = activeCount + 4;
		buttons = new Button[activeCount];
		keyCodes = new int[gyroIndex];

		// Button 0 has its left, top, right and bottom bounds in pixels in slots 0 to 3 and 7 in
		// slot 6; slots 4 and 5 stay 0.
		buttonBounds = new int[activeCount][BOUNDS_COLUMNS];
		touchPadIndex = 0;

		buttonBounds[0][0] = 0;
		buttonBounds[0][1] = (int)dpToPx(this, marginDp*0.95f);
		buttonBounds[0][2] = screenWidth-(int)dpToPx(this, marginDp);
		buttonBounds[0][3] = screenHeight-(int)dpToPx(this, marginDp*0.85f);
		buttonBounds[0][6] = 7;

		leftClickIndex = 1;
		rightClickIndex = 2;
		altIndex = 3;
		primaryIndex = 4;

		keyCodes[leftClickIndex] = 1;
		keyCodes[rightClickIndex] = 2;

		keyCodes[altIndex] = 9998;
		keyCodes[primaryIndex] = 9999;

		// Example: gyroIndex 5 plus EXTRA_SLOTS 6 gives 11 entries, so indices 3 and 4 used by the
		// strip are in range.
		keyStates = new int[gyroIndex+EXTRA_SLOTS];

	}

	// Sends the configuration to the peer until it is echoed back, then starts sending the key states
	private void configurePeer() {
		// Blocks on receive and hands UI work to runOnUiThread, so it runs off the UI thread. A
		// mismatched echo loops back and resends without counting as a failure; only exceptions
		// increment i.
		boolean valid = false;
		int i = 0;
		while (!valid && running) {
			try {
				DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
				command = buildConfigState();
				sendCommand(talkSocket, command, port);

				talkSocket.receive(packet);

				// The whole buffer is turned into a string and cut to the sent length, so only an
				// echo that matches the command from the buffer start counts.
				peerMessage = new String(packetBuffer);
				peerMessage = peerMessage.substring(0, command.length());
				AppUtils.logTagged("Configuring received", System.currentTimeMillis() + " : " + peerMessage);
				if (!peerMessage.equalsIgnoreCase(command))
					continue;

				// The second stage is reached only after the first echo matches; a mismatch here
				// restarts both stages on the next loop.
				command = buildKeyConfigString();

				sendCommand(talkSocket, command, port);


				talkSocket.receive(packet);

				peerMessage = new String(packetBuffer);
				peerMessage = peerMessage.substring(0, command.length());
				AppUtils.logTagged("Configuring received", System.currentTimeMillis() + " : " + peerMessage);
				if (!peerMessage.equalsIgnoreCase(command))
					continue;

				valid = true;

				AppUtils.logTagged("Configured", " at " + System.currentTimeMillis());

				configured = true;
				runOnUiThread(new Runnable(){

					@Override
					public void run() {

						// Starts 100 ms later, then re-posts itself every keyStatePeriod ms for as
						// long as configured is true.
						sendHandler.postDelayed(new Runnable(){

							@Override
							public void run() {
								if(configured){
									sendCommand(stateSocket, encodeChannels(keyStates), sendPort);
									sendHandler.postDelayed(this, keyStatePeriod);
								}
							}}, 100);

					}});

				valid = true;
				peerMessage = "";
				command = "";

			} catch (Exception ex) {
				ex.printStackTrace();


				Log.d("configuring peer", ex.toString());
				// i starts at 0 and is checked before it is incremented, so the eighth failure
				// reports the error and ends the loop.
				if(i>TOLERATED_FAILURES){
					Log.d("error exceed", ex.toString());
					JoysticListActivity.connectionState = 0;
					running = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(getApplicationContext(), "Cannot Configure!", Toast.LENGTH_LONG).show();
							running = false;
							onBackPressed();

						}});

				}

				i++;


			}
		}
	}

	/**
	 * Reads backgroundType from the JSON; only "image" has an effect. Invalid JSON is logged and
	 * ignored.
	 */
	private void applyBackground(String configJson)
	{

		try {
			JSONObject controlOptions = new JSONObject(configJson);

			String backgroundType = JsonUtils.getStringOrDefault(controlOptions, "backgroundType", "");

			switch (backgroundType) {
				case "image":
					// The image path is the background images directory plus backgroundValue,
					// which falls back to an empty name when missing.
					String path = AppUtils.getBkgImagesDir(this) + File.separator + JsonUtils.getStringOrDefault(controlOptions, "backgroundValue", "");
					BackgroundHelper.setBackground(this, backgroundView, path);
					break;
				case "color":

					break;
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Saves the click pair in the saved pair, then points both click indices at touchPadIndex.
	 * Example after initKeyState: the saved pair becomes 1 and 2, and both click indices become 0.
	 */
	private void redirectClicksToPad(){
		savedLeftClickIndex = leftClickIndex;
		savedRightClickIndex = rightClickIndex;
		leftClickIndex = touchPadIndex;
		rightClickIndex = touchPadIndex;
	}


    /*
     * Turns a saved control profile into live on-screen controls and motion-sensor input for the same
     * shared output array. loadControlLayout reads the profile's standard rows, scales each rectangle
     * to this screen and builds a Button, joystick, analog stick, steering wheel, media panel, text
     * field or touch surface from its type. It then reads the extra rows, which only assign slots in
     * keyCodes and keyStates to directions and sensor axes of views already built. Views and sensor
     * listeners write into keyStates and post updateRunnable on sendHandler to push the values out. The
     * view fields, handlers and sensorManager must be set before the method runs.
     */
    // Builds the on-screen control layout for a joystick profile and wires up the
    // gyro and accelerometer listeners.


	private int dpadIndex = -1;

	private JoystickView dpad;
	private SteeringWheelView tiltWheel;

	private long downTime;
	private long upTime;

	/**
	 * Used here as the duration of every slide-in animation.
	 */
	private static int SLIDE_IN_DURATION;
	/**
	 * A -5 row sets hasGyro; the rotation-vector listener is only built when both hasGyro and
	 * hasGyroscope are true.
	 */
	private boolean hasGyro = false;

	/**
	 * Set when the profile has an analog stick; it gates the steering sensitivity row in the popup
	 * and the setSensitivity call on Done.
	 */
	private boolean hasSteeringWheel = false;

	/**
	 * Needs getIntent().getExtras() to be non-null; when "_jname" is absent no controls are built,
	 * but the sensor setup at the end still runs on whatever flags are already set.
	 */
	private void loadControlLayout() {
		controlDatabase = new ControlDatabase(getApplicationContext());
		controlDatabase.openDatabase();
		if (getIntent().getExtras().getString("_jname") != null) {
			String profileName = getIntent().getExtras().getString("_jname");
			Cursor cursor;
			Cursor cursorExtra;
			cursor = controlDatabase.queryStandardControls(profileName);
			cursorExtra = controlDatabase.queryExtendedControls(profileName);
			// Example sizing: 10 standard rows and 4 extra rows give 10 buttons, 14 key codes, 20
			// keyStates slots and gyroIndex 14, so the gyro writes slots 14 to 17 inside the six
			// extra ones.
			activeCount = cursor.getCount();

			buttons = new Button[activeCount];
			keyCodes = new int[activeCount + cursorExtra.getCount()];

			buttonBounds = new int[activeCount][BOUNDS_COLUMNS];

			keyStates = new int[activeCount+cursorExtra.getCount()+EXTRA_SLOTS];
			chatCodes = new String[activeCount+cursorExtra.getCount()];

			gyroIndex = keyCodes.length;
			// Only the first activeCount entries are passed, the standard-control slots.
			clearNonToggleValues(keyStates, activeCount);
			int j = 0;
			float scaleX, scaleY;
			// j advances only when a row completes without an exception, so a failed row's slot is
			// reused by the next row and trailing entries stay null or zero.
			if (cursor.moveToFirst()) {
				do {
					try {
						// Stored coordinates are relative to the screen the layout was designed
						// on; for example a design width of 800 on a 1600-pixel screen gives
						// scaleX 2, so _x1 of 100 becomes 200.
						scaleX = (float) screenWidth / cursor.getInt(cursor.getColumnIndex("_screenX"));
						scaleY = (float) screenHeight / cursor.getInt(cursor.getColumnIndex("_screenY"));
						int left = cursor.getInt(cursor.getColumnIndex("_x1"));
						int top = cursor.getInt(cursor.getColumnIndex("_y1"));
						int right = cursor.getInt(cursor.getColumnIndex("_x2"));
						int bottom = cursor.getInt(cursor.getColumnIndex("_y2"));
						buttonBounds[j][0] = (int) (left * scaleX);
						buttonBounds[j][1] = (int) (top * scaleY);
						buttonBounds[j][2] = (int) (right * scaleX);
						buttonBounds[j][3] = (int) (bottom * scaleY);
						String iconName = cursor.getString(cursor.getColumnIndex("_bkgrnormal"));
						if (iconName != null && iconName.length() != 0) {
							// getIdentifier returns 0 for an unknown name, and empty names leave
							// the default 0, so the background may be absent; hence the null check
							// before setAlpha.
							buttonBounds[j][4] = getResources().getIdentifier(iconName, "drawable", getPackageName());
						}
						iconName = cursor.getString(cursor.getColumnIndex("_bkgrpressed"));
						if (iconName != null && iconName.length() != 0) {
							buttonBounds[j][5] = getResources().getIdentifier(iconName, "drawable", getPackageName());
						}
						buttonBounds[j][6] = cursor.getInt(cursor.getColumnIndex("_type"));
						chatCodes[j] = cursor.getString(cursor.getColumnIndex("_cheatcode"));
						keyCodes[j] = cursor.getInt(cursor.getColumnIndex("_keycode"));
						// Controls that are not placed by their own case slide in from the screen edge.
						boolean addOnFly = true;
						// Size is the unscaled width and height times the scale factors, and
						// position is the scaled top-left corner; the relative cases below replace
						// this object with a recomputed square.
						AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams((int) ((right - left) * scaleX),
								(int) ((bottom - top) * scaleY),
								buttonBounds[j][0], buttonBounds[j][1]);

						buttons[j] = new Button(this);
						buttons[j].setText(cursor.getString(cursor.getColumnIndex("_label")));
						buttons[j].setTextSize(TypedValue.COMPLEX_UNIT_SP,
								cursor.getFloat(cursor.getColumnIndex("_size")));
						buttons[j].setTextColor(cursor.getInt(cursor.getColumnIndex("_color")));

						buttons[j].setBackgroundResource(buttonBounds[j][4]);
						buttons[j].setAllCaps(false);
						if (buttons[j].getBackground() != null) {
							buttons[j].getBackground().setAlpha(220);
						}
						switch (buttonBounds[j][6]) {

							// Invisible reference area: never added to a layout, only registered
							// by label with its text set to "x|y|width", e.g. "200|300|150".
							case 0:
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText("" + buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;
							// Like case 0, but the reference Button is also shown at its place
							// without sliding in.
							case 2:
								buttons[j].setLayoutParams(layoutParams);
								absoluteLayout.addView(buttons[j]);
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText("" + buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;

							// Made square using the height; registering it by label lets extra
							// rows 15 to 18 assign its direction slots.
							case 4://Joystick
								addOnFly = false;
								dpad = new JoystickView(this);
								layoutParams.width = layoutParams.height;
								dpad.setLayoutParams(layoutParams);
								dpadIndex = j;
								dpad.setHapticFeedback(hapticEnabled);
								buttonsByLabel.put(buttons[j].getText(), dpad);
								dpad.enableOutput(keyStates, 9800, updateRunnable, sendHandler);
								mainLayout.addView(dpad);
								break;
							// Sensitivity starts at 1.58, which the settings popup later shifts by
							// STEERING_SENSITIVITY.
							case 5://Analog stick
								addOnFly = false;
								steeringWheel = new SteeringWheelView(this);
								layoutParams.width = layoutParams.height;
								steeringWheel.setLayoutParams(layoutParams);
								steeringWheel.setMaxVal(6800);
								buttonsByLabel.put(buttons[j].getText(), steeringWheel);
								steeringWheel.enableOutput(keyStates, updateRunnable, sendHandler);
								steeringWheel.setSensitivity(1.58f);
								mainLayout.addView(steeringWheel);
								hasSteeringWheel = true;
								break;
							// Only records the touch pad's slot and mode; the Button itself still
							// slides in through the default path below.
							case 7: //Touch pad object
								touchPadIndex = j;
								hasTouchPad = true;
								if (chatCodes[j].equalsIgnoreCase("1")) {
									absoluteMode = true;
									normalRadio.setChecked(false);
									absoluteRadio.setChecked(true);
								} else {
									absoluteMode = false;
									normalRadio.setChecked(true);
									absoluteRadio.setChecked(false);
								}
								break;
							// The SurfaceView goes in at child index 0 so it sits behind the other
							// controls, with a fully transparent Button over it; rewriting the
							// type to 7 makes the rest of the code treat it as a type 7 touch pad.
							case 8: //Touch pad object
								hasTouchSurface = true;
								buttons[j].setAlpha(0f);
								surfaceView = new SurfaceView(this);
								touchPadIndex = j;
								hasTouchPad = true;
								absoluteLayout.addView(surfaceView, 0, layoutParams);
								buttonBounds[j][6] = 7;
								buttons[j].setText("Touch");
								break;
							// Same reference treatment as case 0, for the relative buttons below.
							case (-1):  //Reference area for the relative buttons below
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText(buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;
							// All six media buttons share mediaKeyClickListener, which tells them
							// apart by the view it receives.
							case (-2): //Media player
								addOnFly = false;
								LinearLayout ll = new LinearLayout(this);
								inflater.inflate(R.layout.media_player, ll);
								ll.setLayoutParams(layoutParams);
								nextButton = ll.findViewById(R.id.mp_next_btn);
								prevButton = ll.findViewById(R.id.mp_prev_btn);
								playButton = ll.findViewById(R.id.mp_play_btn);
								stopButton = ll.findViewById(R.id.mp_stop_btn);
								volumeUpButton = ll.findViewById(R.id.mp_vol_up);
								volumeDownButton = ll.findViewById(R.id.mp_vol_down_btn);
								nextButton.setOnClickListener(mediaKeyClickListener);
								prevButton.setOnClickListener(mediaKeyClickListener);
								playButton.setOnClickListener(mediaKeyClickListener);
								stopButton.setOnClickListener(mediaKeyClickListener);
								volumeDownButton.setOnClickListener(mediaKeyClickListener);
								volumeUpButton.setOnClickListener(mediaKeyClickListener);
								absoluteLayout.addView(ll);
								break;
							// Steering wheel driven by accelListener; it starts stopped with angle
							// 0.
							case (-3):
								addOnFly = false;
								tiltWheel = new SteeringWheelView(this);
								tiltWheel.setLayoutParams(layoutParams);
								tiltWheel.setSteeringImage(R.drawable.handle_stop);
								tiltWheel.setAngle(0.0);
								// The "motionsensor" key is written before the delayed dialog is
								// posted, so the tutorial is scheduled only on the first run, 1100
								// ms after layout.
								SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
								if (!prefs.contains("motionsensor")) {
									prefs.edit().putBoolean("motionsensor", true).commit();
									delayHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);
											builder.setView(R.layout.motion_sensor_tut);
											builder.setPositiveButton("OK", null);
											builder.show();
										}
									}, 1100);
								}
								// Steering wheel User interface
								tiltWheel.setOnTouchListener(null);
								// Tapping toggles the wheel: stopping zeroes both tilt slots,
								// unregisters accelListener and resets the picture, while starting
								// registers the listener again at game rate.
								tiltWheel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										if (tiltWheelRunning) {
											if (tiltLeftIndex >= 0) keyStates[tiltLeftIndex] = 0;
											if (tiltRightIndex >= 0) keyStates[tiltRightIndex] = 0;
											tiltWheelRunning = false;
											sensorManager.unregisterListener(accelListener);
											tiltWheel.setAngle(0.0);
											tiltWheel.setSteeringImage(R.drawable.handle_stop);
											tiltWheel.invalidate();

										} else {
											tiltWheelRunning = true;
											tiltWheel.setSteeringImage(R.drawable.handle_start);
											sensorManager.registerListener(accelListener,
													sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
													SensorManager.SENSOR_DELAY_GAME);
										}
									}
								});
								// Starts off the opposite edge from its target: a control in the
								// right half begins one width left of the screen and one in the
								// left half begins at the right edge, then animates to its x.
								if (layoutParams.x > screenWidth / 2)
									tiltWheel.setX(-layoutParams.width);
								else
									tiltWheel.setX(screenWidth);

								mainLayout.addView(tiltWheel);


								tiltWheel.animate().x(layoutParams.x).setDuration(SLIDE_IN_DURATION);
								break;
							// Gyro toggle starts enabled and swaps its icon on each tap.
							case (-5): //Gyroscope button for toggle
								addOnFly = false;
								Button gyroButton = new Button(this);
								gyroButton.setLayoutParams(layoutParams);
								gyroButton.setBackgroundResource(R.drawable.zgyro);
								hasGyro = true;
								gyroEnabled = true;
								gyroButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										gyroEnabled = !gyroEnabled;
										if (gyroEnabled)
											gyroButton.setBackgroundResource(R.drawable.zgyro);
										else gyroButton.setBackgroundResource(R.drawable.zgyrospea);
									}
								});
								mainLayout.addView(gyroButton);
								break;

							// m is a final copy of j, since j keeps changing while the listener
							// lives on; the send runs on sendHandler.
							case (-4):
								final int m = j;
								buttons[j].setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										sendHandler.post(new Runnable() {
											@Override
											public void run() {
												sendCommand(talkSocket, "commnd" + chatCodes[m], port);
											}
										});
									}
								});

								break;
							// Cases -8 to -11 place a square at the top, left, bottom or right
							// edge of the reference area with the same label, sized 0.47 of its
							// width. For "100|200|150": size is (int)70.5 = 70, so -8 is at
							// 140,200, -9 at 100,240, -10 at 140,280 and -11 at 180,240.
							case (-8):
								// Throws if no reference row with this label came earlier; the row
								// is then skipped by the catch below.
								String[] values = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize = Integer.parseInt(values[2]);
								int partialSize = (int) (fullSize * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values[0]) + (fullSize - partialSize) / 2;
								buttonBounds[j][1] = Integer.parseInt(values[1]);
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize, partialSize, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-9):
								String[] values2 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize2 = Integer.parseInt(values2[2]);
								int partialSize2 = (int) (fullSize2 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values2[0]);
								buttonBounds[j][1] = Integer.parseInt(values2[1]) + (fullSize2 - partialSize2) / 2;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize2;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize2;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize2, partialSize2, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-10):
								String[] values3 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize3 = Integer.parseInt(values3[2]);
								int partialSize3 = (int) (fullSize3 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values3[0]) + (fullSize3 - partialSize3) / 2;
								buttonBounds[j][1] = Integer.parseInt(values3[1]) + fullSize3 - partialSize3;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize3;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize3;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize3, partialSize3, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-11):
								String[] values4 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize4 = Integer.parseInt(values4[2]);
								int partialSize4 = (int) (fullSize4 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values4[0]) + fullSize4 - partialSize4;
								buttonBounds[j][1] = Integer.parseInt(values4[1]) + (fullSize4 - partialSize4) / 2;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize4;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize4;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize4, partialSize4, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							// Cases -12 to -15 use a 3 by 3 grid on the reference area with cells
							// of width/3. For "100|200|150" the cell is 50: -12 sits at 150,200,
							// -13 at 100,250, -14 at 150,300 and -15 at 200,250.
							case (-12):
								String[] values5 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize5 = Integer.parseInt(values5[2]);
								int partialSize5 = fullSize5 / 3;

								buttonBounds[j][0] = Integer.parseInt(values5[0]) + partialSize5;
								buttonBounds[j][1] = Integer.parseInt(values5[1]);
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize5;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize5;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize5, partialSize5, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-13):
								String[] values6 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize6 = Integer.parseInt(values6[2]);
								int partialSize6 = fullSize6 / 3;

								buttonBounds[j][0] = Integer.parseInt(values6[0]);
								buttonBounds[j][1] = Integer.parseInt(values6[1]) + partialSize6;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize6;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize6;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize6, partialSize6, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							case (-14):
								String[] values7 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize7 = Integer.parseInt(values7[2]);
								int partialSize7 = fullSize7 / 3;

								buttonBounds[j][0] = Integer.parseInt(values7[0]) + partialSize7;
								buttonBounds[j][1] = Integer.parseInt(values7[1]) + fullSize7 * 2 / 3;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize7;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize7;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize7, partialSize7, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							case (-15):
								String[] values8 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize8 = Integer.parseInt(values8[2]);
								int partialSize8 = fullSize8 / 3;

								buttonBounds[j][0] = Integer.parseInt(values8[0]) + fullSize8 * 2 / 3;
								buttonBounds[j][1] = Integer.parseInt(values8[1]) + partialSize8;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize8;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize8;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize8, partialSize8, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							// The gear shift view is registered by label and added to mainLayout,
							// sliding to its x over SLIDE_IN_DURATION.
							case (-16):
								addOnFly = false;
								GearShift gshift = new GearShift(this);
								gshift.setLayoutParams(layoutParams);
								buttonsByLabel.put(buttons[j].getText(), gshift);
								buttons[j].setLayoutParams(layoutParams);
								if (layoutParams.x > screenWidth / 2)
									gshift.setX(-layoutParams.width);
								else
									gshift.setX(screenWidth);
								mainLayout.addView(gshift);
								gshift.animate().x(layoutParams.x).setDuration(SLIDE_IN_DURATION);
								break;
							// Touches on this Button go to recordTouchTime; it still slides in
							// through the default path.
							case (-17):
								buttons[j].setOnTouchListener((v, event) -> recordTouchTime(v, event));
								break;
							// Text typed into this field is drawn transparent over the row's
							// normal background; bindTextInput wires its input.
							case (-18):
								addOnFly = false;
								EditText ed = new EditText(this);
								ed.setLayoutParams(layoutParams);
								ed.setBackgroundResource(buttonBounds[j][4]);
								ed.setTextColor(Color.TRANSPARENT);
								absoluteLayout.addView(ed,layoutParams);
								bindTextInput(ed);
								break;
							// Uses this row's _cheatcode as the background name; the Button is
							// still added.
							case (-19):
								applyBackground(chatCodes[j]);
								break;

						}
						// Applied again so the relative cases' recomputed squares take effect.
						buttons[j].setLayoutParams(layoutParams);
						if (addOnFly) {
							if (layoutParams.x > screenWidth / 2)
								buttons[j].setX(-layoutParams.width);
							else
								buttons[j].setX(screenWidth);
							absoluteLayout.addView(buttons[j]);
							buttons[j].animate().x(layoutParams.x).setDuration(SLIDE_IN_DURATION);
						}
						j++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// Extra rows build no views; row n takes slot activeCount + n in keyCodes, and the
			// control given that slot writes the same index in keyStates.
			int extraRow = 0;
			if (cursorExtra.moveToFirst()) {
				do {
					int extraIndex = activeCount + extraRow;
					keyCodes[activeCount + extraRow] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
					switch (cursorExtra.getInt(cursorExtra.getColumnIndex("_type"))) {
						// A type 13 or 14 row turns on hasTiltKeys, which later builds and
						// registers accelListener.
						case 13:
							tiltLeftIndex = extraIndex;
							hasTiltKeys = true;
							break;
						case 14:
							tiltRightIndex = extraIndex;
							hasTiltKeys = true;
							break;
						// Types 15 to 20 give direction slots to a view built earlier; the label
						// must resolve to a JoystickView or SteeringWheelView, and this loop has
						// no catch, so a mismatch ends the method.
						case 15://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setDownInd(extraIndex);
							break;
						case 16://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setUpInd(extraIndex);
							break;
						case 17://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setLeftInd(extraIndex);
							break;
						case 18://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setRightInd(extraIndex);
							break;
						case 19://Steering wheel
							(((SteeringWheelView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setLeftInd(extraIndex);
							break;
						case 20://Steering wheel
							(((SteeringWheelView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setRightInd(extraIndex);
							break;
						// The _label column is read as an int here and kept as text.
						case 21:
							hasVolumeKeys = true;
							volumeUpIndex = extraIndex;
							volumeKeyLabel = "" + cursorExtra.getInt(cursorExtra.getColumnIndex("_label"));
							keyCodes[volumeUpIndex] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
							break;
						case 22:
							hasVolumeKeys = true;
							volumeDownIndex = extraIndex;
							volumeKeyLabel = "" + cursorExtra.getInt(cursorExtra.getColumnIndex("_label"));
							keyCodes[volumeDownIndex] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
							break;
						case 9:
							leftClickIndex = extraIndex;
							break;
						case 10:
							rightClickIndex = extraIndex;
							break;
						case 11:
							primaryIndex = extraIndex;
							break;
						case 12:
							altIndex = extraIndex;
							break;
					}
					extraRow++;
				} while (cursorExtra.moveToNext());

			}
			cursor.close();
			cursorExtra.close();
			// Hidden when the profile has none of the five adjustable features, since the popup
			// would then be empty.
			ImageView settingsButton = findViewById(R.id.ad_addpoint_img);
			settingsButton.setImageResource(R.drawable.settings);

			if (!hasTouchSurface && !hasTiltKeys && !hasTouchPad && !hasSteeringWheel && !hasGyro)
				settingsButton.setVisibility(View.GONE);

			settingsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The same settingsLayout is reused as content every time; seek bars are
					// seeded from the static settings and rows for absent features are hidden.
					final PopupWindow popup = new PopupWindow(ControlActivity.this);
					popup
							.setContentView(settingsLayout);

					final SeekBar mouseSeekBar = settingsLayout.findViewById(R.id.cs_mouse_sens);
					mouseSeekBar.setProgress(MOUSE_SENSITIVITY);

					final SeekBar motionSeekBar = settingsLayout.findViewById(R.id.cs_motion_sens);
					motionSeekBar.setProgress(MOTION_SENSITIVITY);

					final SeekBar steeringSeekBar = settingsLayout.findViewById(R.id.cs_steering_sens);
					steeringSeekBar.setProgress(STEERING_SENSITIVITY);

					final SeekBar gyroSeekBar = settingsLayout.findViewById(R.id.cs_gyro_sens);
					gyroSeekBar.setProgress(GYRO_SENSITIVITY);
					AppUtils.logTagged("SeekValue", "" + gyroSeekBar.getProgress());

					if (!hasTouchPad)
						settingsLayout.findViewById(R.id.cs_mouse_lnlay).setVisibility(View.GONE);
					if (!hasTiltKeys)
						settingsLayout.findViewById(R.id.cs_motion_lnlay).setVisibility(View.GONE);
					if (!hasSteeringWheel)
						settingsLayout.findViewById(R.id.cs_steering_lnlay).setVisibility(View.GONE);
					if (!hasGyro)
						settingsLayout.findViewById(R.id.cs_gyro_lnlay).setVisibility(View.GONE);

					Button doneButton = settingsLayout.findViewById(R.id.cs_done_btn);
					doneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only features present are written back, except STEERING_SENSITIVITY; the stick
							// sensitivity is 1.58 - (progress - 5) / 10, so progress 8 gives 1.28
							// and 0 gives 2.08.
							if (hasTouchPad)
								MOUSE_SENSITIVITY = mouseSeekBar.getProgress();
							if (hasGyro)
								GYRO_SENSITIVITY = gyroSeekBar.getProgress();
							STEERING_SENSITIVITY = steeringSeekBar.getProgress();
							if (hasSteeringWheel)
								steeringWheel.setSensitivity(1.58f - ((STEERING_SENSITIVITY - 5) / 10f));
							if (hasTiltKeys)
								MOTION_SENSITIVITY = motionSeekBar.getProgress();
							popup.dismiss();
						}
					});
					popup.setFocusable(true);
					popup.setOutsideTouchable(false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					// A failure to show the popup is ignored.
					try {
						popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

					} catch (Exception e) {
					}
				}
			});


			// Closed only after both cursors are read and closed.
			controlDatabase.close();
		}

		if (hasGyro && hasGyroscope) {

			decimalFormat = new DecimalFormat("###.#######");
			gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			rotationVectorListener = new SensorEventListener() {

				// Buffers are kept in the listener and reused on every event so no arrays are made
				// per sample.
				private float[] rotationAsQuaternion = new float[16];
				private float[] rotationAsAngle = new float[3];
				private int gyroX = 0, gyroY = 0, gyroZ = 0;
				private boolean valuesReset = false;
				float[] deviceRotationMatrix = new float[16];

				@Override
				public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					// Rotation vector to 4x4 rotation matrix, remapped with axes X and Z, then to
					// azimuth, pitch and roll in radians, converted to degrees.
					SensorManager.getRotationMatrixFromVector(rotationAsQuaternion, event.values);
					SensorManager.remapCoordinateSystem(rotationAsQuaternion, SensorManager.AXIS_X, SensorManager.AXIS_Z, deviceRotationMatrix);
					SensorManager.getOrientation(deviceRotationMatrix, rotationAsAngle);
					for (int i = 0; i < 3; i++)
						rotationAsAngle[i] = (float) Math.toDegrees(rotationAsAngle[i]);
					// While disabled the four slots are cleared once, with valuesReset stopping
					// repeat writes; no update is posted in this branch.
					if (!gyroEnabled) {
						gyroY = 0;
						gyroX = 0;
						if (!valuesReset) {
							for (int i = 0; i < 4; i++) {
								keyStates[gyroIndex + i] = 0;
							}
						}
						valuesReset = true;
					} else {
						valuesReset = false;
						AppUtils.logTagged("Rotation Vector ", "" + rotationAsAngle[0] + "," + rotationAsAngle[1] + "," + rotationAsAngle[2] + ",");
						// Azimuth drives X and pitch drives Y, each split into one slot per sign:
						// slot +0 is negative X, +1 positive X, +2 negative Y, +3 positive Y. With
						// sensitivity 5, an azimuth of -12.5 degrees gives -62, so slot +0 gets 62
						// and slot +1 gets 0.
						gyroX = (int) (rotationAsAngle[0] * GYRO_SENSITIVITY);
						gyroY = (int) (rotationAsAngle[1] * GYRO_SENSITIVITY);
						if (gyroX < 0) {
							keyStates[gyroIndex] = -gyroX;
							keyStates[gyroIndex + 1] = 0;
						} else {
							keyStates[gyroIndex + 1] = gyroX;
							keyStates[gyroIndex] = 0;
						}
						if (gyroY < 0) {
							keyStates[gyroIndex + 2] = -gyroY;
							keyStates[gyroIndex + 3] = 0;
						} else {
							keyStates[gyroIndex + 3] = gyroY;
							keyStates[gyroIndex + 2] = 0;
						}
						if (System.currentTimeMillis() - lastSensorSendTime > 30) {
							sendHandler.post(updateRunnable);
							lastSensorSendTime = System.currentTimeMillis();
						}
					}

				}


			};

			// Registers on rotationVectorSensor, which holds the rotation-vector sensor.
			sensorManager.registerListener(rotationVectorListener,
					rotationVectorSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// accelListener is registered at once, but it writes nothing until the steering wheel is
		// started, since it checks tiltWheelRunning.
		if (hasTiltKeys) {

			accelListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int arg1) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (hasTiltKeys && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					{
						if (tiltWheelRunning) {
							// The Y acceleration is scaled by MOTION_SENSITIVITY / 4 * 1000, e.g. 2.0
							// with MOTION_SENSITIVITY 8 gives 4000; the sign flips when the display is
							// rotated 270 degrees, then the value is clamped to ±6800 and stored
							// by sign.
							int val = (int) (event.values[1] * MOTION_SENSITIVITY / 4f * 1000f);
							WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
							if (wm.getDefaultDisplay().getRotation() == Surface.ROTATION_270) val = -val;
							if (val < 0) {
								if (val < -6800) val = -6800;
								if (tiltLeftIndex >= 0) keyStates[tiltLeftIndex] = -val;
								if (tiltRightIndex >= 0) keyStates[tiltRightIndex] = 0;
							} else {
								if (val > 6800) val = 6800;
								if (tiltRightIndex >= 0) keyStates[tiltRightIndex] = val;
								if (tiltLeftIndex >= 0) keyStates[tiltLeftIndex] = 0;
							}
							// Because val is clamped to ±6800, asin gets at most ±0.68 and stays
							// defined.
							if (tiltWheel != null && (tiltWheelRunning) && (System.currentTimeMillis() - lastWheelDrawTime > 80)) {
								tiltWheel.setAngle(Math.asin(-val / 10000f));
								lastWheelDrawTime = System.currentTimeMillis();
								tiltWheel.invalidate();
							}
							if (System.currentTimeMillis() - lastSensorSendTime > 30) {
								sendHandler.post(updateRunnable);
								lastSensorSendTime = System.currentTimeMillis();
							}
						}
					}
				}
			};

			sensorManager.registerListener(accelListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

    /*
     * Turns touches on a full-screen SurfaceView, volume keys and on-screen zones into integer values
     * in the keyStates array, and posts updateRunnable on sendHandler after each change. Text input and
     * raw volume-key commands go out as UDP datagrams through sendCommand. Once the surface exists,
     * ScreenThread keeps opening a TCP socket to the host and hands it to receiveScreen. Lifecycle
     * callbacks register a connectivity receiver that reloads the banner ad. Back, stop and destroy
     * all call packUp, so teardown runs more than once per session.
     */

    private void restoreClickIndices() {
        leftClickIndex = savedLeftClickIndex;
        rightClickIndex = savedRightClickIndex;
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
                        if (System.currentTimeMillis() - lastActionTime < gearPressWindow) {
                            keyStates[i] = 9800;
                            if (previousStates[i] == 0) {
                                final int index = i;
                                sendHandler.postDelayed(new Runnable() {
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
                                }, gearPressWindow + 100);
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
        keyStates = new int[EXTRA_SLOTS + 4];
        buttonBounds = new int[4][BOUNDS_COLUMNS];
        hasTouchSurface = true;

        touchScreenMode = true;
        // MouseMonitor's Mode switch takes over the surface it already shows; only
        // TouchScreenMonitor makes one here.
        boolean newSurface = surfaceView == null;
        if (newSurface)
            surfaceView = new SurfaceView(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            int releaseX, releaseY;
            long lastReleaseTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // lastPointerY is overwritten with the raw y of every touch event.
                lastPointerY = (int) event.getY();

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
                    lastReleaseTime = actTime;
                    releaseX = (int) event.getX();
                    releaseY = (int) event.getY();
                    scrolling = false;
                    scrollStartY = 0;
                    keyStates[0] = 0;
                    // A quick release after a two-finger touch counts as a secondary click
                    if (actTime - twoFingerStartTime < tapTimeout) {
                        keyStates[0] = 0;
                        keyStates[1] = 9800;
                        sendHandler.post(updateRunnable);
                        try {
                            // Touch listeners run on the UI thread, so this sleep holds up event
                            // handling for 75 ms before the channels are cleared.
                            Thread.sleep(75);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Arrays.fill(keyStates, 0);
                        twoFingerStartTime = 0;
                        return true;
                    } else {
                        Arrays.fill(keyStates, 0);
                        twoFingerStartTime = 0;
                    }
                    try {
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendHandler.post(updateRunnable);
                    return true;
                }
                // Any non-release event counts as a held primary press on channel 0 until a second
                // finger or a release clears it.
                keyStates[0] = 9800;
                keyStates[1] = 0;

                // Move the pointer unless scrolling or the touch is a tap close to the last release
                if (!scrolling && (actTime - lastReleaseTime >= tapTimeout || !(Math.abs(releaseX - event.getX()) < 20) || !(Math.abs(releaseY - event.getY()) < 20))) {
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
                    if (twoFingerStartTime == 0) {
                        twoFingerStartTime = actTime;
                    }
                    if (scrollStartY == 0) {
                        scrollStartY = y;
                    }
                    if (actTime - twoFingerStartTime > tapTimeout) {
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
                sendHandler.post(updateRunnable);
                return true;
            }
        });
        if (!newSurface)
            return;
        // The surface is as high as the render area but 50 dp narrower. Index 0 places it beneath
        // views added later.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(screenWidth - (int) dpToPx(this, marginDp), screenHeight, 0, 0);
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
            if (touchScreenMode) {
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
        // Outside a custom layout, volume keys are sent as raw key commands over the multicast socket;
        // returning true stops the system from changing the volume.
        if (!customLayout) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                sendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "keydwn174", port);
                    }
                });
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                sendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "keydwn175", port);
                    }
                });
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if (!hasVolumeKeys) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // volumeKeyLabel "1" selects 9800 for the channel, any other label writes volumeKeyValue's
                // value 5200.
                if (volumeKeyLabel.equalsIgnoreCase("1")) {
                    keyStates[volumeDownIndex] = 9800;
                } else {
                    keyStates[volumeDownIndex] = volumeKeyValue;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[volumeUpIndex] = keyStates[volumeDownIndex] = 0;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (volumeKeyLabel.equalsIgnoreCase("1")) {
                    keyStates[volumeUpIndex] = 9800;
                } else {
                    keyStates[volumeUpIndex] = volumeKeyValue;
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        sendHandler.post(updateRunnable);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up command is delayed 60 ms, giving the key-down datagram posted earlier time to
        // go out first.
        if (!customLayout) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                sendHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "keyupd174", port);
                    }
                }, 60);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                sendHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(talkSocket, "keyupd175", port);
                    }
                }, 60);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        if (!hasVolumeKeys) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[volumeDownIndex] = 0;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                keyStates[volumeUpIndex] = 0;
            }
        } else
            return super.onKeyUp(keyCode, event);
        sendHandler.post(updateRunnable);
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
                            sendCommand(talkSocket, "txtinp" + text, port);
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
        for (int i = 0; i < EXTRA_SLOTS; i++) {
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
    /*
     * Runs two background threads for a remote controller screen. ScreenThread keeps opening a TCP
     * socket to hostAddress and hands it to receiveScreen. TalkThread authenticates, then polls the
     * peer over the multicast socket and reacts to its text replies. The threads share running,
     * peerReady and absoluteMode with the UI, and every widget change or exit is posted through
     * runOnUiThread.
     */



	private class ScreenThread extends Thread {

		public ScreenThread() {
			setName("Screen Thread");
		}

		@Override
		public void run() {
			// Set up an input stream for the Screen socket.
			try {
				isRunning = true;
				// Allocated once per thread run and reused across every reconnection (100 * 2048 =
				// 204800 bytes).
				imageBuffer = new byte[100 * 2048];
				lengthBuffer = new byte[2];
				headerBuffer = new byte[32];
				// Each attempt waits 1 s first, so a failed connect or a dropped stream is retried
				// about once a second until isRunning turns false.
				while (isRunning) { // Keep trying to reconnect.
					try {
						sleep(1000);
						tcpSocket = new Socket(hostAddress, screenReceivePort);

						receiveScreen(tcpSocket);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class TalkThread extends Thread {

		public TalkThread() {
			setName("Talk Thread");
		}

		@Override
		public void run() {
			Log.d("Talk Thread", "Started at " + System.currentTimeMillis());
			running = true;
			running = true;
			preferences = getSharedPreferences("data", MODE_PRIVATE);

			// The one packet wraps packetBuffer for every receive, so getLength() gives the size
			// of the latest datagram only.
			DatagramPacket packet = new DatagramPacket(packetBuffer,
					packetBuffer.length);
			int tries = 0;
			// configurePeer runs even if all five authenticate attempts return false.
			while (tries < 5) {
				if (authenticate())
					break;
				tries++;
			}
			configurePeer();

			if (!AppUtils.isReleaseBuild(ControlActivity.this)) {
				TOLERATED_FAILURES = 6 * 2;
			}

			int errorCount = 0;
			while (running) {
				// Sends one "rualive" before each receive while peerReady is set.
				if (peerReady) {
					command = "rualive";
					sendCommand(talkSocket, command, port);
				}
				try {
					talkSocket.receive(packet);
					peerMessage = new String(packetBuffer, 0, packet.getLength(),
							Charset.defaultCharset()).trim();

					AppUtils.logTagged("Received Talk", peerMessage);

					// chngmd and reset match case-insensitively, while mmchng1 and mmchng0 must
					// match exactly.
					if (peerMessage.equalsIgnoreCase("chngmd")) {
						configurePeer();
						peerReady = true;
					} else if (peerMessage.equalsIgnoreCase("reset")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JoysticListActivity.connectionState = 0;
								Toast.makeText(ControlActivity.this.getApplicationContext(),
										"Connection Interrupted",
										Toast.LENGTH_LONG).show();
								onBackPressed();
							}
						});
					} else if (peerMessage.equals("mmchng1")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								absoluteMode = true;
								absoluteRadio.setChecked(true);
								normalRadio.setChecked(false);
							}
						});
					} else if (peerMessage.equals("mmchng0")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								absoluteMode = false;
								absoluteRadio.setChecked(false);
								normalRadio.setChecked(true);
							}
						});
					}

					errorCount = 0;
					// Paces polling to roughly one exchange per second.
					Thread.sleep(1000);

				} catch (Exception e) {

					// Any successful receive sets errorCount back to 0, so only consecutive
					// failures count. With TOLERATED_FAILURES 6, counts 0 to 6 are tolerated. The eighth
					// failure sees 7 and shows the toast once and leaves. Later failures only
					// reset connectionState.
					if (errorCount > TOLERATED_FAILURES) {
						Log.e("errorcount", "" + errorCount);
						JoysticListActivity.connectionState = 0;
						if (errorCount == TOLERATED_FAILURES + 1) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ControlActivity.this.getApplicationContext(),
											"Connection Interrupted",
											Toast.LENGTH_LONG).show();
									Log.e("Error in talking", e.toString());
									onBackPressed();

								}
							});

						}
					}
					errorCount++;

				}
			}

		}
	}

}
