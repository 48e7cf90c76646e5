package com.synoro.satyam.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.f_2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ControlActivity extends BaseActivity
        implements
        SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView exitButton2;
    private MulticastSocket broadcastSocket, multicastSocket;
    private Socket tcpSocket;
    private LayoutInflater inflater;
    private String hostAddress;
    private int sendPort, receivePort, screenReceivePort;
    private Handler touchHandler, uiHandler, delayHandler;
    private Thread heartbeatThread, discoveryThread;
    private Thread screenThread;
    private String receivedMessage, pendingCommand = "";
    private byte[] headerBuffer, commandBuffer, headerBuffer2;
    private int[] keyCodes;
    private boolean mouseEnabled, hideNavigation;
    private Runnable updateRunnable,  sendCommandRunnable = new Runnable() {

        @Override
        public void run() {
            sendCommand(ControlActivity.this.multicastSocket, ControlActivity.this.pendingCommand, ControlActivity.this.receivePort);
        }
    };
    private RadioButton disabledModeButton;
    private Bitmap frameBitmap, cursorBitmap;
    private SensorManager sensorManager;
    private int selectedMode = -1;
    private int screenWidth, screenHeight, imageQuality, cursorOffsetX, cursorOffsetY;
    private float scaleX, scaleY, resolutionScale = 1.0f;
    private Thread workerThread;
    private int[] buttonBounds[], keyStates;
    private AbsoluteLayout absoluteLayout;
    private boolean hapticEnabled = true;
    private AbsoluteLayout mainLayout;
    private AdView adView;
    private boolean adShown = false, connected = false;
    private View v;
    private f_2 interstitialAdRequest;
    private MotionEvent lastMotionEvent;
    private MessageDigest digest = null;
    private int downX, downY, activeCount;
    private RadioButton absoluteRadio;
    private int localPort, localTalkPort;
    private String deviceName;
    private boolean isRunning = false;
    private byte[] packetBuffer;
    private LinearLayout buttonRowLayout;
    private long lastActionTime, lastEventTime;
    private boolean hasGyroscope = false;
    private RelativeLayout contentLayout;
    private boolean configured = true, running = true, connected2 = false;
    private CheckBox clickEnableCheck;

    public class ActivityRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionAndLoadAd();
        }
    }

    public static float dpToPx(Context context, float dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        float px = dps * scale;
        return px;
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
            heartbeatThread.start();
        }
        if (surfaceView != null) {
            SharedPreferences prefs = getSharedPreferences("screen", Context.MODE_PRIVATE);
            imageQuality = prefs.getInt("quality", 90);
            resolutionScale = 2 - (prefs.getInt("resolution", 10) / 10.0f);

            absoluteLayout.removeView(surfaceView);
            absoluteLayout.addView(surfaceView, 0);
            surfaceView.getHolder().addCallback(this);
        }
        if (workerThread == null) {
            workerThread = new TalkThread();
            workerThread.setPriority(Thread.MAX_PRIORITY);
            workerThread.start();
        }
    }

    private void inflateLayout() {
        setContentView(R.layout.activity_design);
        v = findViewById(R.id.ad_background_view);

        // Init a general purpose Absolute Layout
        absoluteLayout = (AbsoluteLayout) findViewById(R.id.ad_alayout_abs);

        // Init an Absolute Layout on Top Layer for Select, Move, etc. Mode
        mainLayout = (AbsoluteLayout) findViewById(R.id.ad_alayout_top_layer_abs);

        // Init a Content View which holds the Buffer Layout which may be seen while Add or remove
        contentLayout = (RelativeLayout) findViewById(R.id.ad_content_rel);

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

        buttonRowLayout = new LinearLayout(this);
        ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_settings, buttonRowLayout);

        absoluteRadio = (RadioButton) buttonRowLayout.findViewById(R.id.cs_absolute_radio);
        disabledModeButton = (RadioButton) buttonRowLayout.findViewById(R.id.cs_normal_radio);

        clickEnableCheck = (CheckBox) buttonRowLayout.findViewById(R.id.cs_clickEnable_chk);
        clickEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(clickEnableCheck.isChecked()){
                    savePreviousIndices();
                } else {
                    shiftIndices();
                }
            }
        });

        final RadioGroup radioGroup = (RadioGroup) buttonRowLayout.findViewById(R.id.cs_radiogroup);
        absoluteRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "mmchng1", receivePort);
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

        disabledModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(multicastSocket, "mmchng0", receivePort);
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

        connected = true;
        hideNavigation = true;

        exitButton2 = (ImageView) findViewById(R.id.ad_exit_img);
        exitButton2.setOnClickListener(view -> exitActivity(view));

        if (hideNavigation && mouseEnabled) {
            screenWidth -= dpToPx(ControlActivity.this, 22);
            exitButton2.setVisibility(View.VISIBLE);
        } else {
            exitButton2.setVisibility(View.GONE);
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
        deviceName = "";
        receivedMessage = "";

        hostAddress = getIntent().getStringExtra("remoteIP");

        sendPort = getIntent().getIntExtra("remotePort", 0);
        localPort = getIntent().getIntExtra("localPort", 0);
        localPort = 4813;
        receivePort = getIntent().getIntExtra("remoteTalkPort", 0);

        localTalkPort = 8641;

        screenReceivePort = getIntent().getIntExtra("remoteScreenPort", 0);

        try {
            broadcastSocket = new MulticastSocket(localPort);
            multicastSocket = new MulticastSocket(localTalkPort);
            multicastSocket.setSoTimeout(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initHandlers() {

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
            }
        };

        delayHandler = new Handler();

        heartbeatThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                touchHandler = new Handler();
                Looper.loop();
            }
        });

        discoveryThread = new Thread(new Runnable() {


            @Override
            public void run() {
                Looper.prepare();
                uiHandler = new Handler();
                Looper.loop();
            }
        });

        discoveryThread.setName("Worker Thread");

        heartbeatThread.setName("TouchEvent Handler");
        heartbeatThread.setPriority(Thread.MAX_PRIORITY);

        discoveryThread.start();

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
                if (adShown)
                    return;
                isRunning = false;
                clearNonToggleValues(keyStates, activeCount);
                try {
                    if (discoveryThread != null && discoveryThread.isAlive()) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                AppUtils.log("Stopit");
                                for (int i = 0; i < 3; i++)
                                    sendCommand(ControlActivity.this.multicastSocket, "stopit", ControlActivity.this.receivePort);
                                try {
                                    multicastSocket.close();
                                } catch (Exception e) {
                                }

                                try {
                                    broadcastSocket.close();
                                } catch (Exception e) {
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            uiHandler.getLooper().quit();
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
                adShown = true;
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
                dataInputStream.readFully(headerBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            strLen = Integer.parseInt(new String(headerBuffer));
            if (strLen > headerBuffer2.length)
                headerBuffer2 = new byte[strLen];
            dataInputStream.readFully(headerBuffer2, 0, strLen);
            // We have got the header with Required information
            command = (new String(headerBuffer2, 0, strLen)).split("\\|");
            x = Integer.parseInt(command[0]);
            y = Integer.parseInt(command[1]);
            width = Integer.parseInt(command[2]);
            height = Integer.parseInt(command[3]);

            strLen = Integer.parseInt(command[4]);
            type = Integer.parseInt(command[5]);

            if (strLen > commandBuffer.length)
                commandBuffer = new byte[strLen];
            if (strLen > 0) {
                // Get the byte array from socket
                dataInputStream.readFully(commandBuffer, 0, strLen);
                // Decode the byte Array

                bitmap = BitmapFactory.decodeByteArray(commandBuffer, 0, strLen);
            }
            if (type == 0) {
                // Cursor frame: a jump of more than 100 pixels is not applied right away
                int movementDelta = ((int) Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)));
                if (skipCount == 0) {
                    if (movementDelta > 100) {
                        skipCount = 1;
                    } else {
                        cursorOffsetX = x;
                        cursorOffsetY = y;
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
                }
                if (frameBitmap != null && matrix != null) {
                    c.drawBitmap(frameBitmap, matrix, paint);
                }
                if (cursorBitmap != null && !connected2) {
                    Rect src = new Rect(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight());
                    Rect des = new Rect((int) (cursorOffsetX * scaleX), (int) (cursorOffsetY * scaleY), (int) ((cursorOffsetX + cursorBitmap.getWidth()) * scaleX), (int) ((cursorOffsetY + cursorBitmap.getHeight()) * scaleY));
                    c.drawBitmap(cursorBitmap, src, des, paint);

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AppUtils.logTagged("Surfacebitmap Alloc", bitmap.getAllocationByteCount() + "");
                }
                surfaceHolder.unlockCanvasAndPost(c);
                bitmap.recycle();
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
            try {
                socket = new MulticastSocket(localTalkPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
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
        float measureText = p.measureText(message);
        p.setTextSize(25);
        c.drawText(message, x - measureText / 2, y, p);
        mSurfaceHolder.unlockCanvasAndPost(c);
    }

    private void setupAdView() {
        adView = (AdView) findViewById(R.id.ad_adView);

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
            adView.setAdSize(com.google.android.gms.ads.g_2.a);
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

            boolean notify = false;


            final EditText text = editText;

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text.setSelection(text.getText().length());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputText;
                if (notify) {
                    notify = false;
                    return;
                }

                inputText = s.toString();
                int length = inputText.length();
                if (length == 0) {
                    pendingCommand = "bckspc";
                    notify = true;
                    text.setText("#");
                    text.setSelection(1);
                } else if (length == 1) {
                    return;
                } else {
                    inputText = inputText.substring(1);
                    pendingCommand = ("txtinp" + inputText);
                    pendingCommand = pendingCommand.replaceAll("[+^%~(){}]", "{$0}");
                    notify = true;
                    text.setText("#");
                    text.setSelection(1);
                    if (inputText.equalsIgnoreCase("\n")) {
                        pendingCommand = "Kenter";
                    }
                }
                uiHandler.post(sendCommandRunnable);
            }
        });
    }
}
