/*
 * Drives DesignActivity as a finger would under Robolectric, on a 640x360 dp mdpi screen, where
 * one dp is one pixel, so asserted bounds are plain dp values. The helpers build single- and
 * multi-pointer MotionEvents on the shadow clock and drain the paused main looper after each step.
 * They reach dialogs and the popup menu through their own windows, and return Configure's result
 * to the designer as startActivityForResult would. The field design is replaced by each open() and
 * read by every helper, and downTime ties the events of one gesture together. Results are checked
 * on the canvas children, in snackbar text and in rows read back from ControlDatabase.
 */
package com.synoro.satyam.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import utilities.ControlButton;
import utilities.ControlDatabase;

/** The designer and Configure, driven as a user does: 640x360 px canvas. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class DesignActivityTest {
    /**
     * The activity being driven. Each open() replaces it, and canvas lookups, snackbars and
     * started-activity checks all go through it.
     */
    private DesignActivity design;
    /**
     * Down time of the current gesture. It is set on ACTION_DOWN and passed to every later event,
     * so MOVE, POINTER and UP events belong to the same gesture.
     */
    private long downTime;

    /**
     * Both fields are static, so they outlive one activity within the same process. Clearing them
     * before each test keeps a Configure-open flag or a database object from carrying over.
     */
    @Before
    public void reset() {
        DesignActivity.isConfigureOpen = false;
        ControlDatabase.database = null;
    }

    /**
     * The intent carries "edit" and, when given, "name", which lets Edit load a stored design by
     * that name. setup() takes the activity to resumed and visible, and idle() then runs anything
     * the activity posted before the caller reads sizes or children.
     */
    private DesignActivity open(boolean edit, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DesignActivity.class).putExtra("edit", edit);
        if (name != null) intent.putExtra("name", name);
        design = Robolectric.buildActivity(DesignActivity.class, intent).setup().get();
        idle();
        return design;
    }

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the shadow clock forward by ms and runs the tasks that fall due in that time, such as
     * the snackbar's timeout in snack().
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds one MotionEvent with one pointer per (x,y) pair, with pointer ids 0, 1 and so on;
     * four coordinates give two pointers. The action may carry a pointer index shifted left by 8,
     * as ACTION_POINTER_DOWN | (1 << 8) does for the second finger.
     */
    private void touch(View view, int action, float... xy) {
        // Only DOWN starts a new gesture; every other action reuses the down time stored here.
        if (action == MotionEvent.ACTION_DOWN) downTime = ShadowSystemClock.currentTimeMillis();
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The event goes straight to the view's dispatchTouchEvent. The trailing arguments are
        // meta state 0, button state 0, x and y precision 1, device 0, edge flags 0, source 0 and
        // flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, ShadowSystemClock.currentTimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** A finger drag from (x,y) to (x2,y2) that takes 300 ms. */
    private void drag(View view, int x, int y, int x2, int y2) {
        // Down at the start point, one move to the end point, then the clock advances 300 ms
        // before the finger lifts. The whole gesture therefore lasts 300 ms on the shadow clock.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        wait(300);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Drags the toolbar item onto the canvas at (x,y); returns the new control of that type. */
    private ControlButton drop(int toolId, int type, int x, int y) {
        // The gesture is sent to the toolbar icon, starting 10 px up and left of (x,y), so that a
        // real MOVE comes before UP.
        drag(design.findViewById(toolId), x - 10, y - 10, x, y);
        List<ControlButton> of = controls(type);
        // Returns the last canvas child of that type, or null when there is none. If the drop was
        // refused but an older control of the type exists, that older control comes back instead.
        return of.isEmpty() ? null : of.get(of.size() - 1);
    }

    private void tap(View view) {
        // The centre of the view in its parent's coordinates, the same frame the drag helpers use.
        // DOWN and UP are sent with no clock change between them.
        int x = view.getLeft() + view.getWidth() / 2, y = view.getTop() + view.getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Casts every canvas child to ControlButton, so it needs each child of canvasLayout to be one.
     * The list keeps the canvas child order.
     */
    private List<ControlButton> controls(int type) {
        List<ControlButton> list = new ArrayList<>();
        for (int i = 0; i < design.canvasLayout.getChildCount(); i++)
            if (((ControlButton) design.canvasLayout.getChildAt(i)).type == type)
                list.add((ControlButton) design.canvasLayout.getChildAt(i));
        return list;
    }

    /**
     * Key code of the first control of the type; get(0) throws IndexOutOfBoundsException when
     * there is none.
     */
    private int key(int type) {
        return controls(type).get(0).keyCode;
    }

    /**
     * Left, top, width and height in the parent's pixels, which at mdpi equal dp.
     */
    private static int[] bounds(View v) {
        return new int[]{v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()};
    }

    /**
     * Depth-first walk that adds the root and then each descendant that is an instance of cls,
     * parents before their children.
     */
    private static <T extends View> List<T> views(View root, Class<T> cls, List<T> into) {
        if (cls.isInstance(root)) into.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), cls, into);
        return into;
    }

    /** The text of the snackbar on show (then lets it time out), or null. */
    private String snack() {
        String text = null;
        // The 100 ms wait lets the shown snackbar be added to the view tree before it is searched.
        wait(100);
        for (TextView t : views(design.findViewById(android.R.id.content), TextView.class, new ArrayList<>()))
            if (t.getId() == com.google.android.material.R.id.snackbar_text) text = t.getText().toString();
        // Waiting 5000 ms lets the snackbar time out, so the next call does not read the same
        // message again.
        wait(5000);
        return text;
    }

    /**
     * The latest dialog Robolectric saw shown. Every dialog used here must be an androidx
     * AlertDialog for the cast to hold.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(String text) {
        // Fills the first EditText found in the latest dialog's view tree.
        views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(text);
    }

    private static void ok() {
        // Clicks the positive button, and idle() then runs whatever the click posted.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps "+" and picks the item from the popup menu (menu activity_design). */
    private void popup(int itemId) {
        // Clicking "+" opens the popup menu in its own window, outside the activity's content
        // view.
        design.findViewById(R.id.ad_addpoint_img).performClick();
        idle();
        // The window manager's list of root views is read by reflection; the last entry is taken
        // as the newest window, the popup just opened.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // The first ListView in that window holds the menu items.
        ListView list = views(roots.get(roots.size() - 1), ListView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(null, i, i);
        idle();
    }

    /** Taps the control, edits the Configure screen it opens, taps Done and hands back the result. */
    private Intent configure(ControlButton control, Consumer<Configure> edit) {
        tap(control);
        // The tap must have started an activity for result. The recorded intent is what Configure
        // receives.
        Intent started = shadowOf(design).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so Configure is built here from that intent
        // and taken through setup.
        ActivityController<Configure> c = Robolectric.buildActivity(Configure.class, started).setup();
        edit.accept(c.get());
        c.get().findViewById(R.id.ac_btn_done).performClick();
        // Done should have called setResult. The code and intent are read before Configure is torn
        // down.
        Intent result = shadowOf(c.get()).getResultIntent();
        int code = shadowOf(c.get()).getResultCode();
        // Configure goes through pause, stop and destroy before its result reaches the designer,
        // as when it finishes and the designer comes back.
        c.pause().stop().destroy();
        // receiveResult matches the intent to its request code and calls the designer's
        // onActivityResult with that code, the result code and the data.
        shadowOf(design).receiveResult(started, code, result);
        idle();
        return result;
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static Cursor query(String name) {
        // Opens a new ControlDatabase on the application context and returns that configuration's
        // cursor, which the caller must close.
        ControlDatabase db = new ControlDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        return db.queryConfiguration(name);
    }

    private static int rows(String name) {
        // Try-with-resources closes the cursor after its row count is read.
        try (Cursor c = query(name)) {
            return c.getCount();
        }
    }

    /** Every toolbar item adds its control; move, pinch-resize, bin; single ones refused. */
    @Test
    public void toolbarDragAddsMovesResizesAndDeletes() throws InterruptedException {
        // The gyroscope feature is declared on the shadow package manager before the first design
        // opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        open(false, null);   // an earlier design used the gyroscope: a new one may have its own
        assertNotNull(drop(R.id.ad_gyroscope_img, -5, 200, 200));
        // The first design is left unsaved. The loop's gyroscope drop in the second design must
        // still succeed.
        design.finish();
        open(false, null);
        // Pairs of toolbar view id and the control type it adds. The button group and arrow tools
        // both add type -1, and the touchpad adds 7.
        int[][] tools = {{R.id.ad_button_img, 1}, {R.id.ad_toggle_img, 3}, {R.id.ad_cheatcode_img, 6},
                {R.id.ad_command_img, -4}, {R.id.ad_input_img, -18}, {R.id.ad_mp_img, -2},
                {R.id.ad_gyroscope_img, -5}, {R.id.ad_joystictool_img, 4}, {R.id.ad_btngrp_img, -1},
                {R.id.ad_arrow_img, -1}, {R.id.ad_overlappedBtns_img, 0}, {R.id.ad_overlapDirections_img, 2},
                {R.id.ad_handle_img, -3}, {R.id.ad_steering_img, 5}, {R.id.ad_touchPad_img, 7}};
        for (int[] tool : tools) {
            // Counting per type before and after each drop shows that every tool adds exactly one
            // control of its own type, even where two tools share a type.
            int before = controls(tool[1]).size();
            drop(tool[0], tool[1], 300, 200);
            assertEquals("tool type " + tool[1], before + 1, controls(tool[1]).size());
        }
        assertTrue(dialog().isShowing());   // the dropped touchpad asks its mouse mode
        ok();
        // Confirming the touchpad's dialog leaves one control of type 9 on the canvas. It is
        // removed again with the touchpad below.
        assertEquals(1, controls(9).size());
        // a second gyroscope, G-sensor and touchpad/screen are refused
        drop(R.id.ad_gyroscope_img, -5, 300, 200);
        assertEquals("Gyroscope is already in use.", snack());
        drop(R.id.ad_handle_img, -3, 300, 200);
        assertEquals("G-Sensor already in use !", snack());
        drop(R.id.ad_screen_img, 8, 300, 200);
        assertEquals("Touchpad/Screen already in present!", snack());
        // The three refusals change no counts: one gyroscope, one G-sensor, and no screen while
        // the touchpad is there.
        assertEquals(1, controls(-5).size());
        assertEquals(1, controls(-3).size());
        assertEquals(0, controls(8).size());

        ControlButton button = drop(R.id.ad_button_img, 1, 100, 100);
        // Dropped at (100,100), the 75 px square is centred on that point: left and top are 100 -
        // 37 = 63, since 75 / 2 is 37 in integer division.
        assertArrayEquals(new int[]{100 - 37, 100 - 37, 75, 75}, bounds(button));
        drag(button, 100, 100, 150, 120);   // move with one finger
        // The drag moves the finger by (+50,+20), so 63,63 becomes 113,83 and the size is
        // unchanged.
        assertArrayEquals(new int[]{113, 83, 75, 75}, bounds(button));
        touch(button, MotionEvent.ACTION_DOWN, 150, 120);   // pinch with two
        // The second finger, pointer index 1, goes down at (170,130), 20 px right of and 10 px
        // below the first.
        touch(button, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 150, 120, 170, 130);
        // The second finger moves to (230,170), so the spread between the fingers grows from 20x10
        // to 80x50, an increase of 60 and 40.
        touch(button, MotionEvent.ACTION_MOVE, 150, 120, 230, 170);
        wait(300);
        Thread.sleep(300);   // held as long in real time too, so the release is no tap
        touch(button, MotionEvent.ACTION_POINTER_UP | (1 << 8), 150, 120, 230, 170);
        touch(button, MotionEvent.ACTION_UP, 150, 120);
        // Left and top stay at 113,83 while the size grows by 30 and 20, half of the spread's
        // growth on each axis.
        assertArrayEquals(new int[]{113, 83, 75 + 30, 75 + 20}, bounds(button));

        // drop on the bin: the control goes; a touchpad takes its helpers along and frees its place
        ControlButton pad = controls(7).get(0);
        for (ControlButton c : new ControlButton[]{button, pad}) {
            // Each drag starts 5 px inside the control's top-left corner.
            touch(c, MotionEvent.ACTION_DOWN, c.getLeft() + 5, c.getTop() + 5);
            View bin = design.deletePointButton;
            // The bin's centre comes from getX and getY, which include any translation of the bin.
            int bx = (int) (bin.getX() + bin.getWidth() / 2), by = (int) (bin.getY() + bin.getHeight() / 2);
            touch(c, MotionEvent.ACTION_MOVE, bx, by);
            wait(300);
            touch(c, MotionEvent.ACTION_UP, bx, by);
            // A control dropped on the bin is detached from the canvas.
            assertNull(c.getParent());
        }
        // Deleting the touchpad also removed the controls of types 9 and 12. It lifts the one
        // touchpad/screen limit, so the screen tool is accepted now.
        assertEquals(0, controls(9).size());
        assertEquals(0, controls(12).size());
        assertNotNull(drop(R.id.ad_screen_img, 8, 300, 200));
    }

    /** The popup menu adds the same controls through their key dialogs; volume keys dialog. */
    @Test
    public void popupMenuAddsControlsThroughTheirDialogs() {
        open(false, null);
        popup(R.id.AddBtnGrp);   // the key dialog: left becomes "A"
        ((Spinner) dialog().findViewById(R.id.dj_left_spn)).setSelection(6);
        ok();
        // The group adds four key controls: -13 for left, which now holds the changed key, and
        // -15, -12 and -14 for right, up and down.
        ControlButton group = controls(-1).get(0);
        assertEquals(65, key(-13));
        assertEquals(39, key(-15));
        assertEquals(38, key(-12));
        assertEquals(40, key(-14));
        // The key controls carry the group's text; the left one is compared here.
        assertEquals(group.getText().toString(), controls(-13).get(0).getText().toString());

        popup(R.id.AddCommandBtn);   // an empty command or cheat code adds nothing
        ok();
        assertEquals("DOS Command not entered!", snack());
        popup(R.id.AddCheatBtn);
        ok();
        assertEquals("Cheatcode not entered!", snack());
        // Neither refused dialog left a command control (-4) or a cheat code control (6).
        assertEquals(0, controls(-4).size() + controls(6).size());
        popup(R.id.AddCommandBtn);
        type("notepad");
        ok();
        assertEquals("notepad", controls(-4).get(0).cheatCode);
        // A new command control has the black_crystal background.
        assertEquals("black_crystal", controls(-4).get(0).normalBackground);   // saved as it is shown

        int[][] items = {{R.id.AddBtn, 1}, {R.id.AddTglBtn, 3}, {R.id.AddSteeringBtn, 5}, {R.id.Add4overlapBtn, 0},
                {R.id.Add4comboBtn, -1}, {R.id.AddJoysticBtn, 4}, {R.id.AddGear, -16}, {R.id.AddMediaBtn, -2},
                {R.id.sensor, -3}};
        for (int[] item : items) {
            int before = controls(item[1]).size();
            // Some items add their control at once and others open a dialog first. A new latest
            // dialog shows that one opened, and OK confirms it.
            AlertDialog last = dialog();
            popup(item[0]);
            if (dialog() != last) ok();
            assertEquals("item type " + item[1], before + 1, controls(item[1]).size());
        }
        popup(R.id.mouse);   // the touchpad asks its mouse mode
        ((RadioButton) dialog().findViewById(R.id.mms_radio_absolute)).performClick();
        ok();
        // The absolute mouse mode is stored as "1" in the touchpad's cheatCode.
        assertEquals("1", controls(7).get(0).cheatCode);
        popup(R.id.sensor);   // the single ones refuse a second
        assertEquals("G-Sensor already in use !", snack());
        popup(R.id.AddScreen);
        assertEquals("Touchpad/Screen is already present!", snack());
        popup(R.id.mouse);
        assertEquals("Touchpad/Screen is already present!", snack());
        // Only the touchpad added above exists; the screen and the second touchpad were both
        // refused.
        assertEquals(1, controls(7).size() + controls(8).size());

        View volume = design.findViewById(R.id.ad_hardware_vol_keys_img);
        // The volume keys icon gets raw DOWN and UP events through dispatchTouchEvent, the path a
        // finger takes, not performClick.
        touch(volume, MotionEvent.ACTION_DOWN, 10, 10);
        touch(volume, MotionEvent.ACTION_UP, 10, 10);
        ((Spinner) dialog().findViewById(R.id.dhk_key_up)).setSelection(Configure.indexOfKeyCode(38));
        ((Spinner) dialog().findViewById(R.id.dhk_key_down)).setSelection(Configure.indexOfKeyCode(40));
        ((RadioButton) dialog().findViewById(R.id.dhk_radio_single)).performClick();
        ok();
        // The up and down keys become controls of types 21 and 22. With single chosen, the type-22
        // control's text is "1".
        assertEquals(38, key(21));
        assertEquals(40, key(22));
        assertEquals("1", controls(22).get(0).getText().toString());
        touch(volume, MotionEvent.ACTION_DOWN, 10, 10);   // reopened, it shows the stored keys
        touch(volume, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Configure.indexOfKeyCode(40), ((Spinner) dialog().findViewById(R.id.dhk_key_down)).getSelectedItemPosition());
        assertTrue(((RadioButton) dialog().findViewById(R.id.dhk_radio_single)).isChecked());
    }

    /** A tap opens Configure with the control's values; its result is applied on the canvas. */
    @Test
    public void configureEditsATappedControl() {
        open(false, null);
        ControlButton button = drop(R.id.ad_button_img, 1, 200, 200);
        configure(button, c -> {
            // The X field shows 163: the button dropped at 200 has left 200 - 37.
            assertEquals(View.VISIBLE, c.codeSpinner.getVisibility());
            assertEquals("163", ((EditText) c.findViewById(R.id.X)).getText().toString());
            c.codeSpinner.setSelection(Configure.indexOfKeyCode(13));
            c.imageSpinner.setSelection(4);   // round_red_bgd
            c.colorSpinner.setSelection(2);   // red
            text(c, R.id.L, "Fire");
            text(c, R.id.X, "20");
            text(c, R.id.Y, "30");
            text(c, R.id.W, "120");
            text(c, R.id.H, "60");
            text(c, R.id.btntxtSize, "18");
        });
        // Choosing round_red_bgd also sets the pressed image round_red_pressed. At mdpi the X, Y,
        // W and H fields become the bounds directly.
        assertEquals(13, button.keyCode);
        assertEquals("round_red_bgd", button.normalBackground);
        assertEquals("round_red_pressed", button.pressedBackground);
        assertEquals(Color.RED, button.getCurrentTextColor());
        assertEquals("Fire", button.getText().toString());
        assertArrayEquals(new int[]{20, 30, 120, 60}, bounds(button));
        assertEquals(18f, button.textSize, 0);

        ControlButton cheat = drop(R.id.ad_cheatcode_img, 6, 300, 200);   // the code of a cheat code button
        configure(cheat, c -> {
            EditText code = c.findViewById(R.id.ac_cheatcode_edt);
            // The cheat code field is visible for a type-6 control.
            assertTrue(code.isShown());
            code.setText("iddqd");
        });
        assertEquals("iddqd", cheat.cheatCode);

        ControlButton pad = drop(R.id.ad_joystictool_img, 4, 400, 200);   // the direction keys of a group
        Intent result = configure(pad, c -> {
            // A joystick hides the single key spinner, and its left spinner starts at position 2.
            assertFalse(c.codeSpinner.isShown());
            assertEquals(2, c.leftSpinner.getSelectedItemPosition());
            c.leftSpinner.setSelection(Configure.indexOfKeyCode(65));
            c.downSpinner.setSelection(Configure.indexOfKeyCode(83));
        });
        // The combo string is the pad's label followed by the left, right, up and down key codes;
        // only left and down were changed.
        assertEquals(pad.getText() + ",65,39,38,83", result.getStringExtra("combo_info_id_LRUD"));
        // The four direction keys are held by controls of types 17, 18, 16 and 15, for left,
        // right, up and down in that order.
        assertEquals(65, key(17));
        assertEquals(39, key(18));
        assertEquals(38, key(16));
        assertEquals(83, key(15));
        // After Configure, the joystick's text colour is transparent.
        assertEquals(Color.TRANSPARENT, pad.getCurrentTextColor());
        // Reopening Configure shows the stored left key, so the change reached the control.
        configure(pad, c -> assertEquals(Configure.indexOfKeyCode(65), c.leftSpinner.getSelectedItemPosition()));
    }

    /** Save As refuses an empty or existing name, Save overwrites, Edit reloads scaled. */
    @Test
    public void saveSaveAsAndEditScaled() {
        open(false, null);
        ControlButton button = drop(R.id.ad_button_img, 1, 200, 200);
        design.findViewById(R.id.ad_save_img).performClick();   // no name yet: Save As asks one
        ok();
        // OK with the name still empty is refused.
        assertEquals("Please enter a name for the Controller", snack());
        design.findViewById(R.id.ad_saveas_img).performClick();
        type("Game Pad");
        ok();
        assertEquals("Controller Game Pad Controller Already Exists", snack());
        // "Game Pad" already has 11 rows, and the refused Save As leaves them as they were.
        assertEquals(11, rows("Game Pad"));
        design.findViewById(R.id.ad_saveas_img).performClick();
        type("Mine");
        ok();
        assertEquals("Controller Mine saved successfully!", snack());
        assertEquals(2, rows("Mine"));   // the button and the hidden -19 settings
        drag(button, 200, 200, 100, 140);   // left 163-100 = 63, top 103
        design.findViewById(R.id.ad_save_img).performClick();
        // With a name set, Save writes over "Mine" without asking and keeps 2 rows rather than
        // adding more.
        assertEquals("Design Mine saved successfully!", snack());
        assertEquals(2, rows("Mine"));

        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-mdpi");   // Edit on a 1.5 times larger screen
        open(true, "Mine");
        // The canvas is as wide as the new 960 dp screen.
        assertEquals(960, design.canvasLayout.getWidth());
        // The moved button at 63,103 with side 75 is scaled by 1.5 to 94.5, 154.5 and 112.5; these
        // show as 94, 154 and 112.
        assertArrayEquals(new int[]{94, 154, 112, 112}, bounds(controls(1).get(0)));
        // The hidden -19 settings row is loaded back onto the canvas as a control.
        assertEquals(1, controls(-19).size());
    }

    /** Back leaves an unchanged design at once; with changes it asks to save first. */
    @Test
    public void backWithUnsavedChangesAsksToSave() {
        open(false, null);
        design.findViewById(R.id.ad_exit_img).performClick();
        assertTrue(design.isFinishing());
        open(false, null);
        drop(R.id.ad_button_img, 1, 200, 200);
        design.findViewById(R.id.ad_exit_img).performClick();
        // After a drop, exit leaves the activity open and shows the save question.
        assertFalse(design.isFinishing());
        assertEquals("Do you want to save!", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();   // Yes: Save As asks a name, then the screen closes
        type("Quit");
        ok();
        // Two rows are saved: the button and the settings row.
        assertEquals(2, rows("Quit"));
        assertTrue(design.isFinishing());
    }

    /** Customize picks an image, uCrop crops it 16:9, it becomes the background and is saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customizeCropsTheBackgroundAndSavesIt() throws Exception {
        // AsyncTasks run on the calling thread, so uCrop's work is done when the call returns. The
        // native graphics mode gives bitmaps real pixels to encode, decode and crop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(false, null);
        design.findViewById(R.id.ad_customize_img).performClick();
        Intent pick = shadowOf(design).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(design.getCacheDir(), "photo.png");
        // Writes a 320x240 blue PNG to the cache directory for the picker result to point at.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file URI as the picker's result; the designer then starts uCrop, whose
        // intent is read next.
        shadowOf(design).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        Intent crop = shadowOf(design).getNextStartedActivityForResult().intent;
        ActivityController<UCropActivity> ucrop = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        idle();
        // The crop menu item makes uCrop crop the picture and set its result.
        shadowOf(ucrop.get()).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(ucrop.get()).getResultCode());
        shadowOf(design).receiveResult(crop, Activity.RESULT_OK, shadowOf(ucrop.get()).getResultIntent());
        idle();

        Bitmap shown = ((BitmapDrawable) design.findViewById(R.id.ad_background_view).getBackground()).getBitmap();
        // A 16:9 crop of the 320x240 picture keeps the full width and cuts the height to 320 * 9 /
        // 16 = 180.
        assertEquals(320, shown.getWidth());
        assertEquals(180, shown.getHeight());
        design.findViewById(R.id.ad_saveas_img).performClick();
        type("Picture");
        ok();
        Cursor c = query("Picture");
        assertTrue(c.moveToFirst());
        // The first row of the design is the -19 settings row. Its _cheatcode column holds JSON
        // with the background type and the file name.
        assertEquals(-19, c.getInt(c.getColumnIndex("_type")));
        JSONObject json = new JSONObject(c.getString(c.getColumnIndex("_cheatcode")));
        c.close();
        assertEquals("image", json.getString("backgroundType"));
        // The stored name is resolved inside AppUtils.getBkgImagesDir and must exist there as a
        // file.
        assertTrue(new File(AppUtils.getBkgImagesDir(design), json.getString("backgroundValue")).isFile());
        open(true, "Picture");   // Edit shows it again
        assertTrue(design.findViewById(R.id.ad_background_view).getBackground() instanceof BitmapDrawable);
        design.findViewById(R.id.ad_customize_img).performClick();   // another picture, left unsaved
        pick = shadowOf(design).getNextStartedActivityForResult().intent;
        shadowOf(design).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        crop = shadowOf(design).getNextStartedActivityForResult().intent;
        File second = new File(AppUtils.getBkgImagesDir(design), "second.png");
        // This crop result names an output file directly, without running uCrop.
        shadowOf(design).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(second)));
        design.finish();
        // Leaving without saving keeps the file that the saved design refers to.
        assertTrue(new File(AppUtils.getBkgImagesDir(design), json.getString("backgroundValue")).isFile());   // the saved design's stays
    }

    /** A design saved at 1280x720 loads on a 640x480 canvas: each axis scaled, square types kept square. */
    @Test
    @Config(qualifiers = "w640dp-h480dp-land-mdpi")
    public void editScalesEachAxisAndKeepsSquareTypesSquare() {
        open(true, "Game Pad");
        ControlButton esc = controls(1).get(0);   // 420,40 - 580,110
        assertEquals("Esc", esc.getText().toString());
        // Esc, at 420,40 to 580,110 on 1280x720, is scaled by 0.5 across and by 480/720 down: left
        // 210, top 26.7, width 80, height 46.7, shown as 210, 26, 80 and 46.
        assertArrayEquals(new int[]{210, 26, 80, 46}, bounds(esc));
        // The group is 300x300 at 80,300. Its left 40 and top 200 follow each axis, but both sides
        // are 200, the vertical scale's value, where the horizontal one would give 150.
        assertArrayEquals(new int[]{40, 200, 200, 200}, bounds(controls(-1).get(0)));   // 80,300 - 380,600
        // Key controls loaded from the stored design keep their stored codes.
        assertEquals(37, key(-13));
    }

    /** Unknown key or image falls back to the first entry; a side under 40 px makes the control 40x40. */
    @Test
    public void configureFallbacksAndSizeClamp() {
        ControlDatabase db = new ControlDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        // Inserts one type-1 row by hand, with a key code and image names that the spinners do not
        // list. It is saved for a 640x360 screen, the same as this canvas, so Edit does not
        // rescale it.
        db.runSqlScript(new java.io.ByteArrayInputStream(("INSERT INTO Control_Configuration (_cno,_label,_x1,_y1,_x2,_y2,"
                + "_bkgrnormal,_bkgrpressed,_size,_keycode,_screenX,_screenY,_color,_jname,_type,_cheatcode) VALUES "
                + "(0,'Odd',100,100,200,200,'kb_img','kb_img',10.0,7777,640,360,-1,'Odd',1,'')").getBytes()));
        open(true, "Odd");
        ControlButton odd = controls(1).get(0);
        Intent result = configure(odd, c -> {
            // Both spinners fall back to position 0.
            assertEquals(0, c.codeSpinner.getSelectedItemPosition());
            assertEquals(0, c.imageSpinner.getSelectedItemPosition());
            text(c, R.id.W, "30");
            text(c, R.id.H, "20");
        });
        // With the fallback left unchanged, the result's "code" extra is 0.
        assertEquals(0, result.getIntExtra("code", -1));
        // Image position 0 is stored as img1.
        assertEquals("img1", odd.normalBackground);
        // Both 30 and 20 are under 40, so the control becomes 40x40 and keeps its left and top.
        assertArrayEquals(new int[]{100, 100, 40, 40}, bounds(odd));
        drag(odd, 120, 120, 220, 120);   // and stays so when moved
        // Moved 100 px to the right, its left is 200 and its size stays 40x40.
        assertArrayEquals(new int[]{200, 100, 40, 40}, bounds(odd));
    }

    /** A joystick and a steering wheel from the menu keep their pictures through Configure, saved and reopened. */
    @Test
    public void menuJoystickAndWheelKeepTheirPictures() {
        open(false, null);
        popup(R.id.AddJoysticBtn);
        ok();
        popup(R.id.AddSteeringBtn);
        ok();
        // Configure is opened and closed with no edits. The pictures set through the menu must
        // survive that.
        configure(controls(4).get(0), c -> { });
        configure(controls(5).get(0), c -> { });
        assertEquals("joystic_image1", controls(4).get(0).normalBackground);
        assertEquals("steering_wheel", controls(5).get(0).normalBackground);
        design.findViewById(R.id.ad_saveas_img).performClick();
        type("Wheels");
        ok();
        open(true, "Wheels");
        // After Save As and Edit, the backgrounds are built from the same drawable resources.
        assertEquals(R.drawable.joystic_image1, shadowOf(controls(4).get(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.steering_wheel, shadowOf(controls(5).get(0).getBackground()).getCreatedFromResId());
    }

    /** An unreadable text size in Configure keeps the control's own size in sp, also on a dense screen. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void unreadableTextSizeKeepsTheLabelSize() {
        open(false, null);
        ControlButton button = drop(R.id.ad_button_img, 1, 400, 400);
        configure(button, c -> text(c, R.id.btntxtSize, "big"));
        // The size is compared with zero tolerance, so converting through the xhdpi density would
        // change it and fail the check.
        assertEquals(10f, button.textSize, 0);
    }

    /** A left/right group (G-sensor from the menu) packs "id,left,right"; its two key buttons take them. */
    @Test
    public void twoKeyGroupComboString() {
        open(false, null);
        // A plain button is added first so that its text colour can be checked after the group is
        // configured.
        ControlButton plain = drop(R.id.ad_button_img, 1, 500, 200);
        popup(R.id.sensor);
        ok();
        ControlButton handle = controls(-3).get(0);
        Intent result = configure(handle, c -> {
            // A two-key group hides the up/down actions in Configure.
            assertFalse(c.findViewById(R.id.ac_upDownActions).isShown());
            c.leftSpinner.setSelection(Configure.indexOfKeyCode(65));
        });
        // Only the left and right codes follow the label.
        assertEquals(handle.getText() + ",65,39", result.getStringExtra("combo_info_id_LRUD"));
        // The left and right keys are held by controls of types 13 and 14.
        assertEquals(65, key(13));
        assertEquals(39, key(14));
        // Configuring the group leaves the other button's text white.
        assertEquals(Color.WHITE, plain.getCurrentTextColor());
    }
}
