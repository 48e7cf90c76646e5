/*
 * Displays the customize layout as its content view and adds no other behavior.
 */
package com.synoro.satyam.controller;

import android.os.Bundle;

public class Customize extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
    }
}
