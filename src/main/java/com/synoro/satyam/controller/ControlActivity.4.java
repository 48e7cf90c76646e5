/*
 * Builds a full-screen remote-control screen inside an AbsoluteLayout and turns button presses
 * into short text commands such as "keydwn116" or "keyupd116", which are passed to sendCommand
 * with multicastSocket and port. setupWindow must run first, because it creates absoluteLayout and
 * requests the window feature. After it, either initSurfaceView or setupControls fills the layout
 * from the rectangle in buttonBounds and then starts heartbeatThread. Every send is posted to
 * uiHandler, so commands run on that handler's thread in the order they were posted. In
 * "MouseMonitor" mode, connected2, autoReconnect, tcpSocket and screenThread are shared by the
 * Mode button's handler.
 */
package com.synoro.satyam.controller;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.net.MulticastSocket;
import java.net.Socket;

public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * initSurfaceView sets this to activeCount - 1, which is 0 for its one-button layout.
	 */
	private int keyIndex = -1; 
	/**
	 * initSurfaceView sets altIndex and ctrlIndex to activeCount+2 and activeCount+3 (3 and 4),
	 * the keyCodes slots holding 9998 and 9999.
	 */
	private int altIndex = -1;
	private int ctrlIndex = -1;	

	/**
	 * This field is static and is reset to 5 in initSurfaceView. It only multiplies 0 there, so
	 * buttonBounds[0][0] and [0][1] come out as 0.
	 */
	private static int GRID_SPACING = 5;
	/**
	 * This is the row length of buttonBounds (7), so indices 0 to 6 are valid and initSurfaceView
	 * writes index 6.
	 */
	private static int MAX_LEVEL = 5+2;
	/**
	 * It is added to gyroIndex to size keyStates: 5 + 6 gives 11 slots.
	 */
	private static int extraSlots = 6;

	/**
	 * initSurfaceView makes this array gyroIndex (5) long. Slots 1 to 4 get 1, 2, 9998 and 9999,
	 * and slot 0 stays 0.
	 */
	private int[] keyCodes;

	private LayoutInflater inflater;
	private AbsoluteLayout absoluteLayout;

	private Button[] buttons;


	private TextView escButton;

	/**
	 * In "MouseMonitor" mode this is true while the SurfaceView is in touch-screen mode. Each
	 * release of the Mode button flips it.
	 */
	private boolean connected2 = false;
	/**
	 * This starts true. The Mode button clears it after its first switch, and from then on that
	 * button's touches are consumed and ignored.
	 */
	private boolean autoReconnect = true;

	private int screenHeight;
	private int screenWidth;
	private MulticastSocket multicastSocket;
	private int port;
	private Handler uiHandler;
	/**
	 * This is the strip kept free at the right edge, in dp. It is converted with dpToPx and
	 * subtracted from screenWidth.
	 */
	private int marginDp = 50;
	private int gyroIndex;
	private Thread heartbeatThread;

	/**
	 * initSurfaceView sets these to 1 and 2, the keyCodes slots holding codes 1 and 2.
	 */
	private int prevIndexA = -1;
	private int prevIndexB = -1;
	/**
	 * Both flags are set true whenever a SurfaceView is added to the layout.
	 */
	private boolean hasTouchSurface = false;
	private boolean extendedMode = false;
	private boolean hapticEnabled = true;
	private SensorEventListener accelListener;
	private SensorEventListener gyroListener;
	private EditText hiddenEditText;
	private Socket tcpSocket;
	private Thread screenThread;
	/**
	 * Only row 0 is used. setupControls reads [0][2] as the band width, [0][1] as the bottom of
	 * the key strip and top of the touch area, and [0][3] as the bottom of the touch area and top
	 * of the click buttons.
	 */
	private int[][] buttonBounds;
	private int[] keyStates;
	private int activeCount;
	private SurfaceView surfaceView;
	private View decorView;
	private boolean mouseEnabled;
	private boolean hideNavigation;
	/**
	 * Stacks three bands at x 0: the special-key strip from y 0 to [0][1], the touch area from
	 * [0][1] to [0][3], and the click buttons from [0][3] to screenHeight. For example, with
	 * [0][1]=100, [0][3]=600 and screenHeight=720, the bands are 100, 500 and 120 pixels tall.
	 * inflater, absoluteLayout, uiHandler and buttonBounds must already be set.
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

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						sendCommand(multicastSocket, "keydwn"+keyCode, port);
					}
				});
				// The release is posted with a delay on the same handler, so it always follows the
				// press posted just above.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendCommand(multicastSocket, "keyupd"+keyCode, port);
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
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn164", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_del_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn46", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_ctrl_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn162", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.sb_shift_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn160", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					// The two mouse buttons travel as key codes 1 and 2, using the same keydwn and
					// keyupd prefixes.
					case R.id.cb_lc_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn1", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					case R.id.cb_rc_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keydwn2", port);
								}
							});
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
						break;
					}
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
					switch (v.getId()) {
					case R.id.sb_alt_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd164", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_del_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd46", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_ctrl_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd162", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.sb_shift_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd160", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.cb_lc_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd1", port);
								}
							});
						v.setBackgroundResource(R.drawable.kb_bgd);
						break;
					case R.id.cb_rc_btn:
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									sendCommand(multicastSocket, "keyupd2", port);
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

		Button ctrl = (Button) specialButtons.findViewById(R.id.sb_ctrl_btn);
		Button win = (Button) specialButtons.findViewById(R.id.sb_win_btn);
		Button alt = (Button) specialButtons.findViewById(R.id.sb_alt_btn);
		Button del = (Button) specialButtons.findViewById(R.id.sb_del_btn);
		Button enter = (Button) specialButtons.findViewById(R.id.sb_enter_btn);
		Button shift = (Button) specialButtons.findViewById(R.id.sb_shift_btn);
		Button bkspc = (Button) specialButtons.findViewById(R.id.sb_bkspc_btn);
		Button tab = (Button) specialButtons.findViewById(R.id.sb_tab_btn);
		Button f1 = (Button) specialButtons.findViewById(R.id.sb_f1_btn);
		Button f2 = (Button) specialButtons.findViewById(R.id.sb_f2_btn);
		Button f3 = (Button) specialButtons.findViewById(R.id.sb_f3_btn);
		Button f4 = (Button) specialButtons.findViewById(R.id.sb_f4_btn);
		Button f5 = (Button) specialButtons.findViewById(R.id.sb_f5_btn);
		Button f6 = (Button) specialButtons.findViewById(R.id.sb_f6_btn);
		Button f7 = (Button) specialButtons.findViewById(R.id.sb_f7_btn);
		Button f8 = (Button) specialButtons.findViewById(R.id.sb_f8_btn);
		Button f9 = (Button) specialButtons.findViewById(R.id.sb_f9_btn);
		Button f10 = (Button) specialButtons.findViewById(R.id.sb_f10_btn);
		Button f11 = (Button) specialButtons.findViewById(R.id.sb_f11_btn);
		Button f12 = (Button) specialButtons.findViewById(R.id.sb_f12_btn);
		Button up = (Button) specialButtons.findViewById(R.id.sb_up_btn);
		Button down = (Button) specialButtons.findViewById(R.id.sb_down_btn);
		Button left = (Button) specialButtons.findViewById(R.id.sb_left_btn);
		Button right = (Button) specialButtons.findViewById(R.id.sb_right_btn);
		Button esc = (Button) specialButtons.findViewById(R.id.sb_esc_btn);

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
		Button leftbutton = (Button) clickButtonsView.findViewById(R.id.cb_lc_btn);
		Button rightbutton = (Button) clickButtonsView.findViewById(R.id.cb_rc_btn);


		leftbutton.setOnTouchListener(keyTouchListener);
		rightbutton.setOnTouchListener(keyTouchListener);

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
		// toggle between mouse and touch-screen input. initView is called before escButton is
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
			extendedMode = true;

			initView();

			escButton.setText("Mode");
			escButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(!autoReconnect)
						return true;

					if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					}

					else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.kb_bgd);
						// Leaving touch-screen mode detaches the SurfaceView's listener and resets
						// key state. Entering it calls initControls instead.
						if(connected2) {
							connected2 = false;
							surfaceView.setOnTouchListener(null);
							initKeyState();
							Toast.makeText(ControlActivity.this, "Switching to Mouse Mode", Toast.LENGTH_SHORT).show();
						}
						else {
							connected2 = true;
							initControls();
							Toast.makeText(ControlActivity.this, "Switching to Touch Screen Mode", Toast.LENGTH_SHORT).show();
						}
						// Cleared after the first switch, so the early return above blocks any
						// further toggles.
						autoReconnect = false;
						// The posted task sends "chngmd", closes tcpSocket, then interrupts
						// screenThread. The inner try lets the interrupt still run if the close
						// throws, and the outer try catches a failure of the send or the
						// interrupt.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									sendCommand(multicastSocket, "chngmd", port);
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
			initView();
			absoluteLayout.addView(view, lp);	
		}
		// A Thread can be started only once, so setupControls and initSurfaceView must not both
		// run in one activity instance.
		heartbeatThread.start();

	}
	
	private void initSurfaceView() {
		// Sets up one full-height region and the key slots. With activeCount 1, gyroIndex is 5,
		// the region spans screenWidth minus dpToPx(marginDp) by screenHeight, and keyStates gets
		// 5 + 6 = 11 entries. For example, a 1280-pixel width and a 100-pixel margin leave 1180.
		activeCount = 1;

		gyroIndex = 1+(4); 
		buttons = new Button[1];

		keyCodes = new int[gyroIndex];
		buttonBounds  = new int[1][MAX_LEVEL];
		
		keyIndex = activeCount - 1;
		GRID_SPACING = 5;

		buttonBounds[0][0] = 0*GRID_SPACING;
		buttonBounds[0][1] = 0*GRID_SPACING;
		
		buttonBounds[0][2] = this.screenWidth - (int)dpToPx(this, marginDp);
		buttonBounds[0][3] = this.screenHeight;

		// Index 6 is the last slot a row of MAX_LEVEL (7) can hold.
		buttonBounds[0][6] = 7;

		prevIndexA = activeCount;
		prevIndexB = activeCount+1;
		altIndex = activeCount+2;
		ctrlIndex = activeCount+3;
		
		// The slots are filled by offset from activeCount, so they match prevIndexA, prevIndexB,
		// altIndex and ctrlIndex set just above.
		keyCodes[activeCount]   = 1;
		keyCodes[activeCount+1] = 2;
		keyCodes[activeCount+2] = 9998;
		keyCodes[activeCount+3] = 9999;
		
		keyStates = new int[gyroIndex+extraSlots];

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
		extendedMode = true;
		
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

		initView();
		// The same heartbeatThread object is started here, so this method runs at most once, and
		// never together with setupControls.
		heartbeatThread.start();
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
		mouseEnabled = getSharedPreferences("screen", Context.MODE_PRIVATE).getBoolean("showClose", true);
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
			if(gyroListener != null)
				sensorManager.unregisterListener(gyroListener);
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

}
