package com.synoro.satyam.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pcreceiver.PcReceiver;
import utilities.ControlDatabase;
import utilities.GearShift;
import utilities.JoystickView;
import utilities.SteeringWheelView;

/**
 * ControlActivity, each screen and mode a user opens and the rules they rest on, against the PC
 * receiver stand-in in this JVM: opened with the extras Connect hands on, driven through its views,
 * keys and sensors; asserts what the receiver decoded and what the screen view was given to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ControlActivityTest {
    private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private PcReceiver receiver;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private long downTime;
    private int failingLock;

    @Before
    public void setUp() throws Exception {
        receiver = new PcReceiver("1234", 1);
        receiver.start();
        JoysticListActivity.connectionKey = "1234";
        JoysticListActivity.connectionState = 1;
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        receiver.stop();
        assertPortsFreed();
    }

    /** ControlActivity's local ports (the next session binds them again). */
    private void assertPortsFreed() {
        for (long end = System.currentTimeMillis() + 3000; !free(8641) || !free(4813); idle(50))
            assertTrue("local port 8641 or 4813 still bound", System.currentTimeMillis() < end);
    }

    private static boolean free(int port) {
        try (DatagramSocket s = new DatagramSocket(port)) { return true; } catch (Exception e) { return false; }
    }

    /** Runs the main looper, and the handler clock of the app's threads, along with real time. */
    private void idle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private int mark() { return receiver.received().size(); }

    /** The first line the receiver logged from index from on that holds text, waiting up to 5 s. */
    private String await(int from, String text) {
        for (long end = System.currentTimeMillis() + 5000; ; idle(20)) {
            List<String> lines = receiver.received();
            for (String line : lines.subList(from, lines.size())) if (line.contains(text)) return line;
            if (System.currentTimeMillis() > end) throw new AssertionError("receiver got no " + text + " in " + lines.subList(from, lines.size()));
        }
    }

    /** Started as Connect.openControlScreen hands on for player 1. */
    private void start(String type, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("_jname", name).putExtra("TYPE", type).putExtra("remoteIP", "127.0.0.1")
                .putExtra("localTalkPort", 0).putExtra("localPort", 0).putExtra("remoteTalkPort", 8642)
                .putExtra("remotePort", 4814).putExtra("remoteScreenPort", 4321);
        controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Started, and the session configured: key-state frames arrive. */
    private void open(String type, String name) {
        start(type, name);
        await(0, "keys ");
    }

    /** A touch event through the activity's window, an x,y pair a finger. */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = pc[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(100);
    }

    /** Two fingers at x 100 and 200 land at y, stay past the 380 ms scroll wait, then move to toY. */
    private void scrollWithTwoFingers(float y, float toY) {
        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 100, y, 200, y);
        idle(400);
        touch(MotionEvent.ACTION_MOVE, 100, y, 200, y);
        touch(MotionEvent.ACTION_MOVE, 100, toY, 200, toY);
    }

    private static float[] center(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    private void tap(View v) {
        float[] c = center(v);
        touch(MotionEvent.ACTION_DOWN, c);
        touch(MotionEvent.ACTION_UP, c);
    }

    /** The shown views of a type, in drawing order. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private <T extends View> List<T> views(Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    private TextView labelled(String text) {
        for (TextView v : views(TextView.class)) if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("no view " + text);
    }

    /** The platform's surface behind a SurfaceView (Robolectric's has none); keeps the last frame drawn on it. */
    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        final Surface surface = new Surface(new SurfaceTexture(0));
        volatile Bitmap frame;
        volatile Matrix matrix;
        int locks, failingLock;
        @Override public Surface getSurface() { return surface; }
        @Override public Canvas lockCanvas() {
            if (++locks == failingLock) throw new IllegalStateException("surface lost");
            return new Canvas() {
                @Override public void drawBitmap(Bitmap b, Matrix m, Paint p) {
                    matrix = new Matrix(m);
                    frame = b.copy(Bitmap.Config.ARGB_8888, false);
                }
            };
        }
    }

    /** Creates the surface of the activity's screen view as the system does, and waits for the receiver's part frame on it. */
    private Screen showScreen() {
        Screen screen = new Screen();
        screen.failingLock = failingLock;
        for (SurfaceHolder.Callback c : shadowOf(views(SurfaceView.class).get(0)).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(screen);
        for (long end = System.currentTimeMillis() + 5000; ; idle(50)) {
            Bitmap frame = screen.frame;
            if (frame != null && (frame.getPixel(PcReceiver.PART_X + 4, PcReceiver.PART_Y + 4) & 0xFFFFFF) == PcReceiver.PART_RGB) return screen;
            assertTrue("the receiver's frames are not shown", System.currentTimeMillis() < end);
        }
    }

    /** A layout as DesignActivity saves it, one control of each kind; rows at -20 are a control's extra keys. */
    static final String[] FULL = {
        "A,20,20,80,80,round_green_bgd,65,1,", "T,100,20,160,80,start,84,3,", "Cmd,180,20,240,80,,0,-4,notepad",
        "Cheat,260,20,320,80,,0,6,IDDQD", "Media,340,20,560,80,media_player,0,-2,", "Txt,20,100,120,140,,0,-18,",
        "3001,20,160,140,280,,0,4,", "3001,-20,-20,-10,-10,,40,15,", "3001,-20,-20,-10,-10,,38,16,",
        "3001,-20,-20,-10,-10,,37,17,", "3001,-20,-20,-10,-10,,39,18,",
        "3002,160,160,280,280,steering_wheel,0,5,", "3002,-20,-20,-10,-10,,90,19,", "3002,-20,-20,-10,-10,,88,20,",
        "3003,300,160,380,240,handle_start,0,-3,", "3003,-20,-20,-10,-10,,81,13,", "3003,-20,-20,-10,-10,,69,14,",
        "Gyro,400,100,440,140,,0,-5,", "3004,460,100,500,280,gear_bg,0,-16,", "3004,520,100,560,280,acc1,87,-17,",
        "3005,300,260,440,350,touchpadgeneric,0,7,0", "3005,-20,-20,-10,-10,,1,9,", "3005,-20,-20,-10,-10,,2,10,",
        "3005,-20,-20,-10,-10,,9999,11,", "3005,-20,-20,-10,-10,,9998,12,",
        "1,-20,-20,-10,-10,,33,21,", "1,-20,-20,-10,-10,,34,22,",
    };

    /** Saves rows (label, x1, y1, x2, y2, background, key code, type, code) as a layout designed on 640x360, and opens it. */
    private void openLayout(String name, String... rows) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            String[] f = rows[i].split(",", -1);
            sql.append(String.format("INSERT INTO Control_Configuration (_cno,_label,_x1,_y1,_x2,_y2,_bkgrnormal,_bkgrpressed,_size,"
                    + "_keycode,_screenX,_screenY,_color,_jname,_type,_cheatcode) VALUES (%d,'%s',%s,%s,%s,%s,'%s','%7$s',14.0,%s,640,360,-1,'%s',%s,'%s')\n",
                    i, f[0], f[1], f[2], f[3], f[4], f[5], f[6], name, f[7], f[8]));
        }
        ControlDatabase db = new ControlDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        db.runSqlScript(new ByteArrayInputStream(sql.toString().getBytes()));
        open(null, name);
    }

    private SensorManager openFull() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        openLayout("Full", FULL);
        return sensors;
    }

    private static void sense(SensorManager sensors, int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    // A default layout (res/raw/all_joystics): fingers on Y and on the d-pad's up key
    @Test
    public void savedLayoutSendsTheKeysUnderTheFingers() {
        open(null, "Game Pad");
        await(0, "auth connected");
        await(0, "kycnfg codes=[27, 13, 89, 88, 66, 65, 0, 38, 37, 40, 39]");
        float[] y = center(labelled("Y"));
        View up = null;
        for (Button b : views(Button.class)) if (b.getText().length() == 0 && (up == null || b.getTop() < up.getTop())) up = b;
        float[] u = center(up);
        int from = mark();
        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, y[0], y[1], u[0], u[1]);
        await(from, "keys down=[89, 0, 38]");
        touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, y[0], y[1], u[0], u[1]);
        touch(MotionEvent.ACTION_UP, y);
        await(from, "keys down=[] ");
    }

    // Each control kind of a saved layout is built; toggle, button, command, cheat code, media, text field send
    @Test
    public void savedLayoutBuildsEachControlAndSendsCommands() {
        openFull();
        await(0, "kycnfg codes=[0, 0, 0, 0, 84, 65, 0, 0, 0, 0, 0, 87, 0, 40, 38, 37, 39, 90, 88, 81, 69, 1, 2, 9999, 9998, 33, 34]");
        assertEquals(1, views(JoystickView.class).size());
        assertEquals(2, views(SteeringWheelView.class).size());
        assertEquals(1, views(GearShift.class).size());
        int from = mark();
        tap(labelled("T"));
        await(from, "keys down=[84]");
        tap(labelled("A"));
        await(from, "keys down=[84, 65]");
        tap(labelled("T"));
        from = mark();
        tap(labelled("Cmd"));
        await(from, "commnd notepad");
        tap(labelled("Cheat"));
        await(from, "chcode IDDQD");
        tap(labelled("Next"));
        await(from, "keydwn 176");
        await(from, "keyupd 176");
        EditText field = views(EditText.class).get(0);
        tap(field);
        field.onCreateInputConnection(new EditorInfo()).commitText("go", 1);
        await(from, "txtinp go");
    }

    // Joystick, steering wheel, tilt wheel, gyro, gear and accelerator, touchpad, volume keys fill the frames
    @Test
    public void savedLayoutAnalogControlsFillTheFrames() {
        SensorManager sensors = openFull();
        int from = mark();
        JoystickView stick = views(JoystickView.class).get(0);
        float[] c = center(stick);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1] - stick.getHeight() / 3f);
        await(from, "38]");
        touch(MotionEvent.ACTION_UP, c[0], c[1] - stick.getHeight() / 3f);
        int pressed = mark();   // a gesture a parent takes over (cancelled) lets go too
        touch(MotionEvent.ACTION_DOWN, c[0], c[1] - stick.getHeight() / 3f);
        await(pressed, "keys down=[0, 38]");
        pressed = mark();
        stick.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        await(pressed, "keys down=[0] ");
        touch(MotionEvent.ACTION_UP, c[0], c[1] - stick.getHeight() / 3f);
        SteeringWheelView wheel = views(SteeringWheelView.class).get(0);
        c = center(wheel);
        touch(MotionEvent.ACTION_DOWN, c[0] + wheel.getWidth() / 3f, c[1]);
        touch(MotionEvent.ACTION_MOVE, c[0], c[1] - wheel.getHeight() / 3f);
        await(from, "values={90=");
        touch(MotionEvent.ACTION_UP, c[0], c[1] - wheel.getHeight() / 3f);
        tap(views(SteeringWheelView.class).get(1));
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 0, 2f, 9f);
        await(from, "values={69=4000}");
        sense(sensors, Sensor.TYPE_ROTATION_VECTOR, 0.2f, 0.1f, 0.3f);
        await(from, "extra={27=222, 30=320}");
        GearShift gear = views(GearShift.class).get(0);
        c = center(gear);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1] - gear.getHeight() / 4f);
        touch(MotionEvent.ACTION_UP, c[0], c[1] - gear.getHeight() / 4f);
        c = center(labelled("3004"));
        touch(MotionEvent.ACTION_DOWN, c);
        await(from, "keys down=[87]");
        touch(MotionEvent.ACTION_UP, c);
        c = center(labelled("3005"));
        touch(MotionEvent.ACTION_DOWN, c);
        touch(MotionEvent.ACTION_MOVE, c[0] + 30, c[1]);
        await(from, "extra={28=30}");
        touch(MotionEvent.ACTION_UP, c[0] + 30, c[1]);
        from = mark();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        await(from, "keys down=[33]");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        await(from, "keys down=[] ");
    }

    // A layout's screen control shows the PC screen in its place; a drag there moves the mouse
    @Test
    public void savedLayoutScreenShowsThePcScreen() {
        openLayout("Screen", "3006,100,50,500,300,screen,0,8,0", "3006,-20,-20,-10,-10,,1,9,", "3006,-20,-20,-10,-10,,2,10,",
                "3006,-20,-20,-10,-10,,9999,11,", "3006,-20,-20,-10,-10,,9998,12,");
        SurfaceView view = views(SurfaceView.class).get(0);
        await(0, "btncnt keys=5 firstIndex=-1 pendingX=-1 touch=2 fullscreen=0 width=" + view.getWidth() + " height=" + view.getHeight());
        showScreen();
        float[] c = center(view);
        int from = mark();
        touch(MotionEvent.ACTION_DOWN, c);
        touch(MotionEvent.ACTION_MOVE, c[0] + 30, c[1]);
        await(from, "extra={6=30}");
        touch(MotionEvent.ACTION_UP, c[0] + 30, c[1]);
    }

    // Rule: a touchpad without scroll keys takes a long two-finger touch and goes on sending frames
    @Test
    public void touchpadWithoutScrollKeysKeepsSendingAfterTwoFingers() {
        openLayout("NoScroll", "A,20,20,80,80,round_green_bgd,65,1,", "3005,300,160,440,300,touchpadgeneric,0,7,0",
                "3005,-20,-20,-10,-10,,1,9,", "3005,-20,-20,-10,-10,,2,10,");
        float[] pad = center(labelled("3005"));
        touch(MotionEvent.ACTION_DOWN, pad);
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, pad[0], pad[1], pad[0] + 20, pad[1]);
        idle(400);
        touch(MotionEvent.ACTION_MOVE, pad[0], pad[1] + 10, pad[0] + 20, pad[1] + 10);
        touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, pad[0], pad[1] + 10, pad[0] + 20, pad[1] + 10);
        touch(MotionEvent.ACTION_UP, pad[0], pad[1] + 10);
        int from = mark();
        touch(MotionEvent.ACTION_DOWN, center(labelled("A")));
        await(from, "keys down=[65]");
    }

    // Rule: a tilt wheel with one of its two tilt keys steers that way, and taps start and stop it
    @Test
    public void tiltWheelWithOneTiltKeyStartsSteersAndStops() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        openLayout("Tilt", "3003,300,160,380,240,handle_start,0,-3,", "3003,-20,-20,-10,-10,,81,13,");
        int from = mark();
        tap(views(SteeringWheelView.class).get(0));
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 0, -2f, 9f);
        await(from, "values={81=4000}");
        from = mark();
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 0, 2f, 9f);
        tap(views(SteeringWheelView.class).get(0));
        await(from, "values={} ");
    }

    // Special keys strip (tap and hold keys), touchpad, click buttons
    @Test
    public void mouseModeSendsKeysMovesAndClicks() throws Exception {
        open("MouseMode", null);
        await(0, "kycnfg codes=[0, 1, 2, 9998, 9999]");
        int from = mark();
        tap(labelled("Tab"));
        await(from, "keydwn 9");
        await(from, "keyupd 9");
        float[] ctrl = center(labelled("Ctrl"));
        touch(MotionEvent.ACTION_DOWN, ctrl);
        await(from, "keydwn 162");
        assertNull(receiver.awaitLine(from, "keyupd 162", 0));
        touch(MotionEvent.ACTION_UP, ctrl);
        await(from, "keyupd 162");
        float y = center(labelled("Left click"))[1] - 80;
        touch(MotionEvent.ACTION_DOWN, 200, y);
        touch(MotionEvent.ACTION_MOVE, 230, y + 20);
        await(from, "extra={6=30, 8=20}");
        touch(MotionEvent.ACTION_UP, 230, y + 20);
        float[] click = center(labelled("Right click"));
        touch(MotionEvent.ACTION_DOWN, click);
        await(from, "keydwn 2");
        touch(MotionEvent.ACTION_UP, click);
        await(from, "keyupd 2");
    }

    // The PC screen in the touchpad band; Mode switches that band to touch-screen input
    @Test
    public void mouseMonitorShowsTheScreenAndModeSwitchesToTouchScreen() {
        open("MouseMonitor", null);
        Screen screen = showScreen();
        SurfaceView band = views(SurfaceView.class).get(0);
        long escs = views(TextView.class).stream().filter(v -> v.getText().toString().equals("Esc")).count();
        int from = mark();
        tap(labelled("Mode"));
        await(from, "chngmd");
        assertTrue(await(from, "btncnt keys=4").contains(" width=" + band.getWidth() + " height=" + band.getHeight() + " "));
        await(from, "kycnfg codes=[1, 2, 9998, 9999]");
        assertEquals(List.of(band), views(SurfaceView.class));
        assertEquals(escs, views(TextView.class).stream().filter(v -> v.getText().toString().equals("Esc")).count());
        labelled("Mode");
        from = mark();
        float[] scale = new float[9];   // the PC point 40,30 (in the red part) where the band shows it
        screen.matrix.getValues(scale);
        int[] at = new int[2];
        band.getLocationInWindow(at);
        float x = at[0] + 40.5f * scale[Matrix.MSCALE_X], y = at[1] + 30.5f * scale[Matrix.MSCALE_Y];
        touch(MotionEvent.ACTION_DOWN, x, y);
        await(from, "keys down=[1] values={} extra={8=40, 9=30}");
        touch(MotionEvent.ACTION_UP, x, y);
    }

    // The full PC screen is shown, scaled to the view, also when a canvas lock fails once; a drag moves the mouse
    @Test
    public void monitorShowsTheScreenAndTouchMovesTheMouse() {
        open("Monitor", null);
        SurfaceView view = views(SurfaceView.class).get(0);
        failingLock = 3;   // the first frame's lock, after the two wait messages
        Screen screen = showScreen();
        assertEquals(1, receiver.received().stream().filter(line -> line.startsWith("screen connected")).count());
        Bitmap frame = screen.frame;
        assertEquals(PcReceiver.FULL_RGB, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFFFFF);
        float[] scale = new float[9];
        screen.matrix.getValues(scale);
        assertEquals(view.getWidth(), frame.getWidth() * scale[Matrix.MSCALE_X], 1);
        assertEquals(view.getHeight(), frame.getHeight() * scale[Matrix.MSCALE_Y], 1);
        int from = mark();
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 170, 230);
        await(from, "extra={5=30, 8=30}");
        touch(MotionEvent.ACTION_UP, 170, 230);
    }

    // A touch is an absolute pointer on the PC screen; two fingers scroll
    @Test
    public void touchScreenMonitorPointsAndScrolls() {
        open("TouchScreenMonitor", null);
        showScreen();
        int from = mark();
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        await(from, "keys down=[1] values={} extra={8=100, 9=150}");
        touch(MotionEvent.ACTION_UP, 100, 150);
        await(from, "keys down=[] ");
        from = mark();
        scrollWithTwoFingers(150, 170);
        await(from, "keys down=[9999]");
        touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, 100, 170, 200, 170);
        touch(MotionEvent.ACTION_UP, 100, 170);
        from = mark();   // a new gesture lower down that only drags up scrolls only up
        scrollWithTwoFingers(250, 230);
        await(from, "keys down=[9998]");
        for (String line : receiver.received().subList(from, mark())) assertFalse(line, line.contains("9999"));
    }

    // The keyboard button's hidden field, the options menu "input", volume keys
    @Test
    public void textInputAndVolumeKeysAreSent() {
        open("MouseMode", null);
        tap(views(ImageButton.class).get(1));
        idle(300);
        EditText field = views(EditText.class).get(0);
        assertTrue(field.hasFocus());
        InputConnection ime = field.onCreateInputConnection(new EditorInfo());
        int from = mark();
        ime.commitText("hi", 1);
        await(from, "txtinp hi");
        ime.deleteSurroundingText(1, 0);
        await(from, "bckspc");
        ime.commitText("\n", 1);
        await(from, "Kenter");
        shadowOf(activity).clickMenuItem(R.id.input);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("abc");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(from, "txtinp abc");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(from, "keydwn 174");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(from, "keyupd 174");
    }

    // The sensitivity popup changes how far a touchpad drag moves the mouse (set back to 5 after); its mouse mode
    // radios tell the receiver, and show the mode the receiver sends
    @Test
    public void sensitivityPopupScalesTheTouchpad() {
        openFull();
        float[] pad = center(labelled("3005"));
        for (int sensitivity : new int[]{10, 5}) {
            activity.findViewById(R.id.ad_addpoint_img).performClick();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((SeekBar) popup.findViewById(R.id.cs_mouse_sens)).setProgress(sensitivity);
            popup.findViewById(R.id.cs_done_btn).performClick();
            int from = mark();
            touch(MotionEvent.ACTION_DOWN, pad);
            touch(MotionEvent.ACTION_MOVE, pad[0] + 30, pad[1]);
            await(from, sensitivity == 10 ? "extra={28=108}" : "extra={28=30}");
            touch(MotionEvent.ACTION_UP, pad[0] + 30, pad[1]);
        }
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int from = mark();
        popup.findViewById(R.id.cs_absolute_radio).performClick();
        await(from, "mmchng 1");
        idle(300);
        assertTrue(receiver.send("mmchng0"));
        for (long end = System.currentTimeMillis() + 4000; !((RadioButton) popup.findViewById(R.id.cs_normal_radio)).isChecked(); idle(50))
            assertTrue("the receiver's mmchng0 does not check Normal", System.currentTimeMillis() < end);
    }

    // The exit button leaves at once (no interstitial loads), stopit goes out, the sockets close
    @Test
    public void exitSendsStopitAndClosesTheSockets() {
        open(null, "Game Pad");
        tap(activity.findViewById(R.id.ad_exit_img));
        assertTrue(activity.isFinishing());
        await(0, "stopit");
        assertPortsFreed();
    }

    // Rule: leaving before the receiver answered the session's hello frees the ports too
    @Test
    public void exitBeforeTheReceiverAnswersFreesThePorts() {
        receiver.stop();
        start(null, "Game Pad");
        idle(500);
        tap(activity.findViewById(R.id.ad_exit_img));
        assertTrue(activity.isFinishing());
        assertPortsFreed();
    }

    // Rule: a receiver restarted under the session answers rualive with reset: the app leaves
    @Test
    public void resetFromARestartedReceiverEndsTheSession() throws Exception {
        open("MouseMode", null);
        receiver.stop();
        receiver = new PcReceiver("1234", 1);
        receiver.start();
        await(0, "rualive (no session: reset)");
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(0, JoysticListActivity.connectionState);
    }

    // Rule: a key the receiver no longer has gets badrequest: the app leaves
    @Test
    public void wrongKeyEndsTheSession() {
        JoysticListActivity.connectionKey = "9999";
        start(null, "Game Pad");
        await(0, "auth badrequest");
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(0, JoysticListActivity.connectionState);
    }

    // Rule: key-state frames are 4 digits a channel
    @Test
    public void encodeChannelsWritesFourDigitsAChannel() {
        assertEquals("000098000030", ControlActivity.encodeChannels(new int[]{0, 9800, 30}));
    }
}
