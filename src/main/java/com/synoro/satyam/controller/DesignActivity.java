package com.synoro.satyam.controller;

import app.adapters.SpinnerItemAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

import models.KeyEntry;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.BackgroundHelper;
import utilities.ControlButton;
import utilities.ControlDatabase;
import utilities.JsonUtils;

/**
 * Editing state lives in fields rather than in a separate model: the canvas children are the
 * design itself, isSaved decides whether leaving asks to save, and instance lets the static
 * showMouseModeDialog reach a Context.
 */
public class DesignActivity extends BaseActivity {
    /**
     * Static flags are shared by every instance of this screen. onCreate resets isExiting,
     * isSensorInUse, isTouchpadInUse and isGyroscopeInUse each time the screen opens.
     */
    public static boolean isSensorInUse, isTouchpadInUse, isGyroscopeInUse, isExiting, isConfigureOpen;
    /**
     * Set to the newest screen in onCreate and never cleared here. showMouseModeDialog uses it as
     * the Context for its inflater and dialog, so that method needs a created screen to exist.
     */
    public static DesignActivity instance;
    /**
     * Every placed control is a direct child. Saving walks the children in index order and stores
     * each ControlButton, and applyEditedButton finds a group's members here by matching their
     * text, so helpers parked off-screen must stay children even though they are never seen.
     */
    public AbsoluteLayout canvasLayout;
    /**
     * Read only by applyEditedButton when a result with request code 1 arrives; that method casts
     * it to ControlButton and TextView, so it must hold a ControlButton by then. Being static, it
     * is shared by every instance of this screen.
     */
    public static View editedView;
    /**
     * addPointButton opens the popup menu of add actions; deletePointButton is taken off the
     * canvas before either save path writes rows.
     */
    public ImageView deletePointButton, addPointButton;
    /**
     * screenWidth and screenHeight are the canvas's right and bottom edges, set in onLayoutReady;
     * before that they are 0, so every size or position derived from them, and the scaling in
     * loadSavedDesign, must run after it. toolbarSize is 50 dp in pixels, set in onCreate, and is
     * both the toolbar slide distance and the media player's height.
     */
    private int screenWidth, screenHeight, toolbarSize;
    /**
     * Opened before the first query or insert in loadSavedDesign and in save as, and closed in
     * onDestroy; the plain save path writes without opening it again.
     */
    private ControlDatabase designStore;
    private View leftToolbar, rightToolbar, bottomToolbar;
    private String currentDesignName;
    private AdView adView;
    private AdRequest adRequest;
    private View backgroundView;
    /**
     * The hidden control of type -19 that stores the background as a JSON string in its cheatCode.
     * It is taken from a saved row in loadSavedDesign or created empty by ensureConfigView, and as
     * a canvas child it is saved with the design like any other control.
     */
    private ControlButton configView;
    private RelativeLayout contentLayout;
    private SharedPreferences prefs;
    private boolean hideNavigation;
    /**
     * Views for the two hardware volume keys, types 21 and 22, added with zero size because they
     * have no on-screen area. Their text is the mode the dialog shows: "1" selects the single
     * radio button and anything else the multiple one.
     */
    private ControlButton hardwareVolUpView, hardwareVolDownView;
    private AdRequest.Builder adRequestBuilder;
    /**
     * True once the volume key views are on the canvas, either loaded from a saved row or added by
     * applyHardwareKeys. While it is false, each opening of the volume key dialog starts from a
     * fresh pair of views.
     */
    private boolean hardwareKeysAdded = false;
    /**
     * Registered in onCreate for connectivity broadcasts and unregistered in onDestroy; each
     * broadcast triggers checkConnectionAndLoadAd.
     */
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Set from the package manager in onCreate; when true the gyroscope toolbar icon is made
     * visible.
     */
    private boolean hasGyroscope = false;
    /**
     * One listener serves every toolbar icon. ACTION_DOWN creates the chosen control centred under
     * the finger and remembers it in pressedView. Later moves are forwarded to that control so the
     * same gesture drags it, and ACTION_UP ends the drag, shows the mode dialog for a touchpad, or
     * opens the volume key dialog for that icon.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        // The control created by the current gesture, or null between gestures; set on ACTION_DOWN
        // and cleared on ACTION_UP.
        private View pressedView;

        @Override
        public boolean onTouch(View view, final MotionEvent motionEvent) {
            // Only ACTION_DOWN creates a control, so one press of an icon adds at most one control
            // or group.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                switch (view.getId()) {
                    case R.id.ad_button_img:
                    case R.id.ad_cheatcode_img:
                    case R.id.ad_command_img:
                    case R.id.ad_gyroscope_img:
                    case R.id.ad_input_img:
                    case R.id.ad_mp_img:
                        //OTHER CONTROLS SECTION
                        final ControlButton button = new ControlButton(DesignActivity.this);
                        pressedView = button;
                        button.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                        button.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                        button.setText("");
                        // Raw coordinates are used as canvas positions, and half the size is
                        // subtracted so the centre sits under the finger. At a density of 2, 75 dp
                        // is 150 px, so a touch at (500, 300) gives left 425 and top 225.
                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(button.buttonWidth, button.buttonHeight,
                                (int) motionEvent.getRawX() - button.buttonWidth / 2,
                                (int) motionEvent.getRawY() - button.buttonHeight / 2);

                        // Type 1 is kept only by the plain button icon; every other icon in this
                        // group sets its own type below.
                        button.type = 1;
                        //CHEAT CODE BUTTON
                        if (view.getId() == R.id.ad_cheatcode_img) {
                            button.type = 6;
                            button.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                            button.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 35);
                            params = new AbsoluteLayout.LayoutParams(button.buttonWidth, button.buttonHeight,
                                    (int) motionEvent.getRawX() - button.buttonWidth / 2,
                                    (int) motionEvent.getRawY() - button.buttonHeight / 2);
                            button.setBackgroundResource(R.drawable.black_rectangle_bgd);
                            // normalBackground and pressedBackground are drawable names, not ids.
                            // They are what gets saved and later resolved with getIdentifier,
                            // while setBackgroundResource only changes the current look.
                            button.normalBackground="black_rectangle_bgd";
                            button.pressedBackground="black_rectangle_pressed";
                        }
                        //INPUT KEYS ADDITION
                        if (view.getId() == R.id.ad_input_img) {
                            button.type = -18;
                            button.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 65);
                            button.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 40);
                            params = new AbsoluteLayout.LayoutParams(button.buttonWidth, button.buttonHeight,
                                    (int) motionEvent.getRawX() - button.buttonWidth / 2,
                                    (int) motionEvent.getRawY() - button.buttonHeight / 2);
                            button.setBackgroundResource(R.drawable.kb_img);
                            button.normalBackground="kb_img";
                            button.pressedBackground="kb_img";
                        } else if (view.getId() == R.id.ad_command_img) {
                            button.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                            button.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 35);
                            params = new AbsoluteLayout.LayoutParams(button.buttonWidth, button.buttonHeight,
                                    (int) motionEvent.getRawX() - button.buttonWidth / 2,
                                    (int) motionEvent.getRawY() - button.buttonHeight / 2);
                            button.type = -4;
                            button.setBackgroundResource(R.drawable.black_crystal);
                            button.normalBackground="black_crystal";
                            button.pressedBackground="black_rectangle_pressed";
                        } else if (view.getId() == R.id.ad_mp_img) {
                            //ADD MEDIA PLAYER BUTTON
                            button.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 315);
                            button.buttonHeight = toolbarSize;
                            params = new AbsoluteLayout.LayoutParams(button.buttonWidth, button.buttonHeight,
                                    (int) motionEvent.getRawX() - button.buttonWidth / 2,
                                    (int) motionEvent.getRawY() - button.buttonHeight / 2);
                            button.type = -2;
                            button.normalBackground="media_player";
                            button.pressedBackground="media_player";
                            button.setBackgroundResource(R.drawable.media_player);

                        } else if (view.getId() == R.id.ad_gyroscope_img) {
                            // Only one gyroscope control may exist. The return consumes the touch
                            // before the button reaches the canvas, and the flag is set before the
                            // add so a second press in the same session is refused.
                            if (isGyroscopeInUse) {
                                Snackbar.make(findViewById(android.R.id.content), "Gyroscope is already in use.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                return true;
                            }
                            isGyroscopeInUse = true;
                            button.type = -5;
                            button.normalBackground="zgyro";
                            button.pressedBackground="zgyrospea";
                            button.setBackgroundByName("zgyro");
                            button.setText("");
                        }
                        // Any branch above may have replaced params, so the final size and
                        // position are applied only here, once.
                        button.setLayoutParams(params);
                        canvasLayout.addView(button);
                        // The layout pass that follows addView hides the toolbars, fades the
                        // button in and hands it a copy of this down event; see animateOnLayout.
                        animateOnLayout(button, motionEvent);
                        break;
                    case R.id.ad_touchPad_img:
                    case R.id.ad_screen_img:
                        //TOUCHPAD SECTION
                        if (isTouchpadInUse) {
                            Snackbar.make(findViewById(android.R.id.content), "Touchpad/Screen already in present!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return true;
                        }
                        isTouchpadInUse = true;
                        final ControlButton touchPadButton = new ControlButton(DesignActivity.this);
                        touchPadButton.setText("");
                        // The current time in milliseconds becomes the group id. It is written as
                        // the text of the pad and its four helpers, and the pad's text is made
                        // transparent so the id never shows.
                        long touchpadGroupId = System.currentTimeMillis();
                        // The pad is a third of the canvas each way, centred on the touch: on 1920
                        // by 1080 it is 640 by 360, placed at the touch point minus 320 and 180.
                        touchPadButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                screenWidth / 3, screenHeight / 3,
                                (int) motionEvent.getRawX() - screenWidth / 6,
                                (int) motionEvent.getRawY() - screenHeight / 6));
                        touchPadButton.buttonWidth = screenWidth / 3;
                        touchPadButton.buttonHeight = screenHeight / 3;
                        if (view.getId() == R.id.ad_touchPad_img) {
                            // Type 7 is the touchpad, which gets the mode dialog on release; type
                            // 8 is the screen, with its own drawable.
                            touchPadButton.type = 7;
                            touchPadButton.setBackgroundResource(R.drawable.touchpadgeneric);
                            touchPadButton.normalBackground="touchpadgeneric";
                            touchPadButton.pressedBackground="touchpadgeneric";
                        } else if (view.getId() == R.id.ad_screen_img) {
                            touchPadButton.type = 8;
                            touchPadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen));
                            touchPadButton.normalBackground="screen";
                            touchPadButton.pressedBackground="screen";
                        }
                        touchPadButton.setText(touchpadGroupId + "");
                        touchPadButton.setTextColor(Color.TRANSPARENT);
                        canvasLayout.addView(touchPadButton);


                        // Four helper controls ride with the pad: two of types 9 and 10 and two
                        // scrolling strips of types 11 and 12. Each is 10 by 10 at (-20, -20),
                        // outside the canvas, so they exist only to carry key codes and the group
                        // id into the saved design.
                        final ControlButton rubberbandLeft = new ControlButton(DesignActivity.this);
                        rubberbandLeft.type = 9;
                        rubberbandLeft.setText(touchpadGroupId + "");
                        AbsoluteLayout.LayoutParams rublp = new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20);

                        final ControlButton rubberbandRight = new ControlButton(DesignActivity.this);
                        rubberbandRight.type = 10;
                        rubberbandRight.setText(touchpadGroupId + "");
                        AbsoluteLayout.LayoutParams rublp1 = new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20);

                        rubberbandRight.setLayoutParams(rublp1);
                        rubberbandLeft.setLayoutParams(rublp);

                        // The helpers' key codes are set to 1 and 2 for types 9 and 10 here, and
                        // to 9998 and 9999 for the strips below; these values are stored as they
                        // are.
                        rubberbandLeft.keyCode = 1;
                        rubberbandRight.keyCode = 2;

                        canvasLayout.addView(rubberbandRight);
                        canvasLayout.addView(rubberbandLeft);

                        //Scrolling strips
                        final ControlButton scrollingTop = new ControlButton(DesignActivity.this);
                        scrollingTop.type = 11;
                        scrollingTop.setText(touchpadGroupId + "");

                        final ControlButton scrollingBottom = new ControlButton(DesignActivity.this);
                        scrollingBottom.type = 12;
                        scrollingBottom.setText(touchpadGroupId + "");

                        // The strips reuse the params objects of the helpers above instead of new
                        // ones; all four have the same off-canvas size and position.
                        scrollingTop.setLayoutParams(rublp1);
                        scrollingBottom.setLayoutParams(rublp);

                        scrollingBottom.keyCode = 9998;
                        scrollingTop.keyCode = 9999;

                        canvasLayout.addView(scrollingBottom);
                        canvasLayout.addView(scrollingTop);

                        // Here pressedView is set only after all five views are added, and it
                        // points at the pad, so moves and the release go to the pad and not to its
                        // helpers.
                        pressedView = touchPadButton;

                        animateOnLayout(touchPadButton, motionEvent);
                        break;
                    // The toggle icon makes a 75 by 75 dp button of type 3 with distinct normal
                    // and pressed images.
                    case R.id.ad_toggle_img:
                        final ControlButton pushButton = new ControlButton(DesignActivity.this);
                        pressedView = pushButton;
                        pushButton.setText("");
                        pushButton.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                        pushButton.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 75);
                        pushButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                pushButton.buttonWidth, pushButton.buttonHeight,
                                (int) motionEvent.getRawX() - pushButton.buttonWidth / 2,
                                (int) motionEvent.getRawY() - pushButton.buttonHeight / 2));

                        pushButton.type = 3;
                        pushButton.setBackgroundResource(R.drawable.start);
                        pushButton.normalBackground="start";
                        pushButton.pressedBackground="start_pressed";
                        canvasLayout.addView(pushButton);

                        animateOnLayout(pushButton, motionEvent);
                        break;
                    // These five icons build a pad: a main control plus four direction helpers
                    // that share its group id. The main starts at 160 dp square; the joystick
                    // branch shrinks it to 95 dp.
                    case R.id.ad_overlappedBtns_img:
                    case R.id.ad_overlapDirections_img:
                    case R.id.ad_btngrp_img:
                    case R.id.ad_arrow_img:
                    case R.id.ad_joystictool_img:

                        final ControlButton mainButton = new ControlButton(DesignActivity.this);
                        mainButton.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 160);
                        mainButton.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 160);
                        params = new AbsoluteLayout.LayoutParams(mainButton.buttonWidth, mainButton.buttonHeight,
                                (int) motionEvent.getRawX() - mainButton.buttonWidth / 2,
                                (int) motionEvent.getRawY() - mainButton.buttonHeight / 2);

                        final long directionGroupId = System.currentTimeMillis();
                        mainButton.setText(directionGroupId + "");
                        mainButton.setTextColor(Color.TRANSPARENT);

                        // All four direction helpers are added with this one params object, off
                        // the canvas at (-20, -20).
                        AbsoluteLayout.LayoutParams directionParams = new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20);

                        final ControlButton upButton = new ControlButton(DesignActivity.this);
                        final ControlButton downButton = new ControlButton(DesignActivity.this);
                        final ControlButton leftButton = new ControlButton(DesignActivity.this);
                        final ControlButton rightButton = new ControlButton(DesignActivity.this);

                        leftButton.setText(directionGroupId + "");
                        rightButton.setText(directionGroupId + "");
                        upButton.setText(directionGroupId + "");
                        downButton.setText(directionGroupId + "");

                        // Default direction key codes: 38 up, 40 down, 37 left, 39 right.
                        upButton.keyCode = 38;
                        downButton.keyCode = 40;
                        leftButton.keyCode = 37;
                        rightButton.keyCode = 39;

                        // Overlapping pads use helper types -8 to -11. The overlapped buttons icon
                        // gives a main of type 0 and the overlapping directions icon a main of
                        // type 2.
                        if (view.getId() == R.id.ad_overlappedBtns_img || view.getId() == R.id.ad_overlapDirections_img) {
                            if (view.getId() == R.id.ad_overlappedBtns_img) {
                                mainButton.type = 0;
                                mainButton.setBackgroundResource(R.drawable.jbtns);
                                mainButton.normalBackground="jbtns";
                                mainButton.pressedBackground="jbtns";
                            } else {
                                mainButton.type = 2;
                                mainButton.setBackgroundResource(R.drawable.overlapperdirectioncolored);
                                mainButton.normalBackground="overlapperdirectioncolored";
                                mainButton.pressedBackground="overlapperdirectioncolored";
                            }
                            mainButton.setTextColor(Color.TRANSPARENT);

                            upButton.type = -8;
                            downButton.type = -10;
                            leftButton.type = -9;
                            rightButton.type = -11;

                        } else {
                            // The button group and arrow icons use main type -1 with helper types
                            // -12 to -15. The joystick uses main type 4 with helpers 15 to 18,
                            // with 16 on the up helper and 15 on the down helper.
                            if (view.getId() == R.id.ad_btngrp_img || view.getId() == R.id.ad_arrow_img) {
                                mainButton.type = -1;
                                mainButton.setBackgroundResource(R.drawable.joysticbtnscolored);
                                mainButton.normalBackground="joysticbtnscolored";
                                mainButton.pressedBackground="joysticbtnscolored";

                                upButton.type = -12;
                                downButton.type = -14;
                                leftButton.type = -13;
                                rightButton.type = -15;
                            } else if (view.getId() == R.id.ad_joystictool_img) {
                                // The joystick main is rebuilt at 95 dp square, so params is
                                // recreated around the same touch point.
                                mainButton.buttonWidth = (int) ControlActivity.dpToPx(DesignActivity.this, 95);
                                mainButton.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 95);
                                params = new AbsoluteLayout.LayoutParams(mainButton.buttonWidth, mainButton.buttonHeight,
                                    (int) motionEvent.getRawX() - mainButton.buttonWidth / 2,
                                    (int) motionEvent.getRawY() - mainButton.buttonHeight / 2);
                                mainButton.type = 4;
                                mainButton.setTextColor(Color.TRANSPARENT);
                                mainButton.setBackgroundResource(R.drawable.joystic_image1);
                                mainButton.normalBackground="joystic_image1";
                                mainButton.pressedBackground="joystic_image1";

                                upButton.type = 16;
                                downButton.type = 15;
                                leftButton.type = 17;
                                rightButton.type = 18;

                            }
                        }
                        // Helper image names are set per look: button images for the group and
                        // overlapped icons, empty names for overlapping directions, and arrow
                        // images for the arrow icon. The joystick's helpers are given no names
                        // here.
                        if (view.getId() == R.id.ad_btngrp_img || view.getId() == R.id.ad_overlappedBtns_img) {
                            rightButton.normalBackground="btn_right";
                            rightButton.pressedBackground="btn_right_pressed";
                            upButton.normalBackground="btn_up";
                            upButton.pressedBackground="btn_up_pressed";
                            leftButton.normalBackground="btn_left";
                            leftButton.pressedBackground="btn_left_pressed";
                            downButton.normalBackground="btn_down";
                            downButton.pressedBackground="btn_down_pressed";
                        }
                        else if(view.getId() == R.id.ad_overlapDirections_img){
                            rightButton.normalBackground="";
                            rightButton.pressedBackground="";
                            upButton.normalBackground="";
                            upButton.pressedBackground="";
                            leftButton.normalBackground="";
                            leftButton.pressedBackground="";
                            downButton.normalBackground="";
                            downButton.pressedBackground="";
                        }
                        else if(view.getId() == R.id.ad_arrow_img){
                            rightButton.normalBackground="arrow_right";
                            rightButton.pressedBackground="arrow_right_pressed";
                            upButton.normalBackground="arrow_up";
                            upButton.pressedBackground="arrow_up_pressed";
                            leftButton.normalBackground="arrow_left";
                            leftButton.pressedBackground="arrow_left_pressed";
                            downButton.normalBackground="arrow_bottom";
                            downButton.pressedBackground="arrow_down_pressed";
                            mainButton.type=-1;
                            mainButton.setBackgroundResource(R.drawable.directionarrows);
                            mainButton.normalBackground="directionarrows";
                            mainButton.pressedBackground="directionarrows";

                        }

                        mainButton.setLayoutParams(params);

                        // The helpers are added before the main control, so the main is the later
                        // child and is drawn above them.
                        canvasLayout.addView(upButton, directionParams);
                        canvasLayout.addView(downButton, directionParams);
                        canvasLayout.addView(leftButton, directionParams);
                        canvasLayout.addView(rightButton, directionParams);
                        canvasLayout.addView(mainButton);

                        pressedView = mainButton;
                        animateOnLayout(mainButton, motionEvent);
                        break;
                    // The G-sensor is limited to one. The handle is 160 dp square under the
                    // finger, type -3, with helpers of types 13 and 14 off the canvas holding key
                    // codes 37 and 39 and the shared group id.
                    case R.id.ad_handle_img:
                        if (isSensorInUse) {
                            Snackbar.make(findViewById(android.R.id.content), "G-Sensor already in use !", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return true;
                        }
                        long sensorGroupId = System.currentTimeMillis();
                        ControlButton sensorLeft = new ControlButton(DesignActivity.this);
                        sensorLeft.type = 13;
                        AbsoluteLayout.LayoutParams sensorLeftParams = new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20);
                        ControlButton sensorRight = new ControlButton(DesignActivity.this);
                        sensorRight.type = 14;
                        sensorLeft.setText(sensorGroupId + "");
                        sensorRight.setText(sensorGroupId + "");
                        sensorRight.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20));
                        sensorLeft.setLayoutParams(sensorLeftParams);
                        sensorLeft.keyCode = 37;
                        sensorRight.keyCode = 39;
                        canvasLayout.addView(sensorLeft);
                        canvasLayout.addView(sensorRight);

                        ControlButton sensorHandle = new ControlButton(DesignActivity.this);
                        sensorHandle.setText(sensorGroupId + "");
                        sensorHandle.buttonWidth = sensorHandle.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 160);
                        sensorHandle.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                sensorHandle.buttonWidth, sensorHandle.buttonHeight,
                                (int) motionEvent.getRawX() - sensorHandle.buttonWidth / 2,
                                (int) motionEvent.getRawY() - sensorHandle.buttonHeight / 2));
                        sensorHandle.type = -3;
                        sensorHandle.normalBackground="handle_start";
                        sensorHandle.pressedBackground="handle_start";
                        sensorHandle.setBackgroundByName("handle_start");
                        sensorHandle.setTextColor(Color.TRANSPARENT);

                        canvasLayout.addView(sensorHandle);

                        pressedView = sensorHandle;

                        animateOnLayout(sensorHandle, motionEvent);
                        // The flag is set only after the controls are added. Nothing between the
                        // check and this line returns early, so the limit still holds.
                        isSensorInUse = true;
                        break;
                    // The steering wheel has no single-use flag, so several can be placed. Its
                    // helpers of types 19 and 20 carry key codes 37 and 39 and the group id, and
                    // the wheel itself is type 5, 160 dp square.
                    case R.id.ad_steering_img:
                        long steeringGroupId = System.currentTimeMillis();

                        ControlButton steeringLeft = new ControlButton(DesignActivity.this);
                        steeringLeft.type = 19;
                        AbsoluteLayout.LayoutParams steeringLeftParams = new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20);

                        ControlButton steeringRight = new ControlButton(DesignActivity.this);
                        steeringRight.type = 20;

                        steeringLeft.setText(steeringGroupId + "");
                        steeringRight.setText(steeringGroupId + "");

                        steeringLeft.keyCode = 37;
                        steeringRight.keyCode = 39;

                        steeringRight.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                10, 10, -20, -20));
                        steeringLeft.setLayoutParams(steeringLeftParams);

                        canvasLayout.addView(steeringLeft);
                        canvasLayout.addView(steeringRight);


                        ControlButton steering = new ControlButton(DesignActivity.this);
                        steering.setText(steeringGroupId + "");
                        steering.buttonWidth = steering.buttonHeight = (int) ControlActivity.dpToPx(DesignActivity.this, 160);
                        steering.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                steering.buttonWidth, steering.buttonHeight,
                                (int) motionEvent.getRawX() - steering.buttonWidth / 2,
                                (int) motionEvent.getRawY() - steering.buttonHeight / 2));
                        steering.type = 5;
                        steering.setBackgroundResource(R.drawable.steering_wheel);
                        steering.normalBackground="steering_wheel";
                        steering.pressedBackground="steering_wheel";
                        steering.setTextColor(Color.TRANSPARENT);
                        pressedView = steering;
                        canvasLayout.addView(steering);
                        animateOnLayout(steering, motionEvent);
                        break;
                }
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                if (pressedView != null && pressedView instanceof ControlButton) {
                    pressedView.dispatchTouchEvent(motionEvent);
                    // A newly placed touchpad of type 7 asks at once for its mouse mode, which is
                    // stored in its cheatCode.
                    if (((ControlButton) pressedView).type == 7) {
                        showMouseModeDialog((ControlButton) pressedView);
                    }
                } else if (view.getId() == R.id.ad_hardware_vol_keys_img) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DesignActivity.this);

                    // The key list is built fresh; spinner positions index into it, and the OK
                    // handler maps them back to key codes through the same list.
                    final ArrayList<KeyEntry> keyList = Configure.createKeyCodes();
                    SpinnerItemAdapter adapter = new SpinnerItemAdapter(DesignActivity.this, keyList);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = new LinearLayout(DesignActivity.this);
                    inflater.inflate(R.layout.dialog_hardware_keys, layout);
                    builder.setView(layout);

                    final Spinner keyUpSpinner = layout.findViewById(R.id.dhk_key_up);
                    final Spinner keyDownSpinner = layout.findViewById(R.id.dhk_key_down);
                    RadioGroup radioGroup = layout.findViewById(R.id.dhk_radiogroup);

                    keyUpSpinner.setAdapter(adapter);
                    keyDownSpinner.setAdapter(adapter);

                    // The two views are made only while they are not yet on the canvas; once
                    // added, later dialogs edit the same pair.
                    if (!hardwareKeysAdded) {
                        hardwareVolUpView = new ControlButton(DesignActivity.this);
                        hardwareVolDownView = new ControlButton(DesignActivity.this);

                        hardwareVolUpView.type = 21;
                        hardwareVolDownView.type = 22;
                    }

                    //reset the selection before the stored mode is applied
                    radioGroup.clearCheck();

                    //decide radio button selection
                    if (hardwareVolUpView.getText().toString().equalsIgnoreCase("1")) {
                        ((RadioButton) layout.findViewById(R.id.dhk_radio_single))
                                .setChecked(true);
                    } else {
                        ((RadioButton) layout.findViewById(R.id.dhk_radio_multiple))
                                .setChecked(true);
                    }

                    // Each spinner starts at the position of the view's current key code, as found
                    // by Configure.indexOfKeyCode.
                    keyUpSpinner.setSelection(Configure.indexOfKeyCode(hardwareVolUpView.keyCode));
                    keyDownSpinner.setSelection(Configure.indexOfKeyCode(hardwareVolDownView.keyCode));

                    // Attached after the initial checks, so setting up the dialog does not rewrite
                    // any text. Later changes write the mode into both views' text at once, "1"
                    // for single and "0" for multiple, and the change stays even if the dialog is
                    // then cancelled.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.dhk_radio_single) {
                                hardwareVolDownView.setText("1");
                                hardwareVolUpView.setText("1");
                            } else {
                                hardwareVolDownView.setText("0");
                                hardwareVolUpView.setText("0");
                            }
                        }
                    });

                    // Key codes are copied only when OK is pressed; Cancel leaves both views' key
                    // codes as they were.
                    builder.setPositiveButton("Ok", (dialogInterface, i) ->
                            applyHardwareKeys(keyList, keyUpSpinner, keyDownSpinner, dialogInterface, i));
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }

                // Cleared after every release so a later gesture on another icon does not reach
                // this control.
                pressedView = null;

                // Slides the toolbars back in over 400 ms; animateOnLayout hid them while the
                // control was being placed.
                toggleToolbars(true, 400);
            } else {
                if (pressedView != null && pressedView instanceof ControlButton) {
                    pressedView.dispatchTouchEvent(motionEvent);
                }
            }
            // Returning true for every action keeps this icon receiving the rest of the gesture.
            return true;
        }

        // Marks the design as changed, then reads both spinner positions back into key codes. If
        // both codes are 0, the views are not added and hardwareKeysAdded stays false. Otherwise
        // the first call adds both with zero width and height through addView(view, width,
        // height), and later calls only update views already on the canvas.
        private void applyHardwareKeys(ArrayList<KeyEntry> keyList, Spinner keyUpSpinner, Spinner keyDownSpinner, DialogInterface dialogInterface, int i) {
            isSaved = false;
            hardwareVolUpView.keyCode = keyList.get(keyUpSpinner.getSelectedItemPosition()).keyCode;
            hardwareVolDownView.keyCode = keyList.get(keyDownSpinner.getSelectedItemPosition()).keyCode;
            if (hardwareVolUpView.keyCode == 0 && hardwareVolDownView.keyCode == 0) {
                return;
            }
            if (!hardwareKeysAdded) {
                canvasLayout.addView(hardwareVolUpView, 0, 0);
                canvasLayout.addView(hardwareVolDownView, 0, 0);
            }

            hardwareKeysAdded = true;
        }
    };
    /**
     * variable which specifies if selected design is saved for once or not.
     * its useful for avoiding unnecessary prompts of saving design after
     * exiting designView
     */
    public boolean isSaved = false;
    /**
     * flag which specifies whether the toolbars are currently shown
     */
    public boolean toolbarsShown = false;

