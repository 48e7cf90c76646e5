/*
 * Builds a screen that edits one control button's settings, reading them from the launching
 * intent's extras and writing the edits back into that same intent as the result. On create it
 * fills spinners from a cached static key table, a rebuilt image list and a fixed color list,
 * preselects entries from the extras, then shows or hides field groups according to the integer
 * "TYPE" extra. For the combo types it also scans the design activity's canvas for buttons with
 * the same label to preselect their left, right, up and down keys. Done writes the values that
 * apply to the type and finishes with RESULT_OK, while Cancel finishes with no result set.
 */
package com.synoro.satyam.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.ColorItemAdapter;
import app.adapters.ImageItemAdapter;
import app.adapters.SpinnerItemAdapter;
import models.ButtonImage;
import models.KeyEntry;
import utilities.ControlButton;

import java.util.ArrayList;

/**
 * Each instance edits one button, but the lookup tables it reads are static and shared between
 * instances.
 */
public class Configure extends BaseActivity {

    /**
     * Shared key table, built once by createKeyCodes and then reused. A list position is what
     * codeSpinner, the combo spinners and indexOfKeyCode all work with, so the order of entries
     * matters.
     */
    private static ArrayList<KeyEntry> keyCodes;
    /**
     * Image pairs for the image spinner; onCreate empties and refills this list before
     * loadButtonImages runs.
     */
    private static ArrayList<ButtonImage> buttonImages;

