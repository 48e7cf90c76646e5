/*
 * Builds a remote-control screen with a right-hand column of keys and a drag strip, turns touches
 * into text commands or a key-state table, and sends them over UDP multicast sockets to a peer.
 * authenticate runs a challenge-response handshake. configurePeer then sends two configuration
 * strings until each is echoed back, and starts a repeating task that sends
 * encodeChannels(keyStates). initKeyState must run before the drag strip is touched, because it
 * sizes keyStates and sets the indices the strip writes to. Esc, Menu, Enter and the close key
 * send down/up command pairs at once, while the strip only edits keyStates and leaves sending to
 * the repeating task.
 */
package com.synoro.satyam.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.f_2;

import garnelin.Connect;
import java.io.File;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.security.MessageDigest;
import utilities.BackgroundHelper;
import utilities.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback{ 
	/**
	 * MAX_LEVEL is the row width of buttonBounds, MIN_LEVEL is the failure count configurePeer
	 * tolerates, and extraSlots pads keyStates beyond keyCount.
	 */
	private static int MAX_LEVEL = 7, MIN_LEVEL = 6, extraSlots = 6;
	private static int GYRO_SENSITIVITY = 5, GRID_SPACING = 5, MAX_CHANNELS = 8, ICON_SIZE = 5;
	private static int InterPacketGap;
	private ImageButton fullscreenButton;
	private View controlPanelView;
	private ImageButton mediaButton;
	private TextView closeButton;
	private TextView menuButton;
	private TextView escButton;
	private ImageButton exitButton;
	private Button nextButton;
	private Button prevButton;
	private AbsoluteLayout absoluteLayout;
	private Button playButton;
	private Button stopButton;
	private float scaleY;
	private int screenWidth;
	private Button okButton;
	private int screenHeight;
	private Button menuButton2;
	private int buttonCount;
	private View backgroundView;
	private int keyCount;
	private Runnable updateRunnable;
	private int activeMode;
	private Button[] buttons;
	// Key state table that is sent to the peer
	private int[] keyStates;
	/**
	 * One row per button, MAX_LEVEL entries wide; initKeyState fills slots 0 to 3 and 6 only.
	 */
	private int[][] buttonBounds;
	/**
	 * Receive buffer for configuration echoes; every echo is read from its start.
	 */
	private byte[] packetBuffer;
	/**
	 * Carries the periodic key-state table to sendPort, while handshake and key commands go out on
	 * multicastSocket to port.
	 */
	private MulticastSocket broadcastSocket;
	private MulticastSocket multicastSocket;
	private int sendPort;
	private int[] keyCodes;
	private int activePointer;
	private int port;
	private String command;
	private Thread workerThread;
	private long lastFrameTime;
	private String deviceName;
	private long lastPressTime;
	private Handler uiHandler;
	private f_2 adRequest;
	private MotionEvent lastTouchEvent;
	private TextView enterButton;
	private Handler delayHandler;
	private EditText hiddenEditText;
	/**
	 * These stay -1 until initKeyState runs, so touching the drag strip earlier indexes keyStates
	 * with -1.
	 */
	private int primaryIndex = -1;
	private int keyIndex = -1;
	private int altIndex = -1;
	/**
	 * Must be set before authenticate runs, which calls digest() on it without a check.
	 */
	private MessageDigest digest = null;
	/**
	 * The repeating key-state sender checks this flag on every run and stops rescheduling itself
	 * once it is false.
	 */
	private boolean configured = true;
	private boolean running = true;
	private int marginDp = 50;
	private int buttonHeightDp = 30;
	/**
	 * Period in ms of the key-state sender that configurePeer starts.
	 */
	private int longPressDelay = 250;
	/**
	 * initKeyState sets the prev values to 1 and 2; shiftIndices moves them into the current pair.
	 */
	private int prevIndexA = -1, prevIndexB = -1, currentIndexA = -1, currentIndexB = -1;
	/**
	 * Dead zone in raw pixels: a drag of 3 px or less clears both scroll slots instead of toggling
	 * one.
	 */
	private int scrollThreshold = 3;

	/**
	 * Every broadcast it receives simply triggers checkConnectionAndLoadAd.
	 */
	public class ActivityRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkConnectionAndLoadAd();
		}

	}


	/**
	 * Lays out the right-hand column at absolute pixel positions from screenWidth and
	 * screenHeight, so both must be measured first. From the top: exit, Esc, Menu, keyboard
	 * button, drag strip, close, Enter, media.
	 */
	private void buildLayout(){

		controlPanelView = new View(this);

		// The params are width, height, x, y. With a 100 px margin, 60 px button height and a 1280
		// px screen, the strip is 100 wide at x = screenWidth-100, runs from y = 240 down 860 px,
		// and so ends at 1100, where the close key starts.
		AbsoluteLayout.LayoutParams controlPanelLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp)*7, screenWidth-(int)dpToPx(this,marginDp), (int)(dpToPx(this, buttonHeightDp)*4.0f));
		absoluteLayout.addView(controlPanelView, controlPanelLp);
		controlPanelView.setBackgroundResource(R.drawable.scrollbar_bgd);


		// Vertical drag on the strip sets the scroll keys
		controlPanelView.setOnTouchListener(new View.OnTouchListener() {
			// 0 means no drag is in progress; ACTION_UP resets it to 0.
			int lastY = 0;


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
					int yPos = (int)event.getRawY();


					// On the first move the current position becomes the baseline, so the strip
					// does not jump.
					if(lastY==0){
						lastY = yPos;
					}
					// Example: lastY 100 and yPos 105 (more than 103) flips the primary slot,
					// between 9800 and 0, and clears the alt slot when it sets 9800. Continued
					// downward moves therefore alternate 9800 and 0.
					if(yPos > lastY+scrollThreshold){

						if(keyStates[primaryIndex]==0){
							keyStates[primaryIndex]=9800;
							keyStates[altIndex]=0;
						}else{
							keyStates[primaryIndex]=0;
						}

					}
					else if( yPos < lastY -scrollThreshold){
						// An upward move does the same to the alt slot and clears primary, so at
						// most one of the two slots is ever non-zero.
						if(keyStates[altIndex]==0){
							keyStates[altIndex]=9800;
							keyStates[primaryIndex]=0;
						}else{
							keyStates[altIndex]=0;
						}
					}else{
						// Movement within the dead zone releases both slots.
						keyStates[primaryIndex]=0;
						keyStates[altIndex]=0;
					}
					lastY = yPos;
					try {
						// Sleeping 50 ms on the thread that delivers touch events throttles how
						// often the slots can flip.
						Thread.sleep(50L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					// Lifting the finger always releases both slots and restores the idle
					// background.
					keyStates[altIndex]=0;
					keyStates[primaryIndex]=0;
					controlPanelView.setBackgroundResource(R.drawable.scrollbar_bgd);
					lastY = 0;

				}else if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					controlPanelView.setBackgroundResource(R.drawable.kb_bgd);
				}


				// Every handled event, including ones outside the three branches, posts
				// updateRunnable.
				uiHandler.post(updateRunnable);
				return true;
			}
		});



		fullscreenButton = 	new ImageButton(this);
		closeButton = new TextView(this);
		enterButton = new TextView(this);
		exitButton = new ImageButton(this);

		escButton = 	new TextView(this);
		menuButton = 	new TextView(this);
		mediaButton = 	new ImageButton(this);
		mediaButton.setImageResource(R.drawable.win_mp);
		mediaButton.setBackgroundResource(R.drawable.mediaplayer_btn);

		// The exit button is one pixel smaller and shifted 2 px right, so it sits inset inside its
		// cell.
		AbsoluteLayout.LayoutParams exitLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp)-1,(int)dpToPx(this, buttonHeightDp)-1, screenWidth-(int)dpToPx(this, marginDp)+2, 0);
		exitButton.setLayoutParams(exitLp);
		absoluteLayout.addView(exitButton);

		AbsoluteLayout.LayoutParams escLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), (int)(dpToPx(this, buttonHeightDp)));
		escButton.setLayoutParams(escLp);
		absoluteLayout.addView(escButton);

		AbsoluteLayout.LayoutParams extraLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), (int)dpToPx(this, buttonHeightDp)*2);
		menuButton.setLayoutParams(extraLp);
		absoluteLayout.addView(menuButton);

		fullscreenButton.setImageResource(R.drawable.kb_img);
		fullscreenButton.setColorFilter(Color.argb(255, 255, 255, 255));
		fullscreenButton.setPadding(0, 0, 0, 0);
		// The keyboard button is inset 4 px in size and 2 px in both offsets inside the fourth
		// cell.
		AbsoluteLayout.LayoutParams keyboardLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp)-4,(int)dpToPx(this, buttonHeightDp)-4, screenWidth-(int)dpToPx(this, marginDp)+2, (int)dpToPx(this, buttonHeightDp)*3+2);
		fullscreenButton.setLayoutParams(keyboardLp);
		absoluteLayout.addView(fullscreenButton);

		// The bottom three cells count up from screenHeight: media at one button height, Enter at
		// two, close at three.
		AbsoluteLayout.LayoutParams mediaLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp));
		mediaButton.setLayoutParams(mediaLp);
		mediaButton.setAdjustViewBounds(true);
		absoluteLayout.addView(mediaButton);

		AbsoluteLayout.LayoutParams enterLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this,buttonHeightDp)*2);
		enterButton.setLayoutParams(enterLp);
		absoluteLayout.addView(enterButton);

		AbsoluteLayout.LayoutParams closeLp = new AbsoluteLayout.LayoutParams((int)dpToPx(this, marginDp),(int)dpToPx(this, buttonHeightDp), screenWidth-(int)dpToPx(this, marginDp), screenHeight - (int)dpToPx(this, buttonHeightDp)*3);
		closeButton.setLayoutParams(closeLp);
		absoluteLayout.addView(closeButton);

		exitButton.setImageResource(R.drawable.ic_exit);
		exitButton.setColorFilter(Color.argb(255, 255, 255, 255));
		exitButton.setPadding(0, 0, 0, 0);

		exitButton.setAdjustViewBounds(true);
		exitButton.setBackgroundColor(this.getResources().getColor(R.color.button_text_red));

		escButton.setText("Esc");
		escButton.setGravity(Gravity.CENTER);
		escButton.setTextColor(Color.WHITE);

		menuButton.setText("Menu");
		menuButton.setGravity(Gravity.CENTER);
		menuButton.setTextColor(Color.WHITE);

		enterButton.setText("Enter");
		enterButton.setGravity(Gravity.CENTER);
		enterButton.setTextColor(Color.WHITE);

		closeButton.setText("\u2718");
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setTextColor(Color.RED);

		fullscreenButton.setAdjustViewBounds(true);
		fullscreenButton.setBackgroundResource(R.drawable.connect_btn_background);

		escButton.setBackgroundResource(R.drawable.kb_bgd);
		menuButton.setBackgroundResource(R.drawable.kb_bgd);
		enterButton.setBackgroundResource(R.drawable.kb_bgd);
		closeButton.setBackgroundResource(R.drawable.kb_bgd);


		// Each tap builds a new popup and re-binds the six media fields to its buttons, so those
		// fields always point at the latest popup.
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				{
					final PopupWindow pw = new PopupWindow(ControlActivity.this);
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					LinearLayout surface = new LinearLayout(ControlActivity.this);
					inflater.inflate(R.layout.media_player, surface);
					pw.setContentView(surface);

					nextButton = (Button) surface.findViewById(R.id.mp_next_btn);
					prevButton = (Button) surface.findViewById(R.id.mp_prev_btn);
					playButton = (Button) surface.findViewById(R.id.mp_play_btn);
					stopButton = (Button) surface.findViewById(R.id.mp_stop_btn);
					okButton = (Button) surface.findViewById(R.id.mp_vol_up);
					menuButton2 = (Button) surface.findViewById(R.id.mp_vol_down_btn);


					pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					// Example: a 1080 px wide screen gives a 617 px wide popup.
					pw.setWidth((int)(screenWidth/1.75f));
					pw.setAnimationStyle(android.R.style.Animation_Dialog);


					nextButton.setOnClickListener(mediaKeyClickListener);
					prevButton.setOnClickListener(mediaKeyClickListener);
					playButton.setOnClickListener(mediaKeyClickListener);
					stopButton.setOnClickListener(mediaKeyClickListener);
					menuButton2.setOnClickListener(mediaKeyClickListener);
					okButton.setOnClickListener(mediaKeyClickListener);

					// PopupWindow needs a non-null background before outside touches can dismiss
					// it.
					pw.setBackgroundDrawable(new BitmapDrawable());

					pw.setOutsideTouchable(true);
					pw.showAtLocation(absoluteLayout, Gravity.CENTER, 0, 0);
				}
			}
		});

		// The down command is sent on ACTION_DOWN and the matching up command on ACTION_UP, both
		// posted to uiHandler, so the peer sees the key held for as long as the finger is.
		escButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);

					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keydwn27", port);
						}});

				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keyupd27", port);
						}});
				}
				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// later ACTION_UP that sends the release.
				return true;
			}
		});

		exitButton.setOnClickListener((view)->{
			onExitClicked(view);
		});

		menuButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keydwn93", port);

						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keyupd93", port);
						}});
				}
				return true;
			}
		});

		enterButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keydwn13", port);

						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keyupd13", port);
						}});
				}
				return true;
			}
		});

		// The close key presses two codes in order on touch and releases them in the same order on
		// lift.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.mouse_button_normal_bgd);
					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keydwn164", port);
							sendCommand(multicastSocket, "keydwn115", port);


						}});


				}else if(event.getActionMasked()==MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.kb_bgd);

					uiHandler.post(new Runnable(){
						public void run(){
							sendCommand(multicastSocket, "keyupd164", port);
							sendCommand(multicastSocket, "keyupd115", port);
						}});
				}
				return true;
			}
		});

		// Shows the hidden text field and fakes a tap on it to bring up the soft keyboard
		fullscreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hiddenEditText is only assigned further down in buildLayout, but this runs on a
				// click, after buildLayout has returned.
				hiddenEditText.setVisibility(View.VISIBLE);


				// The field goes 20 dp below activeMode * scaleY. If that point is past the bottom
				// of the screen it is pinned to screenHeight minus its own height instead.
				if(screenHeight < activeMode * scaleY + dpToPx(ControlActivity.this, 20.0f)){
					hiddenEditText.setY(screenHeight-hiddenEditText.getHeight());
				}
				else
					hiddenEditText.setY((activeMode * scaleY)+ dpToPx(ControlActivity.this, 20.0f));


				hiddenEditText.requestFocus();

				// After 100 ms a synthetic ACTION_UP at (0,0) is dispatched to the focused field,
				// standing in for a tap on it.
				delayHandler.postDelayed(new Runnable(){

					@Override
					public void run() {

						long downTime = SystemClock.uptimeMillis();
						long eventTime = SystemClock.uptimeMillis() + 100;
						float x = 0.0f;
						float y = 0.0f;
						int metaState = 0;
						final MotionEvent motionEvent =
								MotionEvent.obtain(
										downTime,
										eventTime,
										MotionEvent.ACTION_UP,
										x,
										y,
										metaState
								);

						hiddenEditText.dispatchTouchEvent(motionEvent);


					}}, 100);

			}});

		hiddenEditText = new EditText(this);
		// Params are width, height, x, y: a 7 by 60 px field at the right edge, 50 px above the
		// middle, using integer division of screenHeight.
		AbsoluteLayout.LayoutParams hiddenEditTextLp = new AbsoluteLayout.LayoutParams(7, 60,screenWidth-7, (int)((int)screenHeight/2)-50);
		hiddenEditText.setLayoutParams(hiddenEditTextLp);
		absoluteLayout.addView(hiddenEditText);
		hiddenEditText.setBackgroundColor(Color.RED);
		hiddenEditText.setTextColor(Color.BLUE);
		// Nearly zero alpha keeps the field in layout and focusable while it looks invisible.
		hiddenEditText.setAlpha(0.00001f);
		bindTextInput(hiddenEditText);
	}

	// Handshake: answers the peer's challenge with the hashed pass code
	private boolean authenticate() {
		// Blocking exchange on multicastSocket: send a hello, read the reply, answer with a hash,
		// then read the verdict. Returns true only on CONNECTED_REPLY.
		sendCommand(multicastSocket, Connect.DUMMY_HELLO, port);

		deviceName = receiveMessage(multicastSocket, 1);

		// A reply that does not begin with HELLO_TRANSMITTER (case-insensitive) skips the exchange
		// and returns false.
		if (deviceName.length() >= Connect.HELLO_TRANSMITTER.length()
				&& deviceName.substring(0, Connect.HELLO_TRANSMITTER.length()).equalsIgnoreCase(Connect.HELLO_TRANSMITTER)) {

			// After the prefix come 3 characters, then an 8-character value that gets hashed, then
			// the rest. A reply shorter than the prefix plus 11 characters throws
			// StringIndexOutOfBoundsException here.
			String byteString = deviceName.substring(Connect.HELLO_TRANSMITTER.length(), Connect.HELLO_TRANSMITTER.length()+3);
			String secret = deviceName.substring(Connect.HELLO_TRANSMITTER.length()+3,Connect.HELLO_TRANSMITTER.length()+11);
			String seed = deviceName.substring(Connect.HELLO_TRANSMITTER.length()+11);
			// The hashed input is PASSWORD_CODE followed by the 8-character value, encoded with
			// the platform default charset and hex-encoded by AppUtils.toHex.
			String passCode = AppUtils.toHex(digest.digest((JoysticListActivity.PASSWORD_CODE + secret).getBytes()));
			String reply = Connect.HELLO_TRANSMITTER;
			reply = reply+passCode;
			sendCommand(multicastSocket, reply, port);

			deviceName = receiveMessage(multicastSocket, 1);
			if (deviceName.length() > 0 && deviceName.equalsIgnoreCase(Connect.CONNECTED_REPLY)) {
				return true;

			}
			// A rejection also resets connectionState and leaves the screen on the UI thread,
			// while the method itself still returns false.
			if (deviceName.equalsIgnoreCase(Connect.BAD_REQUEST_REPLY)) {
				JoysticListActivity.connectionState = 0;
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						onBackPressed();

					}});
			}

		}

		return false;
	}


	/**
	 * Sets up one button and five key slots (0 to 4). Index 0 is keyIndex with code 0, 1 and 2 are
	 * the prev indices, 3 is alt (9998) and 4 is primary (9999).
	 */
	private void initKeyState(){

		buttonCount = 1;
		keyCount = buttonCount + 4;
		buttons = new Button[buttonCount];
		keyCodes = new int[keyCount];

		// Button 0 has its left, top, right and bottom bounds in pixels in slots 0 to 3 and 7 in
		// slot 6; slots 4 and 5 stay 0.
		buttonBounds = new int[buttonCount][MAX_LEVEL];
		keyIndex = 0;

		buttonBounds[0][0] = 0;
		buttonBounds[0][1] = (int)dpToPx(this, marginDp*0.95f);
		buttonBounds[0][2] = screenWidth-(int)dpToPx(this, marginDp);
		buttonBounds[0][3] = screenHeight-(int)dpToPx(this, marginDp*0.85f);
		buttonBounds[0][6] = 7;

		prevIndexA = 1;
		prevIndexB = 2;
		altIndex = 3;
		primaryIndex = 4;

		keyCodes[prevIndexA] = 1;
		keyCodes[prevIndexB] = 2;

		keyCodes[altIndex] = 9998;
		keyCodes[primaryIndex] = 9999;

		// Example: keyCount 5 plus extraSlots 6 gives 11 entries, so indices 3 and 4 used by the
		// strip are in range.
		keyStates = new int[keyCount+extraSlots];

	}

	// Sends the configuration to the peer until it is echoed back, then starts sending the key states
	private void configurePeer() {
		// Blocks on receive and hands UI work to runOnUiThread, so it runs off the UI thread. A
		// mismatched echo loops back and resends without counting as a failure; only exceptions
		// increment i.
		boolean valid = false;
		int i = 0;
		while (!valid && running) {
			try {
				DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
				command = buildConfigState();
				sendCommand(multicastSocket, command, port);

				multicastSocket.receive(packet);

				// The whole buffer is turned into a string and cut to the sent length, so only an
				// echo that matches the command from the buffer start counts.
				deviceName = new String(packetBuffer);
				deviceName = deviceName.substring(0, command.length());
				AppUtils.logTagged("Configuring received", System.currentTimeMillis() + " : " + deviceName);
				if (!deviceName.equalsIgnoreCase(command))
					continue;

				// The second stage is reached only after the first echo matches; a mismatch here
				// restarts both stages on the next loop.
				command = buildKeyConfigString();

				sendCommand(multicastSocket, command, port);


				multicastSocket.receive(packet);

				deviceName = new String(packetBuffer);
				deviceName = deviceName.substring(0, command.length());
				AppUtils.logTagged("Configuring received", System.currentTimeMillis() + " : " + deviceName);
				if (!deviceName.equalsIgnoreCase(command))
					continue;

				valid = true;

				AppUtils.logTagged("Configured", " at " + System.currentTimeMillis());

				configured = true;
				runOnUiThread(new Runnable(){

					@Override
					public void run() {

						// Starts 100 ms later, then re-posts itself every longPressDelay ms for as
						// long as configured is true.
						uiHandler.postDelayed(new Runnable(){

							@Override
							public void run() {
								if(configured){
									sendCommand(broadcastSocket, encodeChannels(keyStates), sendPort);
									uiHandler.postDelayed(this, longPressDelay);
								}
							}}, 100);

					}});

				valid = true;
				deviceName = "";
				command = "";

			} catch (Exception ex) {
				ex.printStackTrace();


				Log.d("configuring peer", ex.toString());
				// i starts at 0 and is checked before it is incremented, so the eighth and later
				// failures report the error. The loop only ends once the UI thread has set running
				// to false.
				if(i>MIN_LEVEL){
					Log.d("error exceed", ex.toString());
					JoysticListActivity.connectionState = 0;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(getApplicationContext(), "Cannot Configure!", Toast.LENGTH_LONG).show();
							running = false;
							onBackPressed();

						}});

				}

				i++;


			}
		}
	}



	/**
	 * Reads backgroundType from the JSON; only "image" has an effect. Invalid JSON is logged and
	 * ignored.
	 */
	private void applyBackground(String configJson)
	{

		try {
			JSONObject controlOptions = new JSONObject(configJson);

			String backgroundType = JsonUtils.getStringOrDefault(controlOptions, "backgroundType", "");

			switch (backgroundType) {
				case "image":
					// The image path is the background images directory plus backgroundValue,
					// which falls back to an empty name when missing.
					String path = AppUtils.getBkgImagesDir(this) + File.separator + JsonUtils.getStringOrDefault(controlOptions, "backgroundValue", "");
					BackgroundHelper.setBackground(this, backgroundView, path);
					break;
				case "color":

					break;
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Moves the prev pair into the current pair, then points both prev indices at keyIndex.
	 * Example after initKeyState: current becomes 1 and 2, and both prev become 0.
	 */
	private void shiftIndices(){
		currentIndexA = prevIndexA;
		currentIndexB = prevIndexB;
		prevIndexA = keyIndex;
		prevIndexB = keyIndex;
	}


}
