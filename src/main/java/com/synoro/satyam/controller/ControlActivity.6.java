/*
 * Turns a saved control profile into live on-screen controls and motion-sensor input for the same
 * shared output array. loadControlLayout reads the profile's standard rows, scales each rectangle
 * to this screen and builds a Button, joystick, analog stick, steering wheel, media panel, text
 * field or touch surface from its type. It then reads the extra rows, which only assign slots in
 * keyCodes and keyStates to directions and sensor axes of views already built. Views and sensor
 * listeners write into keyStates and post updateRunnable on uiHandler to push the values out. The
 * view fields, handlers and sensorManager must be set before the method runs.
 */
package com.synoro.satyam.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.ads.f_2;
import java.net.MulticastSocket;
import java.text.DecimalFormat;
import java.util.HashMap;
import utilities.ControlDatabase;
import utilities.GearShift;
import utilities.JoystickView;
import utilities.SteeringWheelView;

// Builds the on-screen control layout for a joystick profile and wires up the
// gyro and accelerometer listeners.
// Members used here but declared elsewhere in the class:
//   View.OnClickListener mediaKeyClickListener
//   private boolean recordTouchTime(View view, MotionEvent event)
//   private void bindTextInput(EditText editText)
//   private void applyBackground(String imageName)
//   public synchronized boolean sendCommand(DatagramSocket socket, String command, int port)
//   public void clearNonToggleValues(int[] values, int count)
public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {
	private ControlDatabase connectionInfo;

	private Thread workerThread;
	private Thread screenThread;

	/**
	 * Count of standard-control rows; extra rows take the slots from this index on in keyCodes and
	 * keyStates.
	 */
	private int activeCount;
	/**
	 * A value of -1 means the profile has no such control; keyIndex comes from a type 7 or 8 row,
	 * the others from extra rows of type 9 to 12.
	 */
	private int keyIndex = -1, altIndex = -1, modeIndex = -1, prevIndexA = -1, prevIndexB = -1;
	/**
	 * keyStates gets this many slots beyond keyCodes; the rotation-vector listener writes four of
	 * them starting at gyroIndex.
	 */
	private static int extraSlots = 6;
	/**
	 * firstIndex and pendingX are the keyStates slots for the negative and positive accelerometer
	 * tilt, taken from extra rows of type 13 and 14.
	 */
	private int firstAuxIndex, firstIndex = -1, pendingX = -1;
	private int dpadIndex = -1;
	private int rightIndex;
	private int[] keyCodes;
	/**
	 * One row per standard control: columns 0 to 3 hold the scaled left, top, right and bottom, 4
	 * and 5 the normal and pressed drawable ids, and 6 the control type, so MAX_LEVEL must stay at
	 * least 7.
	 */
	private int[][] buttonBounds;
	/**
	 * Output array shared by the joystick, analog stick and both sensor listeners; each writer
	 * fills its own slots and posts updateRunnable to send them.
	 */
	private int[] keyStates;

	private int port;
	private MulticastSocket multicastSocket;

	private DecimalFormat decimalFormat;
	private boolean hasAuxKeys = false;
	private String auxLabel = "";

	private SurfaceView surfaceView;
	private AbsoluteLayout absoluteLayout;
	private SteeringWheelView analogStick;
	private RelativeLayout contentLayout;
	private JoystickView dpad;
	private LinearLayout buttonRowLayout;
	private SteeringWheelView pageHolderB;

	private Button[] buttons;
	/**
	 * Per-row _cheatcode text: a type 7 row reads "1" as absolute mode, type -4 sends it as a
	 * command, and type -19 uses it as a background name.
	 */
	private String[] chatCodes;
	/**
	 * Maps a row's label to its master view; reference rows also get their Button text replaced by
	 * "x|y|width", which later relative rows look up by the same label and parse. The map is raw,
	 * so every lookup is cast.
	 */
	private HashMap buttonsByLabel = new HashMap<>();

	private Button nextButton;
	private Button prevButton;
	private Button playButton;
	private Button stopButton;
	private Button okButton;
	private Button menuButton2;

	private RadioButton absoluteRadio;
	private RadioButton disabledModeButton;

	private Sensor  accelerometerSensor, gyroscopeSensor;

	private Handler uiHandler;
	private Runnable updateRunnable;

	private Handler delayHandler;

	private SensorEventListener gyroListener;
	private SensorEventListener accelListener;

	private SensorManager sensorManager;
	private int downY;
	private int downX;
	private long downTime;
	private long upTime;

	/**
	 * Static so the settings popup's choices outlast this activity instance; GRID_SPACING,
	 * MAX_CHANNELS, ICON_SIZE and GYRO_SENSITIVITY seed the seek bars and take their values back
	 * on Done.
	 */
	private static int MAX_LEVEL = 7, GYRO_SENSITIVITY = 5, GRID_SPACING = 5, MAX_CHANNELS = 8, ICON_SIZE = 5;
	/**
	 * Used here as the duration of every slide-in animation.
	 */
	private static int DEFAULT_PORT;
	/**
	 * A -5 row sets hasGyro; the rotation-vector listener is only built when both hasGyro and
	 * hasGyroscope are true.
	 */
	private boolean hasGyro = false;

	private boolean hasGyroscope = false;
	private LayoutInflater inflater;

	private int screenWidth;
	private int screenHeight;
	private AbsoluteLayout mainLayout;

	private int gyroIndex;
	/**
	 * Toggled by the gyro button; while false the rotation listener clears its four output slots
	 * and sends nothing.
	 */
	private boolean gyroEnabled;

	private boolean fullscreenMode = false;
	/**
	 * Here this flag is the steering wheel's running state: tapping the wheel sets it and
	 * registers accelListener, and the listener writes only while it is true.
	 */
	private boolean hapticFeedback = false;
	/**
	 * Records the mode chosen by a type 7 row, mirrored in the two radio buttons.
	 */
	private boolean fullscreen = false;

	/**
	 * Set when the profile has an analog stick; it gates the steering sensitivity row in the popup
	 * and the setSenstivity call on Done.
	 */
	private boolean destroyed = false;
	private boolean hasTouchSurface = false;
	private boolean extendedMode = false;

	/**
	 * Shared by both sensor listeners, so together they post updateRunnable at most about once
	 * every 30 ms.
	 */
	private long lastGyroSendTime = 0L;
	/**
	 * Throttles redraws of the steering wheel angle to one per 80 ms.
	 */
	private long lastTapTime;

	private f_2 adRequest;
	private boolean hapticEnabled = true;


	/**
	 * Needs getIntent().getExtras() to be non-null; when "_jname" is absent no controls are built,
	 * but the sensor setup at the end still runs on whatever flags are already set.
	 */
	private void loadControlLayout() {
		connectionInfo = new ControlDatabase(getApplicationContext());
		connectionInfo.openDatabase();
		if (getIntent().getExtras().getString("_jname") != null) {
			String profileName = getIntent().getExtras().getString("_jname");
			Cursor cursor;
			Cursor cursorExtra;
			cursor = connectionInfo.queryStandardControls(profileName);
			cursorExtra = connectionInfo.queryExtendedControls(profileName);
			// Example sizing: 10 standard rows and 4 extra rows give 10 buttons, 14 key codes, 20
			// keyStates slots and gyroIndex 14, so the gyro writes slots 14 to 17 inside the six
			// extra ones.
			activeCount = cursor.getCount();

			buttons = new Button[activeCount];
			keyCodes = new int[activeCount + cursorExtra.getCount()];

			buttonBounds = new int[activeCount][MAX_LEVEL];

			keyStates = new int[activeCount+cursorExtra.getCount()+extraSlots];
			chatCodes = new String[activeCount+cursorExtra.getCount()];

			gyroIndex = keyCodes.length;
			// Only the first activeCount entries are passed, the standard-control slots.
			clearNonToggleValues(keyStates, activeCount);
			int j = 0;
			float scaleX, scaleY;
			// j advances only when a row completes without an exception, so a failed row's slot is
			// reused by the next row and trailing entries stay null or zero.
			if (cursor.moveToFirst()) {
				do {
					try {
						// Stored coordinates are relative to the screen the layout was designed
						// on; for example a design width of 800 on a 1600-pixel screen gives
						// scaleX 2, so _x1 of 100 becomes 200.
						scaleX = (float) screenWidth / cursor.getInt(cursor.getColumnIndex("_screenX"));
						scaleY = (float) screenHeight / cursor.getInt(cursor.getColumnIndex("_screenY"));
						int left = cursor.getInt(cursor.getColumnIndex("_x1"));
						int top = cursor.getInt(cursor.getColumnIndex("_y1"));
						int right = cursor.getInt(cursor.getColumnIndex("_x2"));
						int bottom = cursor.getInt(cursor.getColumnIndex("_y2"));
						buttonBounds[j][0] = (int) (left * scaleX);
						buttonBounds[j][1] = (int) (top * scaleY);
						buttonBounds[j][2] = (int) (right * scaleX);
						buttonBounds[j][3] = (int) (bottom * scaleY);
						String iconName = cursor.getString(cursor.getColumnIndex("_bkgrnormal"));
						if (iconName != null && iconName.length() != 0) {
							// getIdentifier returns 0 for an unknown name, and empty names leave
							// the default 0, so the background may be absent; hence the null check
							// before setAlpha.
							buttonBounds[j][4] = getResources().getIdentifier(iconName, "drawable", getPackageName());
						}
						iconName = cursor.getString(cursor.getColumnIndex("_bkgrpressed"));
						if (iconName != null && iconName.length() != 0) {
							buttonBounds[j][5] = getResources().getIdentifier(iconName, "drawable", getPackageName());
						}
						buttonBounds[j][6] = cursor.getInt(cursor.getColumnIndex("_type"));
						chatCodes[j] = cursor.getString(cursor.getColumnIndex("_cheatcode"));
						keyCodes[j] = cursor.getInt(cursor.getColumnIndex("_keycode"));
						// Controls that are not placed by their own case slide in from the screen edge.
						boolean addOnFly = true;
						// Size is the unscaled width and height times the scale factors, and
						// position is the scaled top-left corner; the relative cases below replace
						// this object with a recomputed square.
						AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams((int) ((right - left) * scaleX),
								(int) ((bottom - top) * scaleY),
								buttonBounds[j][0], buttonBounds[j][1]);

						buttons[j] = new Button(this);
						buttons[j].setText(cursor.getString(cursor.getColumnIndex("_label")));
						buttons[j].setTextSize(TypedValue.COMPLEX_UNIT_SP,
								cursor.getFloat(cursor.getColumnIndex("_size")));
						buttons[j].setTextColor(cursor.getInt(cursor.getColumnIndex("_color")));

						buttons[j].setBackgroundResource(buttonBounds[j][4]);
						buttons[j].setAllCaps(false);
						if (buttons[j].getBackground() != null) {
							buttons[j].getBackground().setAlpha(220);
						}
						switch (buttonBounds[j][6]) {

							// Invisible reference area: never added to a layout, only registered
							// by label with its text set to "x|y|width", e.g. "200|300|150".
							case 0:
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText("" + buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;
							// Like case 0, but the reference Button is also shown at its place
							// without sliding in.
							case 2:
								buttons[j].setLayoutParams(layoutParams);
								absoluteLayout.addView(buttons[j]);
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText("" + buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;

							// Made square using the height; registering it by label lets extra
							// rows 15 to 18 assign its direction slots.
							case 4://Joystick
								addOnFly = false;
								dpad = new JoystickView(this);
								layoutParams.width = layoutParams.height;
								dpad.setLayoutParams(layoutParams);
								dpadIndex = j;
								dpad.setHapticFeedback(hapticEnabled);
								buttonsByLabel.put(buttons[j].getText(), dpad);
								dpad.enableOutput(keyStates, 9800, updateRunnable, uiHandler);
								mainLayout.addView(dpad);
								break;
							// Sensitivity starts at 1.58, which the settings popup later shifts by
							// ICON_SIZE.
							case 5://Analog stick
								addOnFly = false;
								analogStick = new SteeringWheelView(this);
								layoutParams.width = layoutParams.height;
								analogStick.setLayoutParams(layoutParams);
								analogStick.setMaxVal(6800);
								buttonsByLabel.put(buttons[j].getText(), analogStick);
								analogStick.enableOutput(keyStates, updateRunnable, uiHandler);
								analogStick.setSenstivity(1.58f);
								mainLayout.addView(analogStick);
								destroyed = true;
								break;
							// Only records the touch pad's slot and mode; the Button itself still
							// slides in through the default path below.
							case 7: //Touch pad object
								keyIndex = j;
								extendedMode = true;
								if (chatCodes[j].equalsIgnoreCase("1")) {
									fullscreen = true;
									disabledModeButton.setChecked(false);
									absoluteRadio.setChecked(true);
								} else {
									fullscreen = false;
									disabledModeButton.setChecked(true);
									absoluteRadio.setChecked(false);
								}
								break;
							// The SurfaceView goes in at child index 0 so it sits behind the other
							// controls, with a fully transparent Button over it; rewriting the
							// type to 7 makes the rest of the code treat it as a type 7 touch pad.
							case 8: //Touch pad object
								hasTouchSurface = true;
								buttons[j].setAlpha(0f);
								surfaceView = new SurfaceView(this);
								keyIndex = j;
								extendedMode = true;
								absoluteLayout.addView(surfaceView, 0, layoutParams);
								buttonBounds[j][6] = 7;
								buttons[j].setText("Touch");
								break;
							// Same reference treatment as case 0, for the relative buttons below.
							case (-1):  //Reference area for the relative buttons below
								addOnFly = false;
								buttonsByLabel.put(buttons[j].getText().toString(), buttons[j]);
								buttons[j].setText(buttonBounds[j][0] + "|" +
										buttonBounds[j][1] + "|" + (buttonBounds[j][2] - buttonBounds[j][0]));
								break;
							// All six media buttons share mediaKeyClickListener, which tells them
							// apart by the view it receives.
							case (-2): //Media player
								addOnFly = false;
								LinearLayout ll = new LinearLayout(this);
								inflater.inflate(R.layout.media_player, ll);
								ll.setLayoutParams(layoutParams);
								nextButton = (Button) ll.findViewById(R.id.mp_next_btn);
								prevButton = (Button) ll.findViewById(R.id.mp_prev_btn);
								playButton = (Button) ll.findViewById(R.id.mp_play_btn);
								stopButton = (Button) ll.findViewById(R.id.mp_stop_btn);
								okButton = (Button) ll.findViewById(R.id.mp_vol_up);
								menuButton2 = (Button) ll.findViewById(R.id.mp_vol_down_btn);
								nextButton.setOnClickListener(mediaKeyClickListener);
								prevButton.setOnClickListener(mediaKeyClickListener);
								playButton.setOnClickListener(mediaKeyClickListener);
								stopButton.setOnClickListener(mediaKeyClickListener);
								menuButton2.setOnClickListener(mediaKeyClickListener);
								okButton.setOnClickListener(mediaKeyClickListener);
								absoluteLayout.addView(ll);
								break;
							// Steering wheel driven by accelListener; it starts stopped with angle
							// 0.
							case (-3):
								addOnFly = false;
								pageHolderB = new SteeringWheelView(this);
								pageHolderB.setLayoutParams(layoutParams);
								pageHolderB.setSteeringImage(R.drawable.handle_stop);
								pageHolderB.setAngle(0.0);
								// The "motionsensor" key is written before the delayed dialog is
								// posted, so the tutorial is scheduled only on the first run, 1100
								// ms after layout.
								SharedPreferences prefs = getSharedPreferences("data", MODE_PRIVATE);
								if (!prefs.contains("motionsensor")) {
									prefs.edit().putBoolean("motionsensor", true).commit();
									delayHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivity.this);
											builder.n(R.layout.motion_sensor_tut);
											builder.k("OK", null);
											builder.p();
										}
									}, 1100);
								}
								// Steering wheel User interface
								pageHolderB.setOnTouchListener(null);
								// Tapping toggles the wheel: stopping zeroes both tilt slots,
								// unregisters accelListener and resets the picture, while starting
								// registers the listener again at game rate.
								pageHolderB.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										if (hapticFeedback) {
											keyStates[firstIndex] = 0;
											keyStates[pendingX] = 0;
											hapticFeedback = false;
											sensorManager.unregisterListener(accelListener);
											pageHolderB.setAngle(0.0);
											pageHolderB.setSteeringImage(R.drawable.handle_stop);
											pageHolderB.invalidate();

										} else {
											hapticFeedback = true;
											pageHolderB.setSteeringImage(R.drawable.handle_start);
											sensorManager.registerListener(accelListener,
													sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
													SensorManager.SENSOR_DELAY_GAME);
										}
									}
								});
								// Starts off the opposite edge from its target: a control in the
								// right half begins one width left of the screen and one in the
								// left half begins at the right edge, then animates to its x.
								if (layoutParams.x > screenWidth / 2)
									pageHolderB.setX(-layoutParams.width);
								else
									pageHolderB.setX(screenWidth);

								mainLayout.addView(pageHolderB);


								pageHolderB.animate().x(layoutParams.x).setDuration(DEFAULT_PORT);
								break;
							// Gyro toggle starts enabled and swaps its icon on each tap.
							case (-5): //Gyroscope button for toggle
								addOnFly = false;
								Button gyroButton = new Button(this);
								gyroButton.setLayoutParams(layoutParams);
								gyroButton.setBackgroundResource(R.drawable.zgyro);
								hasGyro = true;
								gyroEnabled = true;
								gyroButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										gyroEnabled = !gyroEnabled;
										if (gyroEnabled)
											gyroButton.setBackgroundResource(R.drawable.zgyro);
										else gyroButton.setBackgroundResource(R.drawable.zgyrospea);
									}
								});
								mainLayout.addView(gyroButton);
								break;

							// m is a final copy of j, since j keeps changing while the listener
							// lives on; the send runs on uiHandler.
							case (-4):
								final int m = j;
								buttons[j].setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												sendCommand(multicastSocket, "commnd" + chatCodes[m], port);
											}
										});
									}
								});

								break;
							// Cases -8 to -11 place a square at the top, left, bottom or right
							// edge of the reference area with the same label, sized 0.47 of its
							// width. For "100|200|150": size is (int)70.5 = 70, so -8 is at
							// 140,200, -9 at 100,240, -10 at 140,280 and -11 at 180,240.
							case (-8):
								// Throws if no reference row with this label came earlier; the row
								// is then skipped by the catch below.
								String[] values = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize = Integer.parseInt(values[2]);
								int sensitivityValue = (int) (masterSize * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values[0]) + (masterSize - sensitivityValue) / 2;
								buttonBounds[j][1] = Integer.parseInt(values[1]);
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue, sensitivityValue, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-9):
								String[] values2 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize2 = Integer.parseInt(values2[2]);
								int sensitivityValue2 = (int) (masterSize2 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values2[0]);
								buttonBounds[j][1] = Integer.parseInt(values2[1]) + (masterSize2 - sensitivityValue2) / 2;
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue2;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue2;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue2, sensitivityValue2, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-10):
								String[] values3 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize3 = Integer.parseInt(values3[2]);
								int sensitivityValue3 = (int) (masterSize3 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values3[0]) + (masterSize3 - sensitivityValue3) / 2;
								buttonBounds[j][1] = Integer.parseInt(values3[1]) + masterSize3 - sensitivityValue3;
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue3;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue3;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue3, sensitivityValue3, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-11):
								String[] values4 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize4 = Integer.parseInt(values4[2]);
								int sensitivityValue4 = (int) (masterSize4 * 2.35 / 5.0);

								buttonBounds[j][0] = Integer.parseInt(values4[0]) + masterSize4 - sensitivityValue4;
								buttonBounds[j][1] = Integer.parseInt(values4[1]) + (masterSize4 - sensitivityValue4) / 2;
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue4;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue4;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue4, sensitivityValue4, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							// Cases -12 to -15 use a 3 by 3 grid on the reference area with cells
							// of width/3. For "100|200|150" the cell is 50: -12 sits at 150,200,
							// -13 at 100,250, -14 at 150,300 and -15 at 200,250.
							case (-12):
								String[] values5 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize5 = Integer.parseInt(values5[2]);
								int sensitivityValue5 = masterSize5 / 3;

								buttonBounds[j][0] = Integer.parseInt(values5[0]) + sensitivityValue5;
								buttonBounds[j][1] = Integer.parseInt(values5[1]);
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue5;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue5;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue5, sensitivityValue5, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);

								buttons[j].setText("");
								break;
							case (-13):
								String[] values6 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int masterSize6 = Integer.parseInt(values6[2]);
								int sensitivityValue6 = masterSize6 / 3;

								buttonBounds[j][0] = Integer.parseInt(values6[0]);
								buttonBounds[j][1] = Integer.parseInt(values6[1]) + sensitivityValue6;
								buttonBounds[j][2] = buttonBounds[j][0] + sensitivityValue6;
								buttonBounds[j][3] = buttonBounds[j][1] + sensitivityValue6;
								layoutParams = new AbsoluteLayout.LayoutParams(sensitivityValue6, sensitivityValue6, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							case (-14):
								String[] values7 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize7 = Integer.parseInt(values7[2]);
								int partialSize7 = fullSize7 / 3;

								buttonBounds[j][0] = Integer.parseInt(values7[0]) + partialSize7;
								buttonBounds[j][1] = Integer.parseInt(values7[1]) + fullSize7 * 2 / 3;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize7;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize7;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize7, partialSize7, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							case (-15):
								String[] values8 = ((Button) buttonsByLabel.get(cursor.getString(cursor.getColumnIndex("_label")))).getText().toString().split("\\|");
								int fullSize8 = Integer.parseInt(values8[2]);
								int partialSize8 = fullSize8 / 3;

								buttonBounds[j][0] = Integer.parseInt(values8[0]) + fullSize8 * 2 / 3;
								buttonBounds[j][1] = Integer.parseInt(values8[1]) + partialSize8;
								buttonBounds[j][2] = buttonBounds[j][0] + partialSize8;
								buttonBounds[j][3] = buttonBounds[j][1] + partialSize8;
								layoutParams = new AbsoluteLayout.LayoutParams(partialSize8, partialSize8, buttonBounds[j][0], buttonBounds[j][1]);
								buttons[j].setLayoutParams(layoutParams);
								buttons[j].setText("");
								break;
							// The gear shift view is registered by label and added to mainLayout,
							// sliding to its x over DEFAULT_PORT.
							case (-16):
								addOnFly = false;
								GearShift gshift = new GearShift(this);
								gshift.setLayoutParams(layoutParams);
								buttonsByLabel.put(buttons[j].getText(), gshift);
								buttons[j].setLayoutParams(layoutParams);
								if (layoutParams.x > screenWidth / 2)
									buttons[j].setX(-layoutParams.width);
								else
									buttons[j].setX(screenWidth);
								mainLayout.addView(gshift);
								gshift.animate().x(layoutParams.x).setDuration(DEFAULT_PORT);
								break;
							// Touches on this Button go to recordTouchTime; it still slides in
							// through the default path.
							case (-17):
								buttons[j].setOnTouchListener((v, event) -> recordTouchTime(v, event));
								break;
							// Text typed into this field is drawn transparent over the row's
							// normal background; bindTextInput wires its input.
							case (-18):
								addOnFly = false;
								EditText ed = new EditText(this);
								ed.setLayoutParams(layoutParams);
								ed.setBackgroundResource(buttonBounds[j][4]);
								ed.setTextColor(Color.TRANSPARENT);
								absoluteLayout.addView(ed,layoutParams);
								bindTextInput(ed);
								break;
							// Uses this row's _cheatcode as the background name; the Button is
							// still added.
							case (-19):
								applyBackground(chatCodes[j]);
								break;

						}
						// Applied again so the relative cases' recomputed squares take effect.
						buttons[j].setLayoutParams(layoutParams);
						if (addOnFly) {
							if (layoutParams.x > screenWidth / 2)
								buttons[j].setX(-layoutParams.width);
							else
								buttons[j].setX(screenWidth);
							absoluteLayout.addView(buttons[j]);
							buttons[j].animate().x(layoutParams.x).setDuration(DEFAULT_PORT);
						}
						j++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}

			// Extra rows build no views; row n takes slot activeCount + n in keyCodes, and the
			// control given that slot writes the same index in keyStates.
			int extraRow = 0;
			if (cursorExtra.moveToFirst()) {
				do {
					int extraIndex = activeCount + extraRow;
					keyCodes[activeCount + extraRow] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
					switch (cursorExtra.getInt(cursorExtra.getColumnIndex("_type"))) {
						// A type 13 or 14 row turns on fullscreenMode, which later builds and
						// registers accelListener.
						case 13:
							firstIndex = extraIndex;
							fullscreenMode = true;
							break;
						case 14:
							pendingX = extraIndex;
							fullscreenMode = true;
							break;
						// Types 15 to 20 give direction slots to a view built earlier; the label
						// must resolve to a JoystickView or SteeringWheelView, and this loop has
						// no catch, so a mismatch ends the method.
						case 15://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setDownInd(extraIndex);
							break;
						case 16://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setUpInd(extraIndex);
							break;
						case 17://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setLeftInd(extraIndex);
							break;
						case 18://Joystick
							(((JoystickView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setRightInd(extraIndex);
							break;
						case 19://Steering wheel
							(((SteeringWheelView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setLeftInd(extraIndex);
							break;
						case 20://Steering wheel
							(((SteeringWheelView) buttonsByLabel.get(cursorExtra.getString(cursorExtra.getColumnIndex("_label"))))).setRightInd(extraIndex);
							break;
						// The _label column is read as an int here and kept as text.
						case 21:
							hasAuxKeys = true;
							firstAuxIndex = extraIndex;
							auxLabel = "" + cursorExtra.getInt(cursorExtra.getColumnIndex("_label"));
							keyCodes[firstAuxIndex] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
							break;
						case 22:
							hasAuxKeys = true;
							rightIndex = extraIndex;
							auxLabel = "" + cursorExtra.getInt(cursorExtra.getColumnIndex("_label"));
							keyCodes[rightIndex] = cursorExtra.getInt(cursorExtra.getColumnIndex("_keycode"));
							break;
						case 9:
							prevIndexA = extraIndex;
							break;
						case 10:
							prevIndexB = extraIndex;
							break;
						case 11:
							modeIndex = extraIndex;
							break;
						case 12:
							altIndex = extraIndex;
							break;
					}
					extraRow++;
				} while (cursorExtra.moveToNext());

			}
			cursor.close();
			cursorExtra.close();
			// Hidden when the profile has none of the five adjustable features, since the popup
			// would then be empty.
			ImageView settingsButon = (ImageView) findViewById(R.id.ad_addpoint_img);
			settingsButon.setImageResource(R.drawable.settings);

			if (!hasTouchSurface && !fullscreenMode && !extendedMode && !destroyed && !hasGyro)
				settingsButon.setVisibility(View.GONE);

			settingsButon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The same buttonRowLayout is reused as content every time; seek bars are
					// seeded from the static settings and rows for absent features are hidden.
					final PopupWindow popup = new PopupWindow(ControlActivity.this);
					popup
							.setContentView(buttonRowLayout);

					final SeekBar sb3 = (SeekBar) buttonRowLayout.findViewById(R.id.cs_mouse_sens);
					sb3.setProgress(GRID_SPACING);

					final SeekBar sb1 = (SeekBar) buttonRowLayout.findViewById(R.id.cs_motion_sens);
					sb1.setProgress(MAX_CHANNELS);

					final SeekBar sb2 = (SeekBar) buttonRowLayout.findViewById(R.id.cs_steering_sens);
					sb2.setProgress(ICON_SIZE);

					final SeekBar sb4 = (SeekBar) buttonRowLayout.findViewById(R.id.cs_gyro_sens);
					sb4.setProgress(GYRO_SENSITIVITY);
					AppUtils.logTagged("SeekValue", "" + sb4.getProgress());

					if (!extendedMode)
						buttonRowLayout.findViewById(R.id.cs_mouse_lnlay).setVisibility(View.GONE);
					if (!fullscreenMode)
						buttonRowLayout.findViewById(R.id.cs_motion_lnlay).setVisibility(View.GONE);
					if (!destroyed)
						buttonRowLayout.findViewById(R.id.cs_steering_lnlay).setVisibility(View.GONE);
					if (!hasGyro)
						buttonRowLayout.findViewById(R.id.cs_gyro_lnlay).setVisibility(View.GONE);

					Button doneButton = (Button) buttonRowLayout.findViewById(R.id.cs_done_btn);
					doneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only features present are written back, except ICON_SIZE; the stick
							// sensitivity is 1.58 - (progress - 5) / 10, so progress 8 gives 1.28
							// and 0 gives 2.08.
							if (extendedMode)
								GRID_SPACING = sb3.getProgress();
							if (hasGyro)
								GYRO_SENSITIVITY = sb4.getProgress();
							ICON_SIZE = sb2.getProgress();
							if (destroyed)
								analogStick.setSenstivity(1.58f - ((ICON_SIZE - 5) / 10f));
							if (fullscreenMode)
								MAX_CHANNELS = sb1.getProgress();
							popup.dismiss();
						}
					});
					popup.setFocusable(true);
					popup.setOutsideTouchable(false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					// A failure to show the popup is ignored.
					try {
						popup.showAtLocation(findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

					} catch (Exception e) {
					}
				}
			});


			// Closed only after both cursors are read and closed.
			connectionInfo.close();
		}

		if (hasGyro && hasGyroscope) {

			decimalFormat = new DecimalFormat("###.#######");
			accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			gyroListener = new SensorEventListener() {

				// Buffers are kept in the listener and reused on every event so no arrays are made
				// per sample.
				private float[] rotationAsQuaternion = new float[16];
				private float[] rotationAsAngle = new float[3];
				private int gyroX = 0, gyroY = 0, gyroZ = 0;
				private boolean valuesReset = false;
				float[] deviceRotationMatrix = new float[16];

				@Override
				public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					// Rotation vector to 4x4 rotation matrix, remapped with axes X and Z, then to
					// azimuth, pitch and roll in radians, converted to degrees.
					SensorManager.getRotationMatrixFromVector(rotationAsQuaternion, event.values);
					SensorManager.remapCoordinateSystem(rotationAsQuaternion, SensorManager.AXIS_X, SensorManager.AXIS_Z, deviceRotationMatrix);
					SensorManager.getOrientation(deviceRotationMatrix, rotationAsAngle);
					for (int i = 0; i < 3; i++)
						rotationAsAngle[i] = (float) Math.toDegrees(rotationAsAngle[i]);
					// While disabled the four slots are cleared once, with valuesReset stopping
					// repeat writes; no update is posted in this branch.
					if (!gyroEnabled) {
						gyroY = 0;
						gyroX = 0;
						if (!valuesReset) {
							for (int i = 0; i < 4; i++) {
								keyStates[gyroIndex + i] = 0;
							}
						}
						valuesReset = true;
					} else {
						valuesReset = false;
						AppUtils.logTagged("Rotation Vector ", "" + rotationAsAngle[0] + "," + rotationAsAngle[1] + "," + rotationAsAngle[2] + ",");
						// Azimuth drives X and pitch drives Y, each split into one slot per sign:
						// slot +0 is negative X, +1 positive X, +2 negative Y, +3 positive Y. With
						// sensitivity 5, an azimuth of -12.5 degrees gives -62, so slot +0 gets 62
						// and slot +1 gets 0.
						gyroX = (int) (rotationAsAngle[0] * GYRO_SENSITIVITY);
						gyroY = (int) (rotationAsAngle[1] * GYRO_SENSITIVITY);
						if (gyroX < 0) {
							keyStates[gyroIndex] = -gyroX;
							keyStates[gyroIndex + 1] = 0;
						} else {
							keyStates[gyroIndex + 1] = gyroX;
							keyStates[gyroIndex] = 0;
						}
						if (gyroY < 0) {
							keyStates[gyroIndex + 2] = -gyroY;
							keyStates[gyroIndex + 3] = 0;
						} else {
							keyStates[gyroIndex + 3] = gyroY;
							keyStates[gyroIndex + 2] = 0;
						}
						if (System.currentTimeMillis() - lastGyroSendTime > 30) {
							uiHandler.post(updateRunnable);
							lastGyroSendTime = System.currentTimeMillis();
						}
					}

				}


			};

			// Registers on gyroscopeSensor, which holds the rotation-vector sensor.
			sensorManager.registerListener(gyroListener,
					gyroscopeSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// accelListener is registered at once, but it writes nothing until the steering wheel is
		// started, since it checks hapticFeedback.
		if (fullscreenMode) {

			accelListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int arg1) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (fullscreenMode && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					{
						if (hapticFeedback) {
							// The Y acceleration is scaled by MAX_CHANNELS / 4 * 1000, e.g. 2.0
							// with MAX_CHANNELS 8 gives 4000; the sign flips when the display is
							// rotated 270 degrees, then the value is clamped to ±6800 and stored
							// by sign.
							int val = (int) (event.values[1] * MAX_CHANNELS / 4f * 1000f);
							WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
							if (wm.getDefaultDisplay().getRotation() == Surface.ROTATION_270) val = -val;
							if (val < 0) {
								if (val < -6800) val = -6800;
								keyStates[firstIndex] = -val;
								keyStates[pendingX] = 0;
							} else {
								if (val > 6800) val = 6800;
								keyStates[pendingX] = val;
								keyStates[firstIndex] = 0;
							}
							// Because val is clamped to ±6800, asin gets at most ±0.68 and stays
							// defined.
							if (pageHolderB != null && (hapticFeedback) && (System.currentTimeMillis() - lastTapTime > 80)) {
								pageHolderB.setAngle(Math.asin(-val / 10000f));
								lastTapTime = System.currentTimeMillis();
								pageHolderB.invalidate();
							}
							if (System.currentTimeMillis() - lastGyroSendTime > 30) {
								uiHandler.post(updateRunnable);
								lastGyroSendTime = System.currentTimeMillis();
							}
						}
					}
				}
			};

			sensorManager.registerListener(accelListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

}
