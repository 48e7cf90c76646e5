/*
 * Runs two background threads for a remote controller screen. ScreenThread keeps opening a TCP
 * socket to hostAddress and hands it to receiveScreen. TalkThread authenticates, then polls the
 * peer over the multicast socket and reacts to its text replies. The threads share running,
 * autoReconnect and fullscreen with the UI, and every widget change or exit is posted through
 * runOnUiThread.
 */
package com.synoro.satyam.controller;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RadioButton;
import android.widget.Toast;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class ControlActivity extends BaseActivity implements SurfaceHolder.Callback {

	private SharedPreferences preferences;

	/**
	 * Static, so the value TalkThread assigns applies to every instance of the activity.
	 */
	private static int MIN_LEVEL = 6;
	private static int FALLBACK_LEVEL = 5;

	private Thread workerThread;

	private boolean connected2 = false;
	private boolean autoReconnect = true;

	private int port;
	private String command;
	private boolean running = true;
	private Handler touchHandler;

	private MulticastSocket multicastSocket;

	private RadioButton disabledModeButton;
	private RadioButton absoluteRadio;
	private boolean fullscreen = false;

	private String deviceName;

	private int[] keyCodes;
	private int[][] buttonBounds;

	private byte[] packetBuffer;

	private class ScreenThread extends Thread {

		public ScreenThread() {
			setName("Screen Thread");
		}

		@Override
		public void run() {
			// Set up an input stream for the Screen socket.
			try {
				isRunning = true;
				// Allocated once per thread run and reused across every reconnection (100 * 2048 =
				// 204800 bytes).
				commandBuffer = new byte[100 * 2048];
				headerBuffer = new byte[2];
				headerBuffer2 = new byte[32];
				// Each attempt waits 1 s first, so a failed connect or a dropped stream is retried
				// about once a second until isRunning turns false.
				while (isRunning) { // Keep trying to reconnect.
					try {
						sleep(1000);
						tcpSocket = new Socket(hostAddress, bufferOffset);

						receiveScreen(tcpSocket);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class TalkThread extends Thread {

		public TalkThread() {
			setName("Talk Thread");
		}

		@Override
		public void run() {
			Log.d("Talk Thread", "Started at " + System.currentTimeMillis());
			running = true;
			running = true;
			preferences = getSharedPreferences("data", 0);

			// The one packet wraps packetBuffer for every receive, so getLength() gives the size
			// of the latest datagram only.
			DatagramPacket packet = new DatagramPacket(packetBuffer,
					packetBuffer.length);
			int tries = 0;
			// configurePeer runs even if all five authenticate attempts return false.
			while (tries < 5) {
				if (authenticate())
					break;
				tries++;
			}
			configurePeer();

			if (!AppUtils.isReleaseBuild(ControlActivity.this)) {
				MIN_LEVEL = 6 * 2;
			}

			int errorCount = 0;
			while (running) {
				// Sends one "rualive" before each receive while autoReconnect is set.
				if (autoReconnect) {
					command = "rualive";
					sendCommand(multicastSocket, command, port);
				}
				try {
					multicastSocket.receive(packet);
					deviceName = new String(packetBuffer, 0, packet.getLength(),
							Charset.defaultCharset()).trim();

					AppUtils.logTagged("Received Talk", deviceName);

					// chngmd and reset match case-insensitively, while mmchng1 and mmchng0 must
					// match exactly.
					if (deviceName.equalsIgnoreCase("chngmd")) {
						configurePeer();
						autoReconnect = true;
					} else if (deviceName.equalsIgnoreCase("reset")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JoysticListActivity.connectionStatus = 0;
								Toast.makeText(ControlActivity.this.getApplicationContext(),
										"Connection Interrupted",
										Toast.LENGTH_LONG).show();
								onBackPressed();
							}
						});
					} else if (deviceName.equals("mmchng1")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fullscreen = true;
								absoluteRadio.setChecked(true);
								disabledModeButton.setChecked(false);
							}
						});
					} else if (deviceName.equals("mmchng0")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fullscreen = false;
								absoluteRadio.setChecked(false);
								disabledModeButton.setChecked(true);
							}
						});
					}

					errorCount = 0;
					// Paces polling to roughly one exchange per second.
					Thread.sleep(1000);

				} catch (Exception e) {

					// Any successful receive sets errorCount back to 0, so only consecutive
					// failures count. With MIN_LEVEL 6, counts 0 to 6 are tolerated. The eighth
					// failure sees 7 and shows the toast once and leaves. Later failures only
					// reset connectionStatus.
					if (errorCount > MIN_LEVEL) {
						Log.e("errorcount", "" + errorCount);
						JoysticListActivity.connectionStatus = 0;
						if (errorCount == MIN_LEVEL + 1) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(ControlActivity.this.getApplicationContext(),
											"Connection Interrupted",
											Toast.LENGTH_LONG).show();
									Log.e("Error in talking", e.toString());
									onBackPressed();

								}
							});

						}
					}
					errorCount++;

				}
			}

		}
	}

}