    /**
     * Rebuilds a saved design only when the intent has "edit" set. Positions and sizes are scaled
     * from the saved screen to the current one. For example, a design saved at 1280x720 and opened
     * at 1920x1080 gives scaleX = scaleY = 1.5, so x1=100, x2=300 becomes left 150 and width 300. This
     * needs screenWidth and screenHeight, so it runs only from onLayoutReady.
     */
    private void loadSavedDesign() {
        // The launching intent must carry extras, since getExtras() is used without a check.
        // Without "edit", the canvas starts empty and currentDesignName stays null, which makes
        // Save fall through to the name dialog.
        boolean isEditMode = getIntent().getExtras().getBoolean("edit", false);
        if (isEditMode) {
            currentDesignName = getIntent().getExtras().getString("name");
            // The database is opened before the query and stays open for later saves; onDestroy
            // closes it.
            designStore.openDatabase();
            Cursor cursor = designStore.queryConfiguration(currentDesignName);
            ControlButton button = null;
            // Each row is one control. If moveToFirst returns false, the design has no rows and
            // the canvas stays empty.
            if (cursor.moveToFirst()) {
                do {
                    // Errors are caught per row, so one bad row is logged and skipped while the
                    // rest still load.
                    try {
                        int x1 = cursor.getInt(cursor.getColumnIndex("_x1"));
                        int y1 = cursor.getInt(cursor.getColumnIndex("_y1"));
                        int x2 = cursor.getInt(cursor.getColumnIndex("_x2"));
                        int y2 = cursor.getInt(cursor.getColumnIndex("_y2"));
                        int savedScreenWidth = cursor.getInt(cursor.getColumnIndex("_screenX"));//screen width when design was saved
                        int savedScreenHeight = cursor.getInt(cursor.getColumnIndex("_screenY"));//screen height when design was saved
                        //scaleX,scaleY scale the saved button to the current screen, which may differ
                        //from the screen the design was saved on
                        float scaleX = ((float) screenWidth) / savedScreenWidth;//how much times wider it is
                        float scaleY = ((float) screenHeight) / savedScreenHeight;//    ------------ longer it is

                        // The casts truncate toward zero: with a scale of 1.5, a saved width of
                        // 101 loads as 151, not 151.5.
                        int width = (int) ((x2 - x1) * scaleX);
                        int height = (int) ((y2 - y1) * scaleY);

                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, (int) (scaleX * x1), (int) (scaleY * y1));//old design shifted and resized

                        button = new ControlButton(DesignActivity.this);
                        button.buttonWidth = width;
                        button.buttonHeight = height;
                        // The label restores the text, which for grouped parts is the shared group
                        // id that applyEditedButton matches on.
                        button.setText(cursor.getString(cursor.getColumnIndex("_label")));
                        float size = cursor.getFloat(cursor.getColumnIndex("_size"));
                        button.textSize = size;
                        // The size is applied in sp units, the same unit applyEditedButton uses,
                        // and is also kept in textSize so it can be saved again.
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                        int color = cursor.getInt(cursor.getColumnIndex("_color"));
                        button.textColor = color;
                        button.setTextColor(color);
                        String backgroundName = cursor.getString(cursor.getColumnIndex("_bkgrnormal"));
                        //an empty background name clears the background
                        int backResId = backgroundName != null && backgroundName.length() != 0
                                ? getResources().getIdentifier(backgroundName, "drawable", getPackageName()) : 0;
                        // A resource id of 0 removes any background, which is what an empty or
                        // missing name gives.
                        button.setBackgroundResource(backResId);
                        button.keyCode = cursor.getInt(cursor.getColumnIndex("_keycode"));
                        button.type = cursor.getInt(cursor.getColumnIndex("_type"));
                        button.cheatCode = cursor.getString(cursor.getColumnIndex("_cheatcode"));

                        // A loaded sensor helper sets the G-sensor flag, so the toolbar and menu
                        // refuse to add a second one.
                        if (button.type == 13
                                || button.type == 14) {
                            isSensorInUse = true;
                        }
                        button.normalBackground=backgroundName;
                        button.pressedBackground=cursor.getString(cursor.getColumnIndex("_bkgrpressed"));

                        switch (button.type) {
                            // The stored config control becomes configView, so ensureConfigView
                            // will not add a second one and onLayoutReady applies its background.
                            case -19:
                                configView = button;
                                break;
                            case -1:
                            // Types -1 and 0 are kept square by using the height: a row scaled to
                            // 300 by 270 loads as 270 by 270. Types 4 and 5 below do the same and
                            // also reset their image and hide their text.
                            case 0:
                                params.width = params.height;
                                button.buttonWidth = button.buttonHeight;
                                break;
                            case 4:
                                button.setTextColor(Color.TRANSPARENT);
                                button.setBackgroundResource(R.drawable.joystic_image1);
                                button.normalBackground="joystic_image1";
                                params.width = params.height;
                                button.buttonWidth = button.buttonHeight;
                                break;

                            case 5:
                                button.setTextColor(Color.TRANSPARENT);
                                button.setBackgroundResource(R.drawable.steering_wheel);
                                button.normalBackground="steering_wheel";

                                params.width = params.height;
                                button.buttonWidth = button.buttonHeight;
                                break;

                            // Gyroscope, volume key and touchpad rows set the same flags and
                            // fields that adding them by hand would, so the single-use checks
                            // still hold after a load.
                            case -5:
                                isGyroscopeInUse = true;
                                break;

                            case 21:
                                hardwareVolUpView = button;
                                hardwareKeysAdded = true;
                                break;

                            case 22:
                                hardwareVolDownView = button;
                                hardwareKeysAdded = true;
                                break;

                            // Type 8 sets the screen image and then falls into type 7, so both
                            // hide their text and set the touchpad flag.
                            case 8:
                                button.setBackgroundResource(R.drawable.screen);
                            case 7:
                                button.setTextColor(Color.TRANSPARENT);
                                isTouchpadInUse = true;
                                break;
                        }

                        // The params are applied last, after the switch may have squared them.
                        button.setLayoutParams(params);
                        canvasLayout.addView(button);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("inflate", button.getText() + " code:" + button.keyCode);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Wires every toolbar and menu entry point and defers onLayoutReady until the canvas has a
     * size. It needs contentLayout, set in onCreate, for the margin step.
     */
    private void initViews() {
        // Exit goes through onBackPressed, so an unsaved design still prompts before leaving.
        findViewById(R.id.ad_exit_img).setOnClickListener((v) -> {
            onExitClicked(v);
        });

        deletePointButton = findViewById(R.id.ad_delpoint_img);
        addPointButton = findViewById(R.id.ad_addpoint_img);

        // The popup inflates the same menu resource as the options menu and hands each choice to
        // onOptionsItemSelected, so both paths reach handleMenuAction.
        addPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(DesignActivity.this, addPointButton);
                popupMenu.inflate(R.menu.activity_design);
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
            }
        });

        leftToolbar = findViewById(R.id.ad_left_toolbar);
        rightToolbar = findViewById(R.id.ad_right_toolbar);
        bottomToolbar = findViewById(R.id.ad_bottom_toolbar);


        // All toolbar icons that place controls, plus the volume key icon, share
        // buttonTouchListener, which tells them apart by view id.
        findViewById(R.id.ad_button_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_overlappedBtns_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_toggle_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_joystictool_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_btngrp_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_arrow_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_handle_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_steering_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_cheatcode_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_screen_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_touchPad_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_command_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_mp_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_hardware_vol_keys_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_input_img).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.ad_gyroscope_img).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.ad_overlapDirections_img).setOnTouchListener(buttonTouchListener);