    /**
     * Returns the cached table if there is one, otherwise builds and stores it. It is synchronized
     * so that two first callers can't each build and assign their own list. Each entry pairs a
     * display label with its numeric code.
     */
    public static synchronized ArrayList<KeyEntry> createKeyCodes() {
        if (keyCodes != null)
            return keyCodes;

        keyCodes = new ArrayList<KeyEntry>();

        // Position 0 is the no-key entry with code 0, and indexOfKeyCode falls back to this
        // position for any code it doesn't find.
        keyCodes.add(new KeyEntry("None", 0));

        // Positions 1 to 4 are Up, Left, Down and Right. onCreate relies on these positions for
        // the combo spinner defaults, so inserting entries above them shifts those defaults.
        keyCodes.add(new KeyEntry("Up", 38));
        keyCodes.add(new KeyEntry("Left", 37));
        keyCodes.add(new KeyEntry("Down", 40));
        keyCodes.add(new KeyEntry("Right", 39));

        keyCodes.add(new KeyEntry("Enter", 13));

        keyCodes.add(new KeyEntry("A", 65));
        keyCodes.add(new KeyEntry("B", 66));
        keyCodes.add(new KeyEntry("C", 67));
        keyCodes.add(new KeyEntry("D", 68));
        keyCodes.add(new KeyEntry("E", 69));
        keyCodes.add(new KeyEntry("F", 70));
        keyCodes.add(new KeyEntry("G", 71));
        keyCodes.add(new KeyEntry("H", 72));
        keyCodes.add(new KeyEntry("I", 73));
        keyCodes.add(new KeyEntry("J", 74));
        keyCodes.add(new KeyEntry("K", 75));
        keyCodes.add(new KeyEntry("L", 76));
        keyCodes.add(new KeyEntry("M", 77));
        keyCodes.add(new KeyEntry("N", 78));
        keyCodes.add(new KeyEntry("O", 79));
        keyCodes.add(new KeyEntry("P", 80));
        keyCodes.add(new KeyEntry("Q", 81));
        keyCodes.add(new KeyEntry("R", 82));
        keyCodes.add(new KeyEntry("S", 83));
        keyCodes.add(new KeyEntry("T", 84));
        keyCodes.add(new KeyEntry("U", 85));
        keyCodes.add(new KeyEntry("V", 86));
        keyCodes.add(new KeyEntry("W", 87));
        keyCodes.add(new KeyEntry("X", 88));
        keyCodes.add(new KeyEntry("Y", 89));
        keyCodes.add(new KeyEntry("Z", 90));

        keyCodes.add(new KeyEntry("Tab", 9));
        keyCodes.add(new KeyEntry("Space", 32));

        keyCodes.add(new KeyEntry("BackSpace", 8));
        keyCodes.add(new KeyEntry("Caps Lock", 20));
        keyCodes.add(new KeyEntry("Delete", 46));
        keyCodes.add(new KeyEntry("Home", 36));
        keyCodes.add(new KeyEntry("End", 35));
        keyCodes.add(new KeyEntry("PageUP", 33));
        keyCodes.add(new KeyEntry("PageDOWN", 34));

        keyCodes.add(new KeyEntry("D0", 48));
        keyCodes.add(new KeyEntry("D1", 49));
        keyCodes.add(new KeyEntry("D2", 50));
        keyCodes.add(new KeyEntry("D3", 51));
        keyCodes.add(new KeyEntry("D4", 52));
        keyCodes.add(new KeyEntry("D5", 53));
        keyCodes.add(new KeyEntry("D6", 54));
        keyCodes.add(new KeyEntry("D7", 55));
        keyCodes.add(new KeyEntry("D8", 56));
        keyCodes.add(new KeyEntry("D9", 57));

        keyCodes.add(new KeyEntry("NumLock", 144));
        keyCodes.add(new KeyEntry("Print Scr", 44));

        keyCodes.add(new KeyEntry("NumPad0", 96));
        keyCodes.add(new KeyEntry("NumPad1", 97));
        keyCodes.add(new KeyEntry("NumPad2", 98));
        keyCodes.add(new KeyEntry("NumPad3", 99));
        keyCodes.add(new KeyEntry("NumPad4", 100));
        keyCodes.add(new KeyEntry("NumPad5", 101));
        keyCodes.add(new KeyEntry("NumPad6", 102));
        keyCodes.add(new KeyEntry("NumPad7", 103));
        keyCodes.add(new KeyEntry("NumPad8", 104));
        keyCodes.add(new KeyEntry("NumPad9", 105));


        keyCodes.add(new KeyEntry("F1", 112));
        keyCodes.add(new KeyEntry("F2", 113));
        keyCodes.add(new KeyEntry("F3", 114));
        keyCodes.add(new KeyEntry("F4", 115));
        keyCodes.add(new KeyEntry("F5", 116));
        keyCodes.add(new KeyEntry("F6", 117));
        keyCodes.add(new KeyEntry("F7", 118));
        keyCodes.add(new KeyEntry("F8", 119));
        keyCodes.add(new KeyEntry("F9", 120));
        keyCodes.add(new KeyEntry("F10", 121));
        keyCodes.add(new KeyEntry("F11", 122));
        keyCodes.add(new KeyEntry("F12", 123));

        keyCodes.add(new KeyEntry("Escape", 27));

        keyCodes.add(new KeyEntry("LWin", 91));
        keyCodes.add(new KeyEntry("RWin", 92));

        keyCodes.add(new KeyEntry("Menu(Right Click)", 93));

        keyCodes.add(new KeyEntry("Sleep", 95));

        keyCodes.add(new KeyEntry("LShift", 160));
        keyCodes.add(new KeyEntry("RShift", 161));
        keyCodes.add(new KeyEntry("LCtrl", 162));
        keyCodes.add(new KeyEntry("RCtrl", 163));
        keyCodes.add(new KeyEntry("LAlt", 164));
        keyCodes.add(new KeyEntry("RAlt", 165));

        // The mouse and scroll entries share one code space with the keys, and the two scroll
        // codes sit far above every other code in the table.
        keyCodes.add(new KeyEntry("LMouseButton", 1));
        keyCodes.add(new KeyEntry("RMouseButton", 2));
        keyCodes.add(new KeyEntry("Scroll Down", 9999));
        keyCodes.add(new KeyEntry("Scroll Up", 9998));
        keyCodes.add(new KeyEntry("MediaPlayPause", 179));
        keyCodes.add(new KeyEntry("MediaNext", 176));
        keyCodes.add(new KeyEntry("MediaPrev", 177));
        keyCodes.add(new KeyEntry("MediaStop", 178));

        keyCodes.add(new KeyEntry("VolumeUp", 175));
        keyCodes.add(new KeyEntry("VolumeDown", 174));
        keyCodes.add(new KeyEntry("VolumeMute", 173));
        keyCodes.add(new KeyEntry("Zoom", 251));

        return keyCodes;
    }

