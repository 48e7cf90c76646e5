/*
 * Screen that sets the joystick layout and fills a local list with eight ButtonImage objects. Each
 * object takes a pair of strings, such as "arrow_green_normal" and "arrow_green_mousedown".
 */
package com.synoro.satyam.controller;

import android.os.Bundle;

import models.ButtonImage;

import java.util.ArrayList;
import java.util.List;

public class Joystic extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joystic);

        // The list is local to onCreate, so its eight entries are not stored in any field of the
        // activity.
        List<ButtonImage> statesList = new ArrayList<>();
        statesList.add(new ButtonImage("img1", "img2"));
        statesList.add(new ButtonImage("arrow_green_normal", "arrow_green_mousedown"));
        statesList.add(new ButtonImage("black_rectangle_bgd", "black_rectangle_pressed"));
        statesList.add(new ButtonImage("round_red_bgd", "round_red_pressed"));
        statesList.add(new ButtonImage("round_black", "round_black_pressed"));
        statesList.add(new ButtonImage("round_blue_bgd", "round_blue_pressed"));
        statesList.add(new ButtonImage("round_yellow", "round_yellow_pressed"));
        statesList.add(new ButtonImage("round_green_bgd", "round_green_pressed"));

    }
}
