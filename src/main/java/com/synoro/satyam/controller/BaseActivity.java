package com.synoro.satyam.controller;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the app's screens
 */

public class BaseActivity extends AppCompatActivity {

}