        //design configure
        findViewById(R.id.ad_customize_img).setOnClickListener((v) -> {
            onCustomizeClicked(v);
        });

        findViewById(R.id.ad_save_img).setOnClickListener((v) -> {
            onSaveClicked(v);
        });

        findViewById(R.id.ad_saveas_img).setOnClickListener((v) -> {
            onSaveAsClicked(v);
        });

        // Posting to the content view runs onLayoutReady after the first layout pass, when the
        // canvas's right and bottom edges hold real sizes rather than 0.
        findViewById(android.R.id.content).post(() -> {
            onLayoutReady();
        });

        //fade out the tip text
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.ad_tip_txt).startAnimation(AnimationUtils.loadAnimation(
                        DesignActivity.this, R.anim.fade_out));
            }
        }, 3000);

        //extra side margins when the nav bar mode is 2
        if (AppUtils.getNavBarMode(this) == 2) {
            // The cast needs contentLayout's parent to be a LinearLayout; the 30 dp margins on
            // both sides narrow the content area.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            params.rightMargin = (int) ControlActivity.dpToPx(this, 30);
            params.leftMargin = (int) ControlActivity.dpToPx(this, 30);

            contentLayout.setLayoutParams(params);
        }
    }

    /**
     * Waits for the new control's first layout, since the AbsoluteLayout positions it only then.
     * The listener removes itself so it runs once, hides the toolbars over 450 ms, fades the
     * control in, and dispatches a copy of the down event so the control starts its own drag from
     * the finger. The copy is taken at once because the framework may recycle the original event
     * after the listener returns.
     */
    private void animateOnLayout(final ControlButton view, final MotionEvent motionEvent) {
        final MotionEvent copyMotionEvent = MotionEvent.obtain(motionEvent);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                toggleToolbars(false, 450);
                view.removeOnLayoutChangeListener(this);
                view.startAnimation(AnimationUtils.loadAnimation(DesignActivity.this,
                        R.anim.fade_in));
                view.dispatchTouchEvent(copyMotionEvent);

                AppUtils.logTagged("AddedAt:", view.getLayoutParams().width + "," + view.getLayoutParams().height
                        + "," + view.getX() + "," + view.getY()
                        + ",left:" + left + ",top:" + top + ",width:" + (right - left) + "height:" + (bottom - top));
            }
        });
    }

    private void onExitClicked(View view) {
        onBackPressed();
    }

    /**
     * Customize, Save and Save As buttons each pass a menu id to handleMenuAction, so they behave
     * exactly like the matching menu items.
     */
    private void onCustomizeClicked(View view) {
        handleMenuAction(R.id.customize);
    }

    private void onSaveClicked(View view) {
        handleMenuAction(R.id.save);
    }

    private void onSaveAsClicked(View view) {
        handleMenuAction(R.id.saveas);
    }

    /**
     * The order matters. The sizes are read first because the toolbar positions, the loaded
     * design's scaling and the ad's centring all use them. loadSavedDesign runs before
     * ensureConfigView so a saved config control is reused, and applyBackground needs configView
     * to exist.
     */
    private void onLayoutReady() {
        screenWidth = canvasLayout.getRight();
        screenHeight = canvasLayout.getBottom();
        leftToolbar.setVisibility(View.VISIBLE);
        rightToolbar.setVisibility(View.VISIBLE);
        bottomToolbar.setVisibility(View.VISIBLE);
        // The toolbars start just outside the canvas: one toolbar width to the left, at the right
        // edge and at the bottom edge. They then slide in over 1300 ms.
        leftToolbar.setX(-toolbarSize);
        rightToolbar.setX(screenWidth);
        bottomToolbar.setY(screenHeight);
        toggleToolbars(true, 1300);

        loadSavedDesign();

        ensureConfigView();
        applyBackground(configView.cheatCode);

        loadAd();
    }

    /**
     * A tap on empty canvas flips the toolbars between shown and hidden over 800 ms.
     */
    private void onCanvasClicked(View view) {
        toggleToolbars(!toolbarsShown, 800);
    }

    /**
     * Runs on OK of the sensor dialog. It copies both spinner choices into the helpers, adds them,
     * then adds a handle that takes the left helper's text as its group id. The handle is
     * screenWidth/2.5 square, centred horizontally and resting on the bottom edge; on 1920 by 1080
     * it is 768 square at (576, 312).
     */
    private void addSensorButtons(ControlButton left, final ArrayList<KeyEntry> keyList, Spinner leftSpn, ControlButton right, Spinner rightSpn, DialogInterface dialogInterface, int i) {
        left.keyCode = keyList.get(leftSpn.getSelectedItemPosition()).keyCode;
        right.keyCode = keyList.get(rightSpn.getSelectedItemPosition()).keyCode;

        canvasLayout.addView(left);
        canvasLayout.addView(right);

        //the sensor handle is added together with the sensor buttons
        final ControlButton gSensorHandle = new ControlButton(DesignActivity.this);
        gSensorHandle.setText(left.getText());
        gSensorHandle.setTextColor(Color.TRANSPARENT);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                (int) (screenWidth / 2.5f),
                (int) (screenWidth / 2.5f),
                screenWidth / 2 - screenWidth / 5,
                screenHeight - (int) (screenWidth / 2.5f));
        gSensorHandle.setLayoutParams(params);
        gSensorHandle.type = -3;

        gSensorHandle.normalBackground="handle_start";
        gSensorHandle.pressedBackground="handle_start";
        gSensorHandle.setBackgroundResource(R.drawable.handle_start);
        gSensorHandle.buttonWidth = params.width;
        gSensorHandle.buttonHeight = params.height;
        canvasLayout.addView(gSensorHandle);

        // The flag is set only after OK, so cancelling the dialog leaves the sensor available.
        isSensorInUse = true;
    }

    /**
     * Handles every add, save and customize action by menu id. now is taken once so every part of
     * a group shares one id, even when the parts are added later in a dialog callback. isSaved is
     * cleared for every id, including save, which sets it back on success. The method returns true
     * for any id, handled or not.
     */
    private boolean handleMenuAction(int id) {
        final long now = System.currentTimeMillis();//all buttons must have equal id

        isSaved = false;
        switch (id) {

            // Menu-added buttons use fixed pixel sizes at the canvas corner, 150 by 150 at (0, 0),
            // unlike the dp sizes of the toolbar path.
            case R.id.AddBtn:
                ControlButton btn = new ControlButton(this);
                btn.setText("");
                btn.setLayoutParams(new AbsoluteLayout.LayoutParams(150, 150, 0, 0));
                btn.type = 1;
                btn.buttonWidth = 150;
                btn.buttonHeight = 150;

                canvasLayout.addView(btn);
                break;

            case R.id.AddTglBtn:
                final ControlButton pushbtn = new ControlButton(this);
                pushbtn.setText("");

                pushbtn.setLayoutParams(new AbsoluteLayout.LayoutParams(150, 150, 0, 0));
                pushbtn.type = 3;

                pushbtn.setBackgroundResource(R.drawable.start);
                pushbtn.normalBackground="start";
                pushbtn.pressedBackground="start_pressed";
                pushbtn.buttonWidth = 150;
                pushbtn.buttonHeight = 150;
                canvasLayout.addView(pushbtn);
                break;

            // The dialog picks the left and right key codes; the helpers exist before it opens but
            // reach the canvas only on OK.
            case R.id.AddSteeringBtn:
                AlertDialog.Builder steerBuilder = new AlertDialog.Builder(this);
                steerBuilder.setTitle("Steering Controls");
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout steeringDialog = new LinearLayout(this);
                inflater.inflate(R.layout.dialog_steering, steeringDialog);
                steerBuilder.setView(steeringDialog);
                Spinner leftSpinner = steeringDialog.findViewById(R.id.lspin);
                Spinner rightSpinner = steeringDialog.findViewById(R.id.rspin);

                final ArrayList<KeyEntry> keys = Configure.createKeyCodes();
                SpinnerItemAdapter keyAdapter = new SpinnerItemAdapter(this, keys);
                leftSpinner.setAdapter(keyAdapter);
                // Spinner defaults are positions in the key list: 2 on the left and 4 on the
                // right. The pad dialogs below also use 1 for up and 3 for down.
                leftSpinner.setSelection(2);
                rightSpinner.setAdapter(keyAdapter);
                rightSpinner.setSelection(4);

                final ControlButton left = new ControlButton(DesignActivity.this);
                left.type = 19;
                left.setText(now + "");
                AbsoluteLayout.LayoutParams leftParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton right = new ControlButton(DesignActivity.this);

                right.type = 20;
                right.setText(now + "");
                AbsoluteLayout.LayoutParams rightParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                right.setLayoutParams(rightParams);
                left.setLayoutParams(leftParams);

                // On OK, the wheel is placed 25 px from the bottom right corner: with 160 dp as
                // 320 px on 1920 by 1080, it lands at (1575, 735).
                steerBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        left.keyCode = keys.get(leftSpinner.getSelectedItemPosition()).keyCode;
                        right.keyCode = keys.get(rightSpinner.getSelectedItemPosition()).keyCode;

                        ControlButton steering = new ControlButton(DesignActivity.this);
                        steering.type = 5;

                        steering.setText(now + "");
                        steering.setTextColor(Color.TRANSPARENT);
                        steering.setBackgroundResource(R.drawable.steering_wheel);
                        steering.normalBackground="steering_wheel";
                        steering.pressedBackground="steering_wheel";

                        canvasLayout.addView(left);
                        canvasLayout.addView(right);

                        AbsoluteLayout.LayoutParams steeringParams = new AbsoluteLayout.LayoutParams(
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                screenWidth - (int) ControlActivity.dpToPx(DesignActivity.this, 160) - 25,
                                screenHeight - (int) ControlActivity.dpToPx(DesignActivity.this, 160) - 25);
                        steering.buttonWidth = steeringParams.width;
                        steering.buttonHeight = steeringParams.height;
                        canvasLayout.addView(steering, steeringParams);

                    }
                });
                steerBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                steerBuilder.show();
                break;

            // Builds a button group from helpers of types -12 to -15, which share one off-canvas
            // params object, and a 160 dp main of type -1 at (30, 200). Everything is added, and
            // the group id set, only on OK.
            case R.id.AddBtnGrp:
                AbsoluteLayout.LayoutParams groupParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton btntop = new ControlButton(this);
                btntop.type = -12;

                final ControlButton btnbottom = new ControlButton(this);
                btnbottom.type = -14;

                final ControlButton btnleft = new ControlButton(this);
                btnleft.type = -13;

                final ControlButton btnright = new ControlButton(this);
                btnright.type = -15;

                final AlertDialog.Builder btnGrpBuilder = new AlertDialog.Builder(this);
                btnGrpBuilder.setTitle("Action Buttons");
                LayoutInflater groupInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout groupLayout = new LinearLayout(this);
                groupInflater.inflate(R.layout.dialog_ocombo, groupLayout);
                btnGrpBuilder.setView(groupLayout);
                final Spinner groupRightSpinner = groupLayout.findViewById(R.id.dj_right_spn);
                final Spinner groupLeftSpinner = groupLayout.findViewById(R.id.dj_left_spn);
                final Spinner groupUpSpinner = groupLayout.findViewById(R.id.dj_up_spn);
                final Spinner groupDownSpinner = groupLayout.findViewById(R.id.dj_down_spn);

                final ArrayList<KeyEntry> keyList = Configure.createKeyCodes();
                SpinnerItemAdapter keyListAdapter = new SpinnerItemAdapter(this, keyList);
                groupLeftSpinner.setAdapter(keyListAdapter);
                groupLeftSpinner.setSelection(2);
                groupRightSpinner.setAdapter(keyListAdapter);
                groupRightSpinner.setSelection(4);
                groupUpSpinner.setAdapter(keyListAdapter);
                groupUpSpinner.setSelection(1);
                groupDownSpinner.setAdapter(keyListAdapter);
                groupDownSpinner.setSelection(3);

                btnGrpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each spinner position is turned back into a key code through the same
                        // list the adapter shows.
                        btnleft.keyCode = keyList.get(groupLeftSpinner.getSelectedItemPosition()).keyCode;
                        btnleft.setText(now + "");
                        btnright.keyCode = keyList.get(groupRightSpinner.getSelectedItemPosition()).keyCode;
                        btnright.setText(now + "");
                        btntop.keyCode = keyList.get(groupUpSpinner.getSelectedItemPosition()).keyCode;
                        btntop.setText(now + "");
                        btnbottom.keyCode = keyList.get(groupDownSpinner.getSelectedItemPosition()).keyCode;
                        btnbottom.setText(now + "");

                        btnright.normalBackground="btn_right";
                        btnright.pressedBackground="btn_right_pressed";
                        btntop.normalBackground="btn_up";
                        btntop.pressedBackground="btn_up_pressed";
                        btnleft.normalBackground="btn_left";
                        btnleft.pressedBackground="btn_left_pressed";
                        btnbottom.normalBackground="btn_down";
                        btnbottom.pressedBackground="btn_down_pressed";
                        canvasLayout.addView(btntop, groupParams);
                        canvasLayout.addView(btnbottom, groupParams);
                        canvasLayout.addView(btnleft, groupParams);
                        canvasLayout.addView(btnright, groupParams);

                        AbsoluteLayout.LayoutParams mainParams = new AbsoluteLayout.LayoutParams(
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160), (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                30, 200);

                        final ControlButton groupMain = new ControlButton(DesignActivity.this);
                        groupMain.setText(now + "");
                        groupMain.setLayoutParams(mainParams);
                        groupMain.type = -1;

                        groupMain.setTextColor(Color.TRANSPARENT);
                        groupMain.setBackgroundResource(R.drawable.joysticbtnscolored);
                        groupMain.normalBackground="joysticbtnscolored";
                        groupMain.pressedBackground="joysticbtnscolored";
                        groupMain.setTextColor(Color.TRANSPARENT);
                        groupMain.buttonWidth = mainParams.width;
                        groupMain.buttonHeight = mainParams.height;
                        canvasLayout.addView(groupMain);
                    }
                });
                btnGrpBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                btnGrpBuilder.show();
                break;

            // Same flow as the button group, but with overlapping helper types -8 to -11 and a
            // main of type 0 with the jbtns image.
            case R.id.Add4overlapBtn:
                AbsoluteLayout.LayoutParams overlapParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton overlapTop = new ControlButton(this);

                overlapTop.type = -8;

                final ControlButton overlapBottom = new ControlButton(this);
                overlapBottom.type = -10;

                final ControlButton overlapLeft = new ControlButton(this);
                overlapLeft.type = -9;

                final ControlButton overlapRight = new ControlButton(this);
                overlapRight.type = -11;

                final AlertDialog.Builder overlapBuilder = new AlertDialog.Builder(this);

                overlapBuilder.setTitle("Action Buttons");
                LayoutInflater overlapInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout overlapLayout = new LinearLayout(this);
                overlapInflater.inflate(R.layout.dialog_ocombo, overlapLayout);
                overlapBuilder.setView(overlapLayout);
                final Spinner overlapRightSpinner = overlapLayout.findViewById(R.id.dj_right_spn);
                final Spinner overlapLeftSpinner = overlapLayout.findViewById(R.id.dj_left_spn);
                final Spinner overlapUpSpinner = overlapLayout.findViewById(R.id.dj_up_spn);
                final Spinner overlapDownSpinner = overlapLayout.findViewById(R.id.dj_down_spn);

                final ArrayList<KeyEntry> overlapKeys = Configure.createKeyCodes();
                SpinnerItemAdapter overlapKeyAdapter = new SpinnerItemAdapter(this, overlapKeys);
                overlapLeftSpinner.setAdapter(overlapKeyAdapter);
                overlapLeftSpinner.setSelection(2);
                overlapRightSpinner.setAdapter(overlapKeyAdapter);
                overlapRightSpinner.setSelection(4);
                overlapUpSpinner.setAdapter(overlapKeyAdapter);
                overlapUpSpinner.setSelection(1);
                overlapDownSpinner.setAdapter(overlapKeyAdapter);
                overlapDownSpinner.setSelection(3);

                overlapBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        overlapLeft.keyCode = overlapKeys.get(overlapLeftSpinner.getSelectedItemPosition()).keyCode;
                        overlapLeft.setText(now + "");
                        overlapRight.keyCode = overlapKeys.get(overlapRightSpinner.getSelectedItemPosition()).keyCode;
                        overlapRight.setText(now + "");
                        overlapTop.keyCode = overlapKeys.get(overlapUpSpinner.getSelectedItemPosition()).keyCode;
                        overlapTop.setText(now + "");
                        overlapBottom.keyCode = overlapKeys.get(overlapDownSpinner.getSelectedItemPosition()).keyCode;
                        overlapBottom.setText(now + "");
                        overlapRight.normalBackground="btn_right";
                        overlapRight.pressedBackground="btn_right_pressed";
                        overlapTop.normalBackground="btn_up";
                        overlapTop.pressedBackground="btn_up_pressed";
                        overlapLeft.normalBackground="btn_left";
                        overlapLeft.pressedBackground="btn_left_pressed";
                        overlapBottom.normalBackground="btn_down";
                        overlapBottom.pressedBackground="btn_down_pressed";

                        canvasLayout.addView(overlapTop, overlapParams);
                        canvasLayout.addView(overlapBottom, overlapParams);
                        canvasLayout.addView(overlapLeft, overlapParams);
                        canvasLayout.addView(overlapRight, overlapParams);

                        AbsoluteLayout.LayoutParams mainParams = new AbsoluteLayout.LayoutParams(
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160), (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                30, 200);

                        final ControlButton overlapMain = new ControlButton(DesignActivity.this);
                        overlapMain.setText(now + "");
                        overlapMain.setLayoutParams(mainParams);
                        overlapMain.type = 0;

                        overlapMain.setTextColor(Color.TRANSPARENT);
                        overlapMain.setBackgroundResource(R.drawable.jbtns);
                        overlapMain.normalBackground="jbtns";
                        overlapMain.pressedBackground="jbtns";
                        overlapMain.setTextColor(Color.TRANSPARENT);
                        overlapMain.buttonWidth = mainParams.width;
                        overlapMain.buttonHeight = mainParams.height;
                        canvasLayout.addView(overlapMain);
                    }
                });
                overlapBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                overlapBuilder.show();
                break;

            // Same flow again, with helper types -12 to -15, arrow images on the helpers and a
            // main of type -1 with the directionarrows image.
            case R.id.Add4comboBtn:

                AbsoluteLayout.LayoutParams comboParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton comboTop = new ControlButton(this);

                comboTop.type = -12;

                final ControlButton comboBottom = new ControlButton(this);
                comboBottom.type = -14;

                final ControlButton comboLeft = new ControlButton(this);
                comboLeft.type = -13;

                final ControlButton comboRight = new ControlButton(this);
                comboRight.type = -15;

                final AlertDialog.Builder comboBuilder = new AlertDialog.Builder(this);

                comboBuilder.setTitle("Action Buttons");
                LayoutInflater comboInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout comboLayout = new LinearLayout(this);
                comboInflater.inflate(R.layout.dialog_ocombo, comboLayout);
                comboBuilder.setView(comboLayout);
                final Spinner comboRightSpinner = comboLayout.findViewById(R.id.dj_right_spn);
                final Spinner comboLeftSpinner = comboLayout.findViewById(R.id.dj_left_spn);
                final Spinner comboUpSpinner = comboLayout.findViewById(R.id.dj_up_spn);
                final Spinner comboDownSpinner = comboLayout.findViewById(R.id.dj_down_spn);

                final ArrayList<KeyEntry> comboKeys = Configure.createKeyCodes();
                SpinnerItemAdapter comboKeyAdapter = new SpinnerItemAdapter(this,comboKeys);
                comboLeftSpinner.setAdapter(comboKeyAdapter);
                comboLeftSpinner.setSelection(2);
                comboRightSpinner.setAdapter(comboKeyAdapter);
                comboRightSpinner.setSelection(4);
                comboUpSpinner.setAdapter(comboKeyAdapter);
                comboUpSpinner.setSelection(1);
                comboDownSpinner.setAdapter(comboKeyAdapter);
                comboDownSpinner.setSelection(3);

                comboBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        comboLeft.keyCode = comboKeys.get(comboLeftSpinner.getSelectedItemPosition()).keyCode;
                        comboLeft.setText(now + "");
                        comboRight.keyCode = comboKeys.get(comboRightSpinner.getSelectedItemPosition()).keyCode;
                        comboRight.setText(now + "");
                        comboTop.keyCode = comboKeys.get(comboUpSpinner.getSelectedItemPosition()).keyCode;
                        comboTop.setText(now + "");
                        comboBottom.keyCode = comboKeys.get(comboDownSpinner.getSelectedItemPosition()).keyCode;
                        comboBottom.setText(now + "");
                        comboRight.normalBackground="arrow_right";
                        comboRight.pressedBackground="arrow_right_pressed";
                        comboTop.normalBackground="arrow_up";
                        comboTop.pressedBackground="arrow_up_pressed";
                        comboLeft.normalBackground="arrow_left";
                        comboLeft.pressedBackground="arrow_left_pressed";
                        comboBottom.normalBackground="arrow_bottom";
                        comboBottom.pressedBackground="arrow_down_pressed";
                        canvasLayout.addView(comboTop, comboParams);
                        canvasLayout.addView(comboBottom, comboParams);
                        canvasLayout.addView(comboLeft, comboParams);
                        canvasLayout.addView(comboRight, comboParams);

                        AbsoluteLayout.LayoutParams mainParams = new AbsoluteLayout.LayoutParams(
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160), (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                30, 200);

                        final ControlButton comboMain = new ControlButton(DesignActivity.this);
                        comboMain.setText(now + "");
                        comboMain.setLayoutParams(mainParams);

                        comboMain.buttonWidth = mainParams.width;
                        comboMain.buttonHeight = mainParams.height;
                        comboMain.type = -1;

                        comboMain.setBackgroundResource(R.drawable.directionarrows);
                        comboMain.normalBackground="directionarrows";
                        comboMain.pressedBackground="directionarrows";
                        comboMain.setTextColor(Color.TRANSPARENT);
                        canvasLayout.addView(comboMain);
                    }
                });
                comboBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                comboBuilder.show();
                break;

            // The joystick uses helper types 15 to 18, the joystick dialog layout, and a 160 dp
            // main of type 4 at (30, 200). Unlike the toolbar path, the main is not shrunk to 95
            // dp, and its helpers get no image names.
            case R.id.AddJoysticBtn:
                AbsoluteLayout.LayoutParams joystickParams = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton joystickTop = new ControlButton(DesignActivity.this);
                joystickTop.type = 16;

                final ControlButton joystickBottom = new ControlButton(DesignActivity.this);
                joystickBottom.type = 15;

                final ControlButton joystickLeft = new ControlButton(DesignActivity.this);
                joystickLeft.type = 17;

                final ControlButton joystickRight = new ControlButton(DesignActivity.this);
                joystickRight.type = 18;

                AlertDialog.Builder joystickBuilder = new AlertDialog.Builder(this);

                joystickBuilder.setTitle("Joystic Controls");
                LayoutInflater joystickInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout joystickLayout = new LinearLayout(this);
                joystickInflater.inflate(R.layout.dialog_joystic, joystickLayout);
                joystickBuilder.setView(joystickLayout);
                final Spinner joystickRightSpinner = joystickLayout.findViewById(R.id.dj_right_spn);
                final Spinner joystickLeftSpinner = joystickLayout.findViewById(R.id.dj_left_spn);
                final Spinner joystickUpSpinner = joystickLayout.findViewById(R.id.dj_up_spn);
                final Spinner joystickDownSpinner = joystickLayout.findViewById(R.id.dj_down_spn);

                final ArrayList<KeyEntry> joystickKeys = Configure.createKeyCodes();
                SpinnerItemAdapter joystickKeyAdapter = new SpinnerItemAdapter(this, joystickKeys);
                joystickLeftSpinner.setAdapter(joystickKeyAdapter);
                joystickLeftSpinner.setSelection(2);
                joystickRightSpinner.setAdapter(joystickKeyAdapter);
                joystickRightSpinner.setSelection(4);
                joystickUpSpinner.setAdapter(joystickKeyAdapter);
                joystickUpSpinner.setSelection(1);
                joystickDownSpinner.setAdapter(joystickKeyAdapter);
                joystickDownSpinner.setSelection(3);

                joystickBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        joystickLeft.keyCode = joystickKeys.get(joystickLeftSpinner.getSelectedItemPosition()).keyCode;
                        joystickLeft.setText(now + "");
                        joystickRight.keyCode = joystickKeys.get(joystickRightSpinner.getSelectedItemPosition()).keyCode;
                        joystickRight.setText(now + "");
                        joystickTop.keyCode = joystickKeys.get(joystickUpSpinner.getSelectedItemPosition()).keyCode;
                        joystickTop.setText(now + "");
                        joystickBottom.keyCode = joystickKeys.get(joystickDownSpinner.getSelectedItemPosition()).keyCode;
                        joystickBottom.setText(now + "");

                        // The four helpers again share one off-canvas params object and carry only
                        // key codes and the group id.
                        canvasLayout.addView(joystickTop, joystickParams);
                        canvasLayout.addView(joystickBottom, joystickParams);
                        canvasLayout.addView(joystickLeft, joystickParams);
                        canvasLayout.addView(joystickRight, joystickParams);

                        AbsoluteLayout.LayoutParams mainParams = new AbsoluteLayout.LayoutParams(
                                (int) ControlActivity.dpToPx(DesignActivity.this, 160), (int) ControlActivity.dpToPx(DesignActivity.this, 160),
                                30, 200);

                        final ControlButton joystickMain = new ControlButton(DesignActivity.this);
                        joystickMain.setText(now + "");
                        joystickMain.setLayoutParams(mainParams);
                        joystickMain.type = 4;

                        joystickMain.setTextColor(Color.TRANSPARENT);
                        joystickMain.setBackgroundResource(R.drawable.joystic_image1);
                        joystickMain.normalBackground="joystic_image1";
                        joystickMain.pressedBackground="joystic_image1";

                        joystickMain.buttonWidth = mainParams.width;
                        joystickMain.buttonHeight = mainParams.height;
                        canvasLayout.addView(joystickMain);
                    }
                });
                joystickBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                joystickBuilder.show();
                break;

            // A command button stores the typed text in cheatCode as type -4 and shows it as its
            // label. Blank or whitespace-only input shows a message and adds nothing.
            case R.id.AddCommandBtn:
                final ControlButton commandButton = new ControlButton(this);
                commandButton.setText("");
                AbsoluteLayout.LayoutParams commandParams = new AbsoluteLayout.LayoutParams(150, 150, 0, 0);
                commandButton.setLayoutParams(commandParams);
                commandButton.buttonWidth = commandParams.width;
                commandButton.buttonHeight = commandParams.height;
                final AlertDialog.Builder commandBuilder = new AlertDialog.Builder(this);
                commandBuilder.setTitle("Command");
                final EditText commandInput = new EditText(this);
                commandInput.setInputType(InputType.TYPE_CLASS_TEXT);
                commandBuilder.setView(commandInput);
                commandBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        commandButton.type = -4;
                        commandButton.cheatCode = commandInput.getText().toString();
                        if (commandButton.cheatCode.trim().isEmpty()) {
                            Snackbar.make(findViewById(android.R.id.content), "DOS Command not entered!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            commandButton.setText(commandButton.cheatCode);
                            commandButton.setBackgroundResource(R.drawable.black_crystal);
                            commandButton.normalBackground="black_crystal";
                            commandButton.pressedBackground="black_rectangle_pressed";
                            canvasLayout.addView(commandButton);
                        }
                    }
                });
                commandBuilder.show();
                break;

            // A cheat code button follows the same pattern with type 6 and a size of 150 by 75 px.
            case R.id.AddCheatBtn:
                final ControlButton cheatButton = new ControlButton(this);
                cheatButton.setText("");
                AbsoluteLayout.LayoutParams cheatParams = new AbsoluteLayout.LayoutParams(150, 75, 0, 0);
                cheatButton.setLayoutParams(cheatParams);
                cheatButton.buttonWidth = cheatParams.width;
                cheatButton.buttonHeight = cheatParams.height;
                final AlertDialog.Builder cheatBuilder = new AlertDialog.Builder(this);
                cheatBuilder.setTitle("Cheat Code");

                final EditText cheatInput = new EditText(this);
                cheatInput.setInputType(InputType.TYPE_CLASS_TEXT);
                cheatBuilder.setView(cheatInput);

                cheatBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cheatButton.type = 6;
                        cheatButton.cheatCode = cheatInput.getText().toString();
                        if (cheatButton.cheatCode.trim().isEmpty()) {
                            Snackbar.make(findViewById(android.R.id.content), "Cheatcode not entered!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            cheatButton.setText(cheatButton.cheatCode);
                            cheatButton.setBackgroundResource(R.drawable.black_rectangle_bgd);
                            cheatButton.normalBackground="black_rectangle_bgd";
                            cheatButton.pressedBackground="black_rectangle_pressed";
                            canvasLayout.addView(cheatButton);
                        }
                    }
                });

                cheatBuilder.show();
                break;

            // Adds two controls on OK, both carrying the id now. One is an accelerator of type
            // -17, 100 by 200 px at x 120 on the bottom edge, with the chosen key. The other is a
            // gear of type -16, 100 by 300 px against the right edge at the top.
            case R.id.AddGear:
                AlertDialog.Builder gearBuilder = new AlertDialog.Builder(this);
                gearBuilder.setTitle("Select Action");

                LayoutInflater gearInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout gearLayout = new LinearLayout(this);
                gearInflater.inflate(R.layout.gear_input, gearLayout);
                gearBuilder.setView(gearLayout);

                Spinner accSpinner = gearLayout.findViewById(R.id.gi_accelerate_spn);

                final ArrayList<KeyEntry> gearKeys = Configure.createKeyCodes();
                SpinnerItemAdapter gearKeyAdapter = new SpinnerItemAdapter(this, gearKeys);
                accSpinner.setAdapter(gearKeyAdapter);
                accSpinner.setSelection(1);

                gearBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ControlButton acc = new ControlButton(DesignActivity.this);
                        acc.setText("");
                        AbsoluteLayout.LayoutParams accParams = new AbsoluteLayout.LayoutParams(
                                100, 200, 120, screenHeight - 200);
                        acc.setLayoutParams(accParams);
                        acc.type = -17;

                        acc.setBackgroundResource(R.drawable.acc1);

                        acc.normalBackground="acc1";
                        acc.pressedBackground="acc1_pressed";
                        acc.keyCode = gearKeys.get(accSpinner.getSelectedItemPosition()).keyCode;

                        acc.setTextColor(Color.TRANSPARENT);
                        acc.textColor = Color.TRANSPARENT;
                        acc.setText(now + "");

                        acc.buttonWidth = accParams.width;
                        acc.buttonHeight = accParams.height;
                        canvasLayout.addView(acc);

                        final ControlButton gear = new ControlButton(DesignActivity.this);
                        gear.setText("");
                        AbsoluteLayout.LayoutParams gearParams = new AbsoluteLayout.LayoutParams(
                                100, 300, screenWidth - 100, 0);
                        gear.setLayoutParams(gearParams);
                        gear.type = -16;

                        gear.setBackgroundResource(R.drawable.gear_bg);

                        gear.normalBackground="gear_bg";
                        gear.setTextColor(Color.TRANSPARENT);
                        gear.setText(now + "");
                        gear.buttonWidth = 100;
                        gear.buttonHeight = 300;
                        canvasLayout.addView(gear);
                    }
                });
                gearBuilder.show();
                break;

            // Shares the touchpad flag with the mouse item and the toolbar icons. The screen is
            // half the canvas at (0, 0), so 960 by 540 on 1920 by 1080, with the same four
            // off-canvas helpers and key codes as the toolbar path.
            case R.id.AddScreen:
                if (isTouchpadInUse) {
                    Snackbar.make(findViewById(android.R.id.content), "Touchpad/Screen is already present!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return true;
                }

                final ControlButton screenButton = new ControlButton(this);
                screenButton.setText("");
                AbsoluteLayout.LayoutParams screenParams = new AbsoluteLayout.LayoutParams(
                        screenWidth / 2,
                        screenHeight / 2,
                        0,
                        0);
                screenButton.buttonWidth = screenParams.width;
                screenButton.buttonHeight = screenParams.height;
                screenButton.setLayoutParams(screenParams);
                screenButton.type = 8;
                screenButton.setText(now + "");
                screenButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen));
                screenButton.normalBackground="screen";
                screenButton.pressedBackground="screen";
                screenButton.setTextColor(Color.TRANSPARENT);

                //Rubberband Bars
                final ControlButton rubberbandLeft = new ControlButton(DesignActivity.this);
                rubberbandLeft.type = 9;
                rubberbandLeft.setText(now + "");
                AbsoluteLayout.LayoutParams rublp = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton rubberbandRight = new ControlButton(DesignActivity.this);
                rubberbandRight.type = 10;
                rubberbandRight.setText(now + "");
                AbsoluteLayout.LayoutParams rublp1 = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                rubberbandRight.setLayoutParams(rublp1);
                rubberbandLeft.setLayoutParams(rublp);

                canvasLayout.addView(rubberbandLeft);
                rubberbandLeft.keyCode = 1;
                rubberbandRight.keyCode = 2;

                canvasLayout.addView(rubberbandRight);

                //Scrolling strips
                final ControlButton scrollingTop = new ControlButton(DesignActivity.this);
                scrollingTop.type = 11;
                scrollingTop.setText(now + "");

                final ControlButton scrollingBottom = new ControlButton(DesignActivity.this);
                scrollingBottom.type = 12;
                scrollingBottom.setText(now + "");

                scrollingTop.setLayoutParams(rublp1);
                scrollingBottom.setLayoutParams(rublp);

                canvasLayout.addView(scrollingBottom);
                scrollingBottom.keyCode = 9998;
                scrollingTop.keyCode = 9999;
                canvasLayout.addView(scrollingTop);

                // The screen itself is added after its helpers, and only then is the flag set.
                canvasLayout.addView(screenButton);
                isTouchpadInUse = true;
                break;

            // The media player is screenWidth/1.75 wide, truncated (1920 gives 1097 px), and one
            // toolbar high at (0, 0).
            case R.id.AddMediaBtn:
                final ControlButton mediaButton = new ControlButton(this);
                mediaButton.setText("");
                mediaButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
                        (int) (screenWidth / 1.75f), toolbarSize, 0, 0));

                mediaButton.type = -2;
                mediaButton.normalBackground="media_player";
                mediaButton.pressedBackground="media_player";
                mediaButton.setBackgroundResource(R.drawable.media_player);
                mediaButton.buttonWidth = (int) (screenWidth / 1.75f);
                mediaButton.buttonHeight = toolbarSize;
                canvasLayout.addView(mediaButton);
                break;

            // Adds a touchpad of type 7, a third of the canvas each way at (10, 10), with its
            // helpers, then asks for the mouse mode right away.
            case R.id.mouse:
                if (isTouchpadInUse) {
                    Snackbar.make(findViewById(android.R.id.content), "Touchpad/Screen is already present!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return true;
                }

                final ControlButton mouseButton = new ControlButton(this);

                mouseButton.setText("");
                AbsoluteLayout.LayoutParams mouseParams = new AbsoluteLayout.LayoutParams(
                        screenWidth / 3,
                        screenHeight / 3,
                        10,
                        10);
                mouseButton.setLayoutParams(mouseParams);
                mouseButton.type = 7;
                mouseButton.setText(now + "");
                mouseButton.setTextColor(Color.TRANSPARENT);

                //Rubberband
                final ControlButton rubberbandLeft1 = new ControlButton(DesignActivity.this);
                rubberbandLeft1.type = 9;
                rubberbandLeft1.setText(now + "");
                AbsoluteLayout.LayoutParams rublp2 = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                final ControlButton rubberbandRight1 = new ControlButton(DesignActivity.this);
                rubberbandRight1.type = 10;
                rubberbandRight1.setText(now + "");
                AbsoluteLayout.LayoutParams rublp3 = new AbsoluteLayout.LayoutParams(
                        10, 10, -20, -20);

                rubberbandRight1.setLayoutParams(rublp3);
                rubberbandLeft1.setLayoutParams(rublp2);

                // The helpers are added in a different order than in the toolbar path, but each
                // still gets key code 1, 2, 9998 or 9999 before any save can run.
                canvasLayout.addView(rubberbandLeft1);
                rubberbandLeft1.keyCode = 1;
                rubberbandRight1.keyCode = 2;

                canvasLayout.addView(rubberbandRight1);

                //Scrolling strips
                final ControlButton scrollingTop1 = new ControlButton(DesignActivity.this);
                scrollingTop1.type = 11;
                scrollingTop1.setText(now + "");

                final ControlButton scrollingBottom1 = new ControlButton(DesignActivity.this);
                scrollingBottom1.type = 12;
                scrollingBottom1.setText(now + "");

                scrollingTop1.setLayoutParams(rublp3);
                scrollingBottom1.setLayoutParams(rublp2);

                canvasLayout.addView(scrollingBottom1);
                scrollingBottom1.keyCode = 9998;
                scrollingTop1.keyCode = 9999;
                canvasLayout.addView(scrollingTop1);

                mouseButton.setBackgroundResource(R.drawable.touchpadgeneric);
                mouseButton.normalBackground="touchpadgeneric";
                mouseButton.pressedBackground="touchpadgeneric";
                mouseButton.setTextColor(Color.TRANSPARENT);

                mouseButton.buttonWidth = mouseParams.width;
                mouseButton.buttonHeight = mouseParams.height;
                canvasLayout.addView(mouseButton);
                isTouchpadInUse = true;
                showMouseModeDialog(mouseButton);
                break;

            // The sensor dialog picks the two key codes; addSensorButtons does all the adding on
            // OK, and Cancel adds nothing.
            case R.id.sensor:
                if (isSensorInUse) {
                    Snackbar.make(findViewById(android.R.id.content), "G-Sensor already in use !", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return true;
                }

                AlertDialog.Builder gsensorBuilder = new AlertDialog.Builder(this);
                gsensorBuilder.setTitle("Sensor Controls");

                LayoutInflater sensorInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout sensorLayout = new LinearLayout(this);

                sensorInflater.inflate(R.layout.dialog_sensor, sensorLayout);
                gsensorBuilder.setView(sensorLayout);

                Spinner lSpinner = sensorLayout.findViewById(R.id.lspin);
                Spinner rSpinner = sensorLayout.findViewById(R.id.rspin);

                final ArrayList<KeyEntry> sensorKeys = Configure.createKeyCodes();
                SpinnerItemAdapter keysAdapter = new SpinnerItemAdapter(this, sensorKeys);
                lSpinner.setAdapter(keysAdapter);
                lSpinner.setSelection(2);
                rSpinner.setAdapter(keysAdapter);
                rSpinner.setSelection(4);

                final ControlButton sleft = new ControlButton(DesignActivity.this);
                sleft.type = 13;
                sleft.setText(now + "");
                AbsoluteLayout.LayoutParams sleftp = new AbsoluteLayout.LayoutParams(10, 10, -20, -20);

                final ControlButton sright = new ControlButton(DesignActivity.this);
                sright.type = 14;
                sright.setText(now + "");
                AbsoluteLayout.LayoutParams srightp = new AbsoluteLayout.LayoutParams(10, 10, -20, -20);

                sright.setLayoutParams(srightp);
                sleft.setLayoutParams(sleftp);

                gsensorBuilder.setPositiveButton("OK", (dialog, which) -> {
                            addSensorButtons(sleft, sensorKeys, lSpinner, sright, rSpinner, dialog, which);
                        }
                );

                gsensorBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.cancel();
                        }
                );
                gsensorBuilder.show();
                break;

            // With a name, the stored rows are deleted and each ControlButton child is written
            // again, with ids counted from 1 and the current screen size, so loadSavedDesign can
            // scale the design to a different screen.
            case R.id.save:
                if (currentDesignName != null) {
                    // Taken off the canvas before any rows are written.
                    canvasLayout.removeView(deletePointButton);
                    designStore.deleteConfiguration(currentDesignName);

                    try {
                        //child of absolutelayout are the buttons
                        for (int i = 0, controlId = 0; i < canvasLayout.getChildCount(); i++) {
                            if (canvasLayout.getChildAt(i) instanceof ControlButton) {
                                designStore.insertControl(currentDesignName, ++controlId,
                                        (ControlButton) canvasLayout.getChildAt(i),screenWidth, screenHeight);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    isSaved = true;
                    Snackbar.make(findViewById(android.R.id.content), "Design " + currentDesignName + " saved successfully!", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    // When the save came from the exit prompt, the screen leaves through the base
                    // onBackPressed, which skips this class's own prompt.
                    if (isExiting) {
                        super.onBackPressed();
                    }
                    break;
                }
                //without a name, saving falls through to "save as"

            case R.id.saveas:
                // Asks for a new name. Blank names and names already stored are refused with a
                // message. Otherwise the name becomes currentDesignName, so a later Save
                // overwrites the same design, and the controls are written with ids counted from
                // 0.
                try {
                    canvasLayout.removeView(deletePointButton);
                    final AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
                    nameBuilder.setTitle("Controller Name");
                    final EditText nameInput = new EditText(this);
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameBuilder.setView(nameInput);
                    nameBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String configurationName = nameInput.getText().toString();
                            try {
                                // Opened here because save as can be the first database use, when
                                // the screen was not opened for editing.
                                designStore.openDatabase();
                            } catch (Exception e) {

                            }
                            if (configurationName == null || configurationName.trim().isEmpty()) {
                                Snackbar.make(findViewById(android.R.id.content), "Please enter a name for the Controller", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else if (designStore.hasConfiguration(configurationName)) {
                                Snackbar.make(findViewById(android.R.id.content), "Controller " + configurationName + " Controller Already Exists", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            } else {
                                currentDesignName = configurationName;
                                try {
                                    for (int i = 0, controlId = 0; i < canvasLayout.getChildCount(); i++) {
                                        if (canvasLayout.getChildAt(i) instanceof ControlButton) {
                                            designStore.insertControl(currentDesignName,
                                                    controlId,(ControlButton) canvasLayout.getChildAt(i), screenWidth, screenHeight);
                                            controlId++;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                isSaved = true;
                                // Leaving goes through the base onBackPressed for the same reason
                                // as in Save.
                                if (isExiting)
                                    DesignActivity.super.onBackPressed();
                                Snackbar.make(findViewById(android.R.id.content), "Controller " + currentDesignName + " saved successfully!", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        }
                    });
                    // Cancelling the name clears isExiting, so a later save does not close the
                    // screen.
                    nameBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                        isExiting = false;
                        dialog.cancel();
                    });
                    nameBuilder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Opens the image picker with request code 2; onActivityResult sends the chosen image
            // to startCrop.
            case R.id.customize:
                BackgroundHelper.openImagePicker(this, 2);
                break;
        }
        return true;
    }

    /**
     * Being static, it reaches a Context through instance, the newest screen. The radio buttons
     * show the mode in the pad's cheatCode, "1" as absolute and anything else as normal. The
     * listener, attached after the initial check, writes "0" or "1" back as soon as the choice
     * changes, and OK only closes the dialog. Both image names are also reset to the touchpad
     * image.
     */
    public static void showMouseModeDialog(final ControlButton mouseButton){
        LayoutInflater mouseInflater = (LayoutInflater) instance.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout mouseLayout = new LinearLayout(instance);
        mouseInflater.inflate(R.layout.mouse_mode_select, mouseLayout);
        AlertDialog.Builder mouseBuilder = new AlertDialog.Builder(instance);
        mouseBuilder.setView(mouseLayout);

        RadioGroup modeRadioGroup = mouseLayout.findViewById(R.id.mms_radiogroup);
        RadioButton normalRadio = mouseLayout.findViewById(R.id.mms_radio_normal);
        RadioButton absoluteRadio = mouseLayout.findViewById(R.id.mms_radio_absolute);

        mouseButton.pressedBackground="touchpadgeneric";
        mouseButton.normalBackground="touchpadgeneric";

        //clear before the stored mode is applied
        modeRadioGroup.clearCheck();

        if (mouseButton.cheatCode.equalsIgnoreCase("1")) {
            absoluteRadio.setChecked(true);
        } else {
            normalRadio.setChecked(true);
        }

        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.mms_radio_normal) {
                    mouseButton.cheatCode = "0";
                } else {
                    mouseButton.cheatCode = "1";
                }
            }
        });

        mouseBuilder.setView(mouseLayout);
        mouseBuilder.setPositiveButton("OK", null);
        mouseBuilder.show();
    }

    /**
     * Waits for the ad view's first layout so its width is known, then centres it: on a 1920 px
     * canvas, a 640 px ad is placed at x 640. The request is built and stored before the ad-free
     * check and checkConnectionAndLoadAd reuses it; in ad-free mode nothing is loaded.
     */
    private void loadAd() {
        adView = findViewById(R.id.ad_adView);
        adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adView.removeOnLayoutChangeListener(this);
                adView.setX(screenWidth / 2 - adView.getWidth() / 2);
                adRequestBuilder = new AdRequest.Builder();
                adRequest = adRequestBuilder.build();
                if (AppUtils.isAdFree(DesignActivity.this)) return;

                adView.loadAd(adRequest);
            }
        });

    }

    /**
     * The crop output goes to a new file with a random UUID name in the background images folder,
     * fixed to a 16:9 ratio. The result comes back to onActivityResult under UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri uri) {
        String fileName = UUID.randomUUID().toString();
        UCrop.of(uri, Uri.fromFile(new File(AppUtils.getBkgImagesDir(this), fileName)))
                .withAspectRatio(16f,9f)
                .start(this);
    }

    /**
     * Applies the extras returned by the button editor to editedView. Missing position and size
     * extras become 0, while a missing key code, colour or text size keeps the view's current
     * value. The new size then passes through clampSize, which also applies it to the view.
     */
    private void applyEditedButton(Intent data){
        int x = data.getIntExtra("x", 0);
        int y = data.getIntExtra("y", 0);

        int width = data.getIntExtra("w", 0);
        int height = data.getIntExtra("h", 0);

        int keyCode = data.getIntExtra("code", ((ControlButton) editedView).keyCode);
        String label = data.getStringExtra("l");

        String normalBackground = data.getStringExtra("normal");
        String pressedBackground = data.getStringExtra("pressed");
        int color = data.getIntExtra("textColor", ((ControlButton) editedView).getCurrentTextColor());
        ((ControlButton) editedView).normalBackground=normalBackground;

        //these control types are kept square
        int type=((ControlButton) editedView).type;

        // Types -3, 2, -1, 0, 4 and 5 stay square by taking the smaller side: 200 by 150 becomes
        // 150 by 150.
        if(type==-3 ||
                type==2 ||
                type==-1 ||
                type==0 ||
                type==4 ||
                type==5) {
            if(width<height)
                height=width;
            else width=height;
        }

        // getIdentifier returns 0 for an unknown name, which leaves the view with no background.
        editedView.setBackgroundResource(getResources().getIdentifier(normalBackground, "drawable", getPackageName()));
        ((ControlButton) editedView).cheatCode = data.getStringExtra("chcode");
        ((ControlButton) editedView).pressedBackground=pressedBackground;

        ((ControlButton) editedView).setTextColor(color);
        ((ControlButton) editedView).textColor = color;

        ((ControlButton) editedView).textSize = data.getFloatExtra("txtSize", ((ControlButton) editedView).textSize);
        ((ControlButton) editedView).setTextSize(TypedValue.COMPLEX_UNIT_SP, ((ControlButton) editedView).textSize);
        ((TextView) editedView).setText(label);
        // A type 6 cheat code button keeps its key code whatever the editor returned.
        if (((ControlButton) editedView).type != 6)
            ((ControlButton) editedView).keyCode = keyCode;
        // The combo extra is a comma list: the group id, then key codes for left, right, up and
        // down. Each canvas control whose text equals the id gets the code for its role; for
        // "12345,37,39,38,40", the up helpers of types -12, -8 and 16 get 38. Group members of any
        // other type, such as the main control, only have their text hidden. A non-numeric code
        // throws from parseInt.
        if (data.getStringExtra("combo_info_id_LRUD") != null) {
            String[] comboInfo = data.getStringExtra("combo_info_id_LRUD").split(",");
            for (int i = 0; i < canvasLayout.getChildCount(); i++) {
                View child = canvasLayout.getChildAt(i);
                if (child instanceof ControlButton) {
                    ControlButton btn = (ControlButton) child;
                    if (btn.getText().toString().equalsIgnoreCase(comboInfo[0])) {
                        switch (btn.type) {
                            case -12:
                            case -8:
                                btn.keyCode = Integer.parseInt(comboInfo[3]);
                                break;
                            case -14:
                            case -10:
                                btn.keyCode = Integer.parseInt(comboInfo[4]);
                                break;
                            case -13:
                            case -9:
                                btn.keyCode = Integer.parseInt(comboInfo[1]);
                                break;
                            case -15:
                            case -11:
                                btn.keyCode = Integer.parseInt(comboInfo[2]);
                                break;

                            case 13:
                            case 17:
                            case 19:
                                btn.keyCode = Integer.parseInt(comboInfo[1]);
                                break;
                            case 14:
                            case 18:
                            case 20:
                                btn.keyCode = Integer.parseInt(comboInfo[2]);
                                break;
                            case 15:
                                btn.keyCode = Integer.parseInt(comboInfo[4]);
                                break;
                            case 16:
                                btn.keyCode = Integer.parseInt(comboInfo[3]);
                                break;
                            default:
                                btn.setTextColor(Color.TRANSPARENT);
                        }
                    }
                }
            }
        }
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                width, height, x, y);

        //this routine may fail in condition where the sum of highest size specified
        //by dimens and button x,y coords is greater than screen size
        clampSize(editedView, lp);
        ((ControlButton) editedView).buttonWidth = lp.width;
        ((ControlButton) editedView).buttonHeight = lp.height;
    }

    /**
     * requestWindowFeature must come before setContentView, which is why onCreate calls this
     * first. The window then goes fullscreen with a stable layout.
     */
    private void setupFullscreen() {
        //FullScreen section
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Parses the config JSON and acts on backgroundType. "image" loads the file named by
     * backgroundValue from the background images folder onto backgroundView; "color" does nothing
     * here, and a missing or other type also does nothing. Invalid JSON is printed and ignored.
     */
    private void applyBackground(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            switch (JsonUtils.getStringOrDefault(jsonObject, "backgroundType", "")) {
                case "color":
                    break;
                case "image":
                    String path = AppUtils.getBkgImagesDir(this) + File.separator + JsonUtils.getStringOrDefault(jsonObject, "backgroundValue", "");
                    BackgroundHelper.setBackground(this, backgroundView, path);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a config control only when the loaded design had none: a type -19 control holding an
     * empty JSON object, added off the canvas at (-20, -20) so it is saved with the design.
     */
    private void ensureConfigView() {
        if (configView == null) {
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(10, 10, -20, -20);

            configView = new ControlButton(this);
            configView.type = -19;
            configView.cheatCode = new JSONObject().toString();
            canvasLayout.addView(configView, lp);
        }
    }

    /**
     * Leaves directly when isSaved is true. Otherwise it asks: Yes sets isExiting and runs the
     * save action, which leaves after a successful write or first opens the name dialog for an
     * unnamed design; No finishes without saving; Cancel keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        if (isSaved) {
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
        exitBuilder.setMessage("Do you want to save!");
        exitBuilder.setTitle("Warning");
        exitBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isExiting = true;
                handleMenuAction(R.id.save);
            }
        });
        exitBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        exitBuilder.setNeutralButton("Cancel", null);
        exitBuilder.show();
    }

    /**
     * The action bar menu uses the same resource as the popup menu, so both offer the same items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_design, menu);
        return true;
    }

    /**
     * Builds the screen in a set order: instance first for the static dialog helper, fullscreen
     * before setContentView, then views and the receiver, the first-run tutorial, the database and
     * flag resets, and initViews last because it uses contentLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setupFullscreen();
        setContentView(R.layout.activity_design);

        hasGyroscope = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        if (hasGyroscope) findViewById(R.id.ad_gyroscope_img).setVisibility(View.VISIBLE);

        canvasLayout = findViewById(R.id.ad_alayout_abs);
        backgroundView = findViewById(R.id.ad_background_view);

        //here a runtime receiver is used to capture connectivity change just to load ad
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        canvasLayout = findViewById(R.id.ad_alayout_abs);
        canvasLayout.setOnClickListener((v) -> {
            onCanvasClicked(v);
        });
        contentLayout = findViewById(R.id.ad_content_rel);

        // The "data" preferences record whether the tutorial was already shown.
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        hideNavigation = getSharedPreferences("screen", MODE_PRIVATE).getBoolean("hidenav",true);

        //first-run tutorial dialog
        if (!prefs.contains("design")) {
            // The key is written with commit before the dialog opens, so the tutorial appears only
            // on the first visit.
            prefs.edit().putBoolean("design", true).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.dialog_design_tut);
            builder.setPositiveButton("Got It", null);
            builder.show();
        }

        toolbarSize = (int) ControlActivity.dpToPx(this, 50);
        designStore = new ControlDatabase(getApplicationContext());
        // isSaved starts true, so leaving an untouched screen needs no prompt. loadSavedDesign may
        // set the flags again after layout.
        isExiting = false;
        isSensorInUse = false;
        isTouchpadInUse = false;
        isGyroscopeInUse = false;
        isSaved = true;
        initViews();
    }

    /**
     * Unregistering is wrapped because it throws if the receiver is not registered. The ad view
     * exists only once loadAd has run, and the database is closed last.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {

        }
        if (adView != null)
            adView.destroy();
        super.onDestroy();
        try {
            designStore.close();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return handleMenuAction(item.getItemId());
    }

    /**
     * adView is null until loadAd runs after the first layout, so the first pause or resume can
     * throw, which the catch absorbs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            adView.pause();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            adView.resume();
        } catch (Exception e) {

        }
    }

    /**
     * Results are used only when they carry data and RESULT_OK: request 1 is the button editor,
     * request 2 the image picker, and the crop request the cropped background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    applyEditedButton(data);
                    break;
                case 2:
                    Uri uri = data.getData();
                    if (uri != null) {
                        startCrop(uri);
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), R.string.toast_cannot_retrieve_selected_image, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    onCropResult(data);
                    break;
            }
        }
    }

    /**
     * Returns the stored file name only when the type is "image" and the value is non-empty, and
     * "" otherwise, so onCropResult deletes a file only when the old background was an image.
     */
    private String getBackgroundImageName(JSONObject jsonObject) {
        String bkgValue = JsonUtils.getStringOrDefault(jsonObject, "backgroundValue", "");
        if (bkgValue.length() > 0 && JsonUtils.getStringOrDefault(jsonObject, "backgroundType", "").equals("image")) {
            return bkgValue;
        }

        return "";
    }

    /**
     * Stores only the file name of the cropped image, for example ".../bkg/abc.jpg" gives
     * "abc.jpg". The image is applied, and then the previous background file is deleted while the
     * design has no name yet, as no stored design can use it then.
     */
    private void onCropResult(Intent data) {
        // UCrop.getOutput gives the cropped file's Uri; without it, the same message as for a
        // failed pick is shown.
        if (data != null && UCrop.getOutput(data) != null) {
            Uri uri = UCrop.getOutput(data);
            try {
                JSONObject json = new JSONObject(configView.cheatCode);
                String oldImageName = getBackgroundImageName(json);
                json.put("backgroundType", "image");
                String path = uri.getPath();
                // If the path has no separator, lastIndexOf gives -1 and the whole path is kept.
                json.put("backgroundValue", path.substring(path.lastIndexOf(File.separator) + 1));
                configView.cheatCode = json.toString();

                applyBackground(configView.cheatCode);

                if (oldImageName.length() > 0 && currentDesignName == null) {
                    new File(AppUtils.getBkgImagesDir(this), oldImageName).delete();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.toast_cannot_retrieve_selected_image, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * If either side is under 40 px, both become 40, so 30 by 200 becomes 40 by 40. The params are
     * applied to the view in every case.
     */
    protected void clampSize(View view, AbsoluteLayout.LayoutParams params) {
        if (params.height < 40 || params.width < 40) {
            params.width = 40;
            params.height = 40;
        }
        view.setLayoutParams(params);
    }

    /**
     * The early returns keep toolbarsShown matching the real position, so repeated calls do
     * nothing. When shown, the right and bottom toolbars sit one toolbar width inside the
     * background view's right and bottom edges and the left one at x 0; when hidden, they sit just
     * outside those edges.
     */
    public void toggleToolbars(boolean show, int duration) {
        if (show) {
            if (toolbarsShown) return;
            rightToolbar.animate().x(backgroundView.getRight() - toolbarSize).setDuration(duration);
            bottomToolbar.animate().y(backgroundView.getBottom() - toolbarSize).setDuration(duration);
            leftToolbar.animate().x(0).setDuration(duration);
            toolbarsShown = true;
        } else {
            if (!toolbarsShown) return;
            leftToolbar.animate().x(-toolbarSize).setDuration(duration);
            rightToolbar.animate().x(backgroundView.getRight()).setDuration(duration);
            bottomToolbar.animate().y(backgroundView.getBottom()).setDuration(duration);
            toolbarsShown = false;
        }
    }

    /**
     * Each connectivity broadcast re-checks reachability and reloads the ad.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionAndLoadAd();
        }
    }

    /**
     * Does nothing in ad-free mode. Otherwise a background thread resolves a fixed host and probes
     * it with a 5 second timeout. internetReachable becomes true when both finish without an
     * IOException, whatever isReachable returns, and the ad view is then shown and loaded on the
     * UI thread. An IOException, such as an unknown host, sets the flag false and hides the ad
     * view.
     */
    public void checkConnectionAndLoadAd(){
        if (AppUtils.isAdFree(this)) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //network calls are not allowed on the main thread
                    InetAddress.getByName("www.google.com").isReachable(5000);
                    AppUtils.internetReachable = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adView != null) {
                                    adView.setVisibility(View.VISIBLE);
                                    adView.loadAd(adRequest);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    AppUtils.internetReachable = false;
                    //requires ui thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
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
        });
        thread.start();
    }

    /**
     * After 100 ms, sends the view a synthetic ACTION_UP at (0, 0), whose down time is the moment
     * it is built and whose event time is 100 ms later.
     */
    public void dispatchClickEvent(final View view){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(upEvent);
            }
        }, 100);
    }
}