    /**
     * Linear search that returns the position of the first entry with this code; a code that isn't
     * found gives 0, the "None" entry. For example, 39 gives 4 (Right) and 500 gives 0.
     * createKeyCodes must have run first, since the list is read directly.
     */
    public static int indexOfKeyCode(int keyCode) {
        for (int i = 0; i < keyCodes.size(); i++)
            if (keyCode == keyCodes.get(i).keyCode)
                return i;

        return 0;
    }


    /**
     * Appends every image pair in a fixed order. The list is created only when it is null, so
     * calling this on an already filled list appends a second copy of each pair, which is why
     * onCreate replaces the list first.
     */
    public static void loadButtonImages() {
        if (buttonImages == null)
            buttonImages = new ArrayList<ButtonImage>();

        // This first pair acts as the default, because indexOfButtonImage returns position 0 when
        // no name matches.
        buttonImages.add(new ButtonImage("img1", "img2"));

        buttonImages.add(new ButtonImage("round_black", "round_black_pressed"));
        buttonImages.add(new ButtonImage("round_yellow", "round_yellow_pressed"));
        buttonImages.add(new ButtonImage("round_green_bgd", "round_green_pressed"));
        buttonImages.add(new ButtonImage("round_red_bgd", "round_red_pressed"));
        buttonImages.add(new ButtonImage("red_sphere", "round_red_pressed"));
        buttonImages.add(new ButtonImage("round_blue_bgd", "round_blue_pressed"));

        buttonImages.add(new ButtonImage("bluesphere", "joytop"));
        buttonImages.add(new ButtonImage("black_rectangle_bgd", "black_rectangle_pressed"));
        buttonImages.add(new ButtonImage("black_crystal", "black_rectangle_pressed"));
        buttonImages.add(new ButtonImage("connect_btn_normal", "blue_rectangle_bgd"));

        buttonImages.add(new ButtonImage("arrow_bottom", "arrow_down_pressed"));
        buttonImages.add(new ButtonImage("arrow_left", "arrow_left_pressed"));
        buttonImages.add(new ButtonImage("arrow_right", "arrow_right_pressed"));
        buttonImages.add(new ButtonImage("arrow_up", "arrow_up_pressed"));


        buttonImages.add(new ButtonImage("btn_down", "btn_down_pressed"));
        buttonImages.add(new ButtonImage("btn_up", "btn_up_pressed"));
        buttonImages.add(new ButtonImage("btn_left", "btn_left_pressed"));
        buttonImages.add(new ButtonImage("btn_right", "btn_right_pressed"));

        buttonImages.add(new ButtonImage("acc1", "acc1_pressed"));
        buttonImages.add(new ButtonImage("accelerator", "accelerator_pressed"));


        buttonImages.add(new ButtonImage("play", "play_pressed"));
        buttonImages.add(new ButtonImage("prev", "prev_pressed"));
        buttonImages.add(new ButtonImage("next", "next_pressed"));
        buttonImages.add(new ButtonImage("stop", "stop_pressed"));


        buttonImages.add(new ButtonImage("vol_up", "vol_up_pressed"));
        buttonImages.add(new ButtonImage("vol_minus", "vol_minus_pressed"));
        buttonImages.add(new ButtonImage("mute", "mute_pressed"));

        buttonImages.add(new ButtonImage("start", "start_pressed"));
        buttonImages.add(new ButtonImage("power", "power_pressed"));
        buttonImages.add(new ButtonImage("red_cross", "red_cross_pressed"));

    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED with no data.
     */
    public void closeActivity() {
        finish();
    }

    /**
     * Finds the pair whose normal image name equals imageName and returns its position; the
     * pressed name is never compared, and a name with no match gives 0. imageName must be
     * non-null, since equals is called on it.
     */
    public int indexOfButtonImage(String imageName) {
        for (int i = 0; i < buttonImages.size(); i++)
            if (imageName.equals(buttonImages.get(i).normalName))
                return i;

        return 0;
    }

    //********** Assigning different colors*******************//
    public ArrayList<Integer> colors;

    /**
     * Appends the fixed palette. colors must already hold a list before this runs, and the order
     * sets the spinner positions, so on Done the color spinner's selected position indexes
     * straight into this list.
     */
    public void initColors() {
        colors.add(Color.WHITE);
        colors.add(Color.BLACK);
        colors.add(Color.RED);
        colors.add(Color.BLUE);
        colors.add(Color.CYAN);
        colors.add(Color.DKGRAY);
        colors.add(Color.GREEN);
        colors.add(Color.MAGENTA);
        colors.add(Color.YELLOW);
        colors.add(Color.GRAY);
        colors.add(Color.LTGRAY);
    }
    //********** Assigning different colors*******************//

    public Spinner codeSpinner, imageSpinner, colorSpinner, leftSpinner, rightSpinner, upSpinner, downSpinner;

    /**
     * Field groups that onCreate shows or hides depending on TYPE.
     */
    private LinearLayout labelLayout, cheatCodeLayout, commandLayout, actionSpinLayout, backgroundLayout;
    private View simpleButtonsView, comboButtonsView, upDownActionsLayout;

    /**
     * Order matters here: the tables and adapters must exist before any selection is set, and the
     * label field must be filled before the canvas scan compares against it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These logs record wall-clock milliseconds at stages of setup under separate tags, for
        // timing how long onCreate takes.
        Log.d("time", "" + System.currentTimeMillis());

        setContentView(R.layout.activity_configure);

        Log.d("SetContenttime", "" + System.currentTimeMillis());

        // Takes the cached table, so a later instance gets the same list that was built earlier.
        keyCodes = createKeyCodes();

        codeSpinner = findViewById(R.id.spinner1);
        // This one adapter is shared by codeSpinner and the combo spinners, so every one of them
        // indexes keyCodes by position.
        SpinnerItemAdapter adapter = new SpinnerItemAdapter(this, keyCodes);
        codeSpinner.setAdapter(adapter);

        // A fresh list each time, so that loadButtonImages doesn't append onto the entries left by
        // a previous instance.
        buttonImages = new ArrayList<ButtonImage>();
        loadButtonImages();

        imageSpinner = findViewById(R.id.spinner2);
        ArrayAdapter<ButtonImage> imageAdapter = new ImageItemAdapter(this, R.layout.background_list_item, buttonImages);
        // Dropdown rows use the same layout as the closed spinner.
        imageAdapter.setDropDownViewResource(R.layout.background_list_item);
        //colors and colorSpinner
        colors = new ArrayList<Integer>();
        initColors();

        colorSpinner = findViewById(R.id.spinColor);
        ArrayAdapter<Integer> colorAdapter = new ColorItemAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, colors);


        imageSpinner.setAdapter(imageAdapter);
        colorSpinner.setAdapter(colorAdapter);

        Intent intent = getIntent();

        // Preselects from the extras: a code that is absent (default 0) or unknown lands on
        // "None", an image name with no match lands on the first pair, and the text color is
        // looked up by value in the adapter.
        codeSpinner.setSelection(indexOfKeyCode(intent.getIntExtra("code", 0)));
        imageSpinner.setSelection(indexOfButtonImage(intent.getStringExtra("normal")));
        colorSpinner.setSelection(colorAdapter.getPosition(intent.getIntExtra("textColor", 0)));

        cheatCodeLayout = findViewById(R.id.ac_cheat_code_rel);
        commandLayout = findViewById(R.id.ac_command_rel);
        actionSpinLayout = findViewById(R.id.ac_actionspin_rel);
        upDownActionsLayout = findViewById(R.id.ac_upDownActions);
        backgroundLayout = findViewById(R.id.ac_bkgr_rel);
        labelLayout = findViewById(R.id.ac_label_lnlay);

        simpleButtonsView = findViewById(R.id.ac_simple_btns);
        comboButtonsView = findViewById(R.id.ac_combo_btns);

        final EditText cheatCodeEdt = findViewById(R.id.ac_cheatcode_edt);       //Works with both cheat code and command
        final EditText xEdt = findViewById(R.id.X);
        // The position and size fields start from the incoming extras, or 0 when absent; the text
        // size defaults to 10.
        xEdt.setText("" + intent.getIntExtra("x", 0));
        final EditText yEdt = findViewById(R.id.Y);
        yEdt.setText("" + intent.getIntExtra("y", 0));
        final EditText wEdt = findViewById(R.id.W);
        wEdt.setText("" + intent.getIntExtra("w", 0));
        final EditText hEdt = findViewById(R.id.H);
        hEdt.setText("" + intent.getIntExtra("h", 0));
        final EditText labelEdt = findViewById(R.id.L);
        labelEdt.setText("" + intent.getStringExtra("l"));
        final EditText textSizeEdt = findViewById(R.id.btntxtSize);
        textSizeEdt.setText("" + intent.getFloatExtra("txtSize", 10f));

        Button cancelButton = findViewById(R.id.cancel);
        Log.d("Layout set time", "" + System.currentTimeMillis());
        // TYPE defaults to 1, which matches no case here, so such buttons keep the layout exactly
        // as inflated.
        switch (getIntent().getIntExtra("TYPE", 1)) {
            // Types -4 and 6 swap the action spinner for a text field prefilled from "chcode"; -4
            // also retitles that field.
            case -4:
                actionSpinLayout.setVisibility(View.GONE);
                cheatCodeLayout.setVisibility(View.VISIBLE);
                cheatCodeEdt.setText(intent.getStringExtra("chcode"));
                ((TextView) findViewById(R.id.ac_cheatcode_txt)).setText("Run Command");
                break;

            // Same as -4 except that the field keeps its own title.
            case 6:
                actionSpinLayout.setVisibility(View.GONE);
                cheatCodeLayout.setVisibility(View.VISIBLE);
                cheatCodeEdt.setText(intent.getStringExtra("chcode"));
                break;

            // Type -17 hides both label rows; on Done only the images are written, plus the common
            // position, size and label.
            case -17:
                labelLayout.setVisibility(View.GONE);
                findViewById(R.id.ac_labelEdt_ln).setVisibility(View.GONE);
                break;

            // Combo types. This set must stay equal to the combo set in the Done handler, which
            // reads leftSpinner and rightSpinner, and those are assigned only here.
            case 2:
            case -3:
            case -1:
            case 0:
            case 4:
            case 5:
                findViewById(R.id.ac_height_lnlay).setVisibility(View.GONE);    // height is not needed for these types, the width is used for both
                ((TextView) findViewById(R.id.TextViewW)).setText("Size(px)");
                simpleButtonsView.setVisibility(View.GONE);
                comboButtonsView.setVisibility(View.VISIBLE);
                leftSpinner = comboButtonsView.findViewById(R.id.ac_left_spn);
                rightSpinner = comboButtonsView.findViewById(R.id.ac_right_spn);
                leftSpinner.setAdapter(adapter);
                // Defaults by table position: 2 is Left and 4 is Right. The canvas scan below may
                // override them.
                leftSpinner.setSelection(2);
                rightSpinner.setAdapter(adapter);
                rightSpinner.setSelection(4);
                View v;
                ControlButton cb;
                // Scans the design canvas, which requires DesignActivity.instance to be set, for
                // ControlButtons whose text equals the label field. Each such button's type tells
                // which direction it serves, and a nonzero key code preselects that direction's
                // spinner, while a code of 0 leaves the default in place.
                int len = DesignActivity.instance.canvasLayout.getChildCount();
                for (int i = 0; i < len; i++)
                    if ((v = DesignActivity.instance.canvasLayout.getChildAt(i)) != null && v instanceof ControlButton) {
                        cb = (ControlButton) v;
                        // Compares the button's visible text with the label field, which was just
                        // filled from the "l" extra.
                        if (cb.getText().equals(labelEdt.getText().toString()))
                            switch (cb.type) {
                                // These types map to the left spinner; the next group maps to the
                                // right spinner.
                                case 19:
                                case 13:
                                case -13:
                                case -9:
                                case 17:
                                    if (cb.keyCode != 0)
                                        leftSpinner.setSelection(indexOfKeyCode(cb.keyCode));
                                    break;

                                case 20:
                                case 14:
                                case -15:
                                case -11:
                                case 18:
                                    if (cb.keyCode != 0)
                                        rightSpinner.setSelection(indexOfKeyCode(cb.keyCode));
                                    break;
                            }
                    }

                // Types 5 and -3 have only left and right, so the up/down row is hidden and
                // upSpinner and downSpinner stay unassigned.
                if (getIntent().getIntExtra("TYPE", 1) == 5
                        || getIntent().getIntExtra("TYPE", 1) == -3) {
                    upDownActionsLayout.setVisibility(View.GONE);
                } else {
                    upSpinner = comboButtonsView.findViewById(R.id.ac_up_spn);
                    downSpinner = comboButtonsView.findViewById(R.id.ac_down_spn);
                    upSpinner.setAdapter(adapter);
                    // Default positions: 1 is Up and 3 is Down in the key table.
                    upSpinner.setSelection(1);
                    downSpinner.setAdapter(adapter);
                    downSpinner.setSelection(3);
                    // A second pass over the same canvas children, this time matching the up and
                    // down types.
                    for (int i = 0; i < len; i++)
                        if ((v = DesignActivity.instance.canvasLayout.getChildAt(i)) != null && v instanceof ControlButton) {
                            cb = (ControlButton) v;
                            if (cb.getText().equals(labelEdt.getText().toString()))
                                switch (cb.type) {
                                    case -12:
                                    case -8:
                                    case 16:
                                        if (cb.keyCode != 0)
                                            upSpinner.setSelection(indexOfKeyCode(cb.keyCode));
                                        break;

                                    case -14:
                                    case -10:
                                    case 15:
                                        if (cb.keyCode != 0)
                                            downSpinner.setSelection(indexOfKeyCode(cb.keyCode));
                                        break;
                                }
                        }
                }

        }

        // Cancel leaves the intent untouched and closes the screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // Done writes the edits into the launching intent itself, so any extras not overwritten
        // here are returned unchanged alongside the new ones.
        findViewById(R.id.ac_btn_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = getIntent();
                switch (getIntent().getIntExtra("TYPE", 1)) {
                    case 2:
                    case -1:
                    case 0:
                    case 4:
                    case -3:
                    case 5:
                        // Builds "label,left,right" and, except for types -3 and 5, appends
                        // ",up,down", using key codes rather than positions. For example, label
                        // "Pad" with Left, Right, Up and Down selected gives "Pad,37,39,38,40",
                        // and for type 5 it gives "Pad,37,39". This type check must match the one
                        // in onCreate that skips assigning upSpinner.
                        intent.putExtra("combo_info_id_LRUD", "" + labelEdt.getText().toString() + "," + keyCodes.get(leftSpinner.getSelectedItemPosition()).keyCode + "," + keyCodes.get(rightSpinner.getSelectedItemPosition()).keyCode + (
                                ((getIntent().getIntExtra("TYPE", 1) == -3) || (getIntent().getIntExtra("TYPE", 1) == 5)) ?
                                        "" :
                                        "," + keyCodes.get(upSpinner.getSelectedItemPosition()).keyCode + "," + (keyCodes.get(downSpinner.getSelectedItemPosition()).keyCode)
                        ));
                        break;

                    case 6:
                        intent.putExtra("chcode", cheatCodeEdt.getText().toString());
                        // The text size falls back to 0 when the field doesn't parse as a float.
                        try {
                            intent.putExtra("txtSize", Float.parseFloat(textSizeEdt.getText().toString()));
                        } catch (Exception e) {
                            intent.putExtra("txtSize", 0);
                        }
                        intent.putExtra("l", labelEdt.getText().toString());
                        intent.putExtra("normal", buttonImages.get(imageSpinner.getSelectedItemPosition()).normalName);
                        intent.putExtra("pressed", buttonImages.get(imageSpinner.getSelectedItemPosition()).pressedName);
                        break;

                    // Same as type 6 but without the text size.
                    case -4:
                        intent.putExtra("chcode", cheatCodeEdt.getText().toString());
                        intent.putExtra("l", labelEdt.getText().toString());
                        intent.putExtra("normal", buttonImages.get(imageSpinner.getSelectedItemPosition()).normalName);
                        intent.putExtra("pressed", buttonImages.get(imageSpinner.getSelectedItemPosition()).pressedName);
                        break;

                    case -17:
                        intent.putExtra("normal", buttonImages.get(imageSpinner.getSelectedItemPosition()).normalName);
                        intent.putExtra("pressed", buttonImages.get(imageSpinner.getSelectedItemPosition()).pressedName);
                        break;

                    // The remaining types, including the absent-TYPE default of 1, write the key
                    // code, text color and text size from their spinners and field. The label set
                    // here is replaced below.
                    default:
                        try {
                            intent.putExtra("txtSize", Float.parseFloat(textSizeEdt.getText().toString()));
                        } catch (Exception e) {
                            intent.putExtra("txtSize", 0);
                        }
                        intent.putExtra("normal", buttonImages.get(imageSpinner.getSelectedItemPosition()).normalName);
                        intent.putExtra("pressed", buttonImages.get(imageSpinner.getSelectedItemPosition()).pressedName);
                        intent.putExtra("code", keyCodes.get(codeSpinner.getSelectedItemPosition()).keyCode);
                        // The color spinner's position indexes the same colors list that its
                        // adapter was built from.
                        intent.putExtra("textColor", colors.get(colorSpinner.getSelectedItemPosition()));
                        intent.putExtra("l", labelEdt.getText());
                        break;
                }
                // Numbers that don't parse fall back to 0 for x and y and to 50 for width.
                try {
                    intent.putExtra("x", Integer.parseInt(xEdt.getText().toString()));
                } catch (Exception e) {
                    intent.putExtra("x", 0);
                }
                try {
                    intent.putExtra("y", Integer.parseInt(yEdt.getText().toString()));
                } catch (Exception e) {
                    intent.putExtra("y", 0);
                }
                try {
                    intent.putExtra("w", Integer.parseInt(wEdt.getText().toString()));
                } catch (Exception e) {
                    intent.putExtra("w", 50);
                }

                // The same combo set as above. For these types the square size comes from the
                // width field, falling back to 50, while every other type reads the height field
                // and falls back to 0.
                if (getIntent().getIntExtra("TYPE", 1) == -3
                        || getIntent().getIntExtra("TYPE", 1) == 2
                        || getIntent().getIntExtra("TYPE", 1) == -1
                        || getIntent().getIntExtra("TYPE", 1) == 0
                        || getIntent().getIntExtra("TYPE", 1) == 4
                        || getIntent().getIntExtra("TYPE", 1) == 5) {
                    try {
                        intent.putExtra("h", Integer.parseInt(wEdt.getText().toString()));   // These types have no height field, so the width is used for both
                    } catch (Exception e) {
                        intent.putExtra("h", 50);
                    }
                } else {
                    try {
                        intent.putExtra("h", Integer.parseInt(hEdt.getText().toString()));
                    } catch (Exception e) {
                        intent.putExtra("h", 0);
                    }
                }

                // Written for every type, replacing any label set in the switch, so the result
                // always carries the label as a String.
                intent.putExtra("l", labelEdt.getText().toString());
                // The caller receives RESULT_OK and reads the extras written above from this
                // intent.
                setResult(RESULT_OK, intent);

                finish();
            }
        });
        Log.d("compltime", "" + System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        // Clears the design activity's open flag whenever this screen is destroyed, whether
        // through Done, Cancel or the back key.
        DesignActivity.isConfigureOpen = false;
        super.onDestroy();
    }
}
