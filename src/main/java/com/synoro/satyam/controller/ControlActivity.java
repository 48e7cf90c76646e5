/*
 * Holds the state and listeners of a screen that turns touch, tilt and media-button input into
 * commands sent to a host over sockets. The gyroscope listener folds each reading into four slots
 * of the shared keyStates array and posts sendKeysRunnable to sendHandler. The media listener and
 * sendPendingCommand each call sendCommand with commandSocket and commandPort through that same
 * handler. Because every send is queued on sendHandler, keyStates, sendHandler, commandSocket and
 * commandPort must all be set before sensor readings arrive or buttons are clicked. A nested
 * broadcast receiver re-runs the connection and ad check on any intent it receives.
 */
package com.synoro.satyam.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.a0.a_2;
import java.net.MulticastSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.HashMap;
import utilities.ControlDatabase;
import utilities.JoystickView;
import utilities.SteeringWheelView;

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
    private static int maxLevel = 7;
    private static int minLevel = 6;
    private static int extraSlots = 6;
    /**
     * Multiplier from a raw sensor reading to key-state units; a larger value makes the same
     * rotation build up larger keyStates values in fewer readings.
     */
    private static int gyroSensitivity = 5;
    private static int iconSize = 5;
    private static int maxChannels = 8;
    private static int gridSpacing = 5;
    private static int savedMode;
    private ImageButton exitButton;
    private int screenWidth;
    private View decorView;
    private ImageButton fullscreenButton;
    private SteeringWheelView steeringWheel;
    private TextView menuButton;
    private SensorEventListener accelListener;
    private TextView hideButton;
    private Sensor gyroscopeSensor;
    private TextView nextButton;
    private Sensor accelerometerSensor;
    private ImageButton mediaButton;
    private DecimalFormat decimalFormat;
    private SteeringWheelView analogStick;
    private Button playButton;
    private Button stopButton;
    private AbsoluteLayout mainLayout;
    private Button prevButton;
    private float scaleX;
    private ControlDatabase connectionInfo;
    private boolean gyroEnabled;
    private Button volumeUpButton;
    private float scaleY;
    private int screenHeight;
    private SensorEventListener orientationListener;
    private Button volumeDownButton;
    private byte[] commandBuffer;
    private int localPort;
    private View controlPanelView;
    private Button menuActionButton;
    private byte[] packetBuffer;
    private int sendPort;
    private byte[] headerBuffer;
    /**
     * First of four consecutive keyStates indexes owned by the gyroscope listener: offset and
     * offset+1 for the X pair, offset+2 and offset+3 for the Y pair.
     */
    private int gyroKeyOffset;
    private boolean hideNavigation;
    private LayoutInflater inflater;
    private Runnable sendKeysRunnable;
    private ImageView exitButtonImage;
    private Bitmap frameBitmap;
    private boolean fullscreenMode;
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
     * Must hold at least gyroKeyOffset+4 entries before the gyroscope listener is registered,
     * because even a disabled reading writes the four gyro slots once.
     */
    private int[] keyStates;
    private int[][] buttonRegions;
    private byte[] receiveBuffer;
    private int downX;
    private MulticastSocket broadcastSocket;
    private int downY;
    private MulticastSocket commandSocket;
    private int discoveryPort;
    private int broadcastPort;
    private int[] buttonBounds;
    private int cursorOffsetX;
    private int localTalkPort;
    private SurfaceView surfaceView;
    private int cursorOffsetY;
    private int commandPort;
    private SurfaceHolder surfaceHolder;
    private String hostAddress;
    private Socket tcpSocket;
    private String deviceName;
    private Thread discoveryThread;
    private long lastReceiveTime;
    private String auxLabel;
    private Thread workerThread;
    private long doubleTapTime;
    private String[] chatCodes;
    private JoystickView joystick;
    private long frameStartTime;
    private LinearLayout buttonRowLayout;
    private Handler uiHandler;
    private long lastFrameTime;
    /**
     * Sends are posted here rather than made inside the listeners. They run in this handler's
     * queue in the order they were posted.
     */
    private Handler sendHandler;
    private long lastActionTime;
    private long connectTime;
    private int bufferOffset;
    private AdView adView;
    private int receiveCount;
    private AdRequest adRequest;
    private MotionEvent lastMotionEvent;
    private a_2 interstitialAd;
    private int[] touchIds;
    private Thread screenThread;
    private TextView statusText;
    private Thread gyroThread;
    private int activeMode;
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
    private boolean connected = false;
    private int mouseSpeed = 1;
    private int scrollSpeed = 2;
    private int serverPort = 5200;
    private boolean autoReconnect = true;
    private boolean debugMode = false;
    private String command = "";
    private float touchScale = 1.0F;
    private MessageDigest md = null;
    private boolean hapticFeedback = false;
    private boolean mouseEnabled = false;
    private boolean sendCursorMode = false;
    private boolean sendKeysMode = false;
    /**
     * Starting at zero means the first enabled reading always passes the 30 ms check and posts a
     * send.
     */
    private long lastGyroSendTime = 0L;
    // Turns gyroscope rotation into four directional key states starting at gyroKeyOffset
    private SensorEventListener gyroListener = new SensorEventListener() {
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
                        ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + i] = 0;
                    }
                }
                cleared = true;
                return;
            }
            // Re-arms the one-time clearing for the next time gyroEnabled turns false.
            cleared = false;
            DebugLog.log("GyroReadings ", event.values[0] + "," + event.values[1] + "," + event.values[2] + ",");
            // The sum is cast back to int, which truncates toward zero. With sensitivity 5 and
            // values[0] = 0.3, 0 + -1.5 becomes -1. With values[0] = 0.1, 0 + -0.5 becomes 0, so
            // from zero tilt only readings of at least 0.2 in magnitude register. A nonzero tilt
            // is still nudged toward zero, as in 3 + -0.5 becoming 2. The X reading is negated and
            // the Y reading is not.
            tiltX = (int) (tiltX + -ControlActivity.gyroSensitivity * event.values[0]);
            tiltY = (int) (tiltY + ControlActivity.gyroSensitivity * event.values[1]);
            // Each axis drives a pair of slots: the magnitude goes into one slot chosen by sign,
            // and the other slot is zeroed. For example, tiltX = -4 gives slot offset = 4 and
            // offset+1 = 0. A zero tilt takes the else branch and leaves both slots at 0.
            if (tiltX < 0) {
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset] = -tiltX;
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 1] = 0;
            } else {
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 1] = tiltX;
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset] = 0;
            }
            // Same split for Y: tiltY = 7 gives offset+3 = 7 and offset+2 = 0, while tiltY = -2
            // gives offset+2 = 2 and offset+3 = 0.
            if (tiltY < 0) {
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 2] = -tiltY;
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 3] = 0;
            } else {
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 3] = tiltY;
                ControlActivity.this.keyStates[ControlActivity.this.gyroKeyOffset + 2] = 0;
            }
            // Throttle sending to at most one update every 30 ms
            if (System.currentTimeMillis() - ControlActivity.this.lastGyroSendTime > 30L) {
                // Readings inside the 30 ms window still update keyStates but post nothing. The
                // timestamp is taken after posting, so the next window is measured from when this
                // post was queued.
                ControlActivity.this.sendHandler.post(ControlActivity.this.sendKeysRunnable);
                ControlActivity.this.lastGyroSendTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    // Media buttons send a key-down, then a key-up 60 ms later, using Windows virtual-key codes
    View.OnClickListener mediaClickListener = new View.OnClickListener() {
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
                                ControlActivity activity = ControlActivity.this;
                                // The command string is a six-letter action name followed by the
                                // key code. The key-down and key-up of one button always carry the
                                // same code.
                                activity.sendCommand(activity.commandSocket, "keydwn176", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd176", ControlActivity.this.commandPort);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_play_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keydwn179", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd179", ControlActivity.this.commandPort);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_prev_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keydwn177", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd177", ControlActivity.this.commandPort);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_stop_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keydwn178", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd178", ControlActivity.this.commandPort);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_vol_down_btn:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keydwn174", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd174", ControlActivity.this.commandPort);
                            }
                        }, 60L);
                        break;
                    }
                case com.synoro.satyam.controller.R.id.mp_vol_up:
                    {
                        ControlActivity.this.sendHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keydwn175", ControlActivity.this.commandPort);
                            }
                        });
                        ControlActivity.this.sendHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ControlActivity activity = ControlActivity.this;
                                activity.sendCommand(activity.commandSocket, "keyupd175", ControlActivity.this.commandPort);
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
    private boolean running = true;
    private boolean configured = true;
    private boolean fullscreen = false;
    private boolean gestureActive = false;
    private boolean doubleTapPending = false;
    private boolean connected2 = false;
    private boolean autoConnect = true;
    private boolean hasAuxKeys = false;
    private HashMap buttonsByLabel = new HashMap<>();
    private int defaultPort = 1900;
    private AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
    /**
     * Built along with the activity; it acts only on broadcasts that are actually delivered to
     * this instance.
     */
    private BroadcastReceiver refreshReceiver = new ActivityRefreshReceiver();
    private String pendingCommand = "";
    /**
     * Reads pendingCommand when the handler runs it, not when it is posted. If pendingCommand is
     * replaced before then, the newer string is sent, and the empty default is passed to
     * sendCommand unchanged.
     */
    private Runnable sendPendingCommand = new Runnable() {
        @Override
        public void run() {
            ControlActivity activity = ControlActivity.this;
            activity.sendCommand(activity.commandSocket, ControlActivity.this.pendingCommand, ControlActivity.this.commandPort);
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
    private long lastTapTime = 0L;
    private int lastX = -1;
    private int lastY = -1;
    private int startX = -1;
    private int startY = -1;
    private int activePointer = -1;
    private int scrollStartY = 0;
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
}
