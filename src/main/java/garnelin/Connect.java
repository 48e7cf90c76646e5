/*
 * Discovers receivers over UDP on the local Wi-Fi or hotspot network, shows them as tiles, and
 * connects to a chosen one with a salted SHA-1 key. onCreate wires the views, opens the shared
 * socket and calls startSearch, which runs DiscoverThread. That thread repeatedly sends greetings
 * to the broadcast address and to every host of the local /24 subnet, then turns "Hello
 * Transmitter" replies into tiles on a 5x5 grid. Tapping a tile, or entering an IP by hand, loads
 * the key saved for the peer's id or asks for one, then sends "isok" plus the hex digest and waits
 * for "connected" or "badrequest". On success prepareSession publishes the session into static
 * fields of JoysticListActivity and either sets this activity's result or opens ControlActivity.
 * The socket, the searching flag and discoveredHosts are shared between the UI thread and the
 * worker threads, and stopSearch closes the socket so a blocked receive returns.
 */
package garnelin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.synoro.satyam.controller.AppUtils;
import com.synoro.satyam.controller.BaseActivity;
import com.synoro.satyam.controller.ControlActivity;
import com.synoro.satyam.controller.DownloadReceiver;
import com.synoro.satyam.controller.JoysticListActivity;
import com.synoro.satyam.controller.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import utilities.ActivityUtils;
import utilities.PulsatorLayout;

public class Connect extends BaseActivity {

	/**
	 * HELLO_TRANSMITTER is the prefix a reply must start with, compared case-insensitively, before
	 * it is treated as a receiver. HELLO_CONTROLLER is the probe that discovery and manual connect
	 * send.
	 */
	public static String HELLO_TRANSMITTER = "Hello Transmitter";
	public static String HELLO_CONTROLLER = "Hello Controller the Console";
	/**
	 * The two handshake answers. connectToPeer accepts any reply that starts with CONNECTED_REPLY,
	 * while connectWithKey needs an exact match. OK_PREFIX goes in front of the hex key digest in
	 * the handshake request.
	 */
	public static String CONNECTED_REPLY = "connected";
	public static String BAD_REQUEST_REPLY = "badrequest";
	public static String OK_PREFIX = "isok";

    /**
     * Three-digit version appended to the controller greeting. DUMMY_HELLO is static and is
     * rebuilt in onCreate to also carry the download_link string resource, so every later send
     * uses the longer form.
     */
    public static String VERSION_CODE = "015";
    public static String DUMMY_HELLO = HELLO_CONTROLLER + VERSION_CODE;
    /**
     * Set to true by the wifi icon click and by toggleHotspot.
     */
    public static boolean wifiToggled = false;
    // Regex
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}" +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    );
    //ViewContainers
    private RadioGroup playerGroup;
	/**
	 * Chooses the receiver port for every probe and handshake in connectWithKey, broadcast and
	 * manual connect: checked means 8642, unchecked means 8643.
	 */
	RadioButton player1Radio;
	private RadioButton player2Radio;
	private ImageView wifiIcon, hotspotIcon, infoButton;
	private TextView statusText;

	//network
	DatagramSocket socket;
    /**
     * Base data port handed to the session. prepareSession adds one to it when the receiver
     * answered from a port other than 8642, and the bump stays on this instance.
     */
    private int remotePort = 4814;
	/**
	 * Comes from the "localPort" intent extra. When the extra is absent it stays 0, and the socket
	 * then binds to an ephemeral port chosen by the system.
	 */
	private int localPort;
	private int localTalkPort;
	/**
	 * Source port of the most recent receiver reply. It is written by discovery, by manual connect
	 * and on a confirmed handshake, and prepareSession compares it with 8642.
	 */
	int remoteTalkPort;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	/**
	 * IP of the peer the user picked, set on a tile tap or from the manual field. The
	 * download-link packet and the "Connection" result both read it.
	 */
	String remoteIp;
	private String localIp;
	/**
	 * 1024-byte buffer allocated in onCreate and reused by DiscoverThread for every receive. Each
	 * reply is decoded only up to the packet length.
	 */
	private byte[] receiveBuffer;
	private boolean broadcastEnabled = true;
	//SHA-1  Digest
	MessageDigest sha1Digest;
	//Data
	private String joystickName;
	/**
	 * Copied from the "TYPE" extra. The value "Connection" (case-insensitive) means the activity
	 * returns a result instead of opening the control screen.
	 */
	private String connectionType;
	/**
	 * Lowest acceptable receiver version. The three-digit field is parsed as an integer, so "017"
	 * becomes 17, is below 18, and leads to the download dialog.
	 */
	int minVersion = 18;
	/**
	 * Loop condition of DiscoverThread. startSearch sets it, while stopSearch and onStop clear it,
	 * and the thread sees the change at its next round.
	 */
	boolean searching;

	/**
	 * Kept so startSearch can tell whether a searching discovery thread is still alive.
	 */
	private Thread discoverThread;
    /**
     * Thread of the last manual connect. The connect button uses it to ignore repeated clicks for
     * the same IP.
     */
    Thread manualThread;

    /**
     * Container whose peer tiles are placed at absolute pixel positions computed from the grid.
     */
    AbsoluteLayout peersView;
    /**
     * Occupancy map of 5x5 tile slots, where 1 means taken. startSearch marks the 16 border cells
     * and the centre, so 8 cells around the centre stay free for peers.
     */
    int[][] grid;
    /**
     * Peer IPs already handled during the current search, so each peer gets at most one tile. It
     * is replaced with an empty list on every start and stop.
     */
    private ArrayList<String> discoveredHosts;

    /**
     * Base screen port. prepareSession bumps it together with remotePort.
     */
    private int remoteScreenPort = 4321;
    EditText ipInput;

    /**
     * Animation that runs while discovery is active. startSearch starts it and stopSearch stops
     * it.
     */
    private PulsatorLayout pulsator;
    /**
     * Private preferences file "data", mapping each peer id to the key saved for it.
     */
    SharedPreferences prefs;
    NetworkReceiver networkReceiver = new NetworkReceiver();

    private Handler handler = new Handler();
    /**
     * Refreshes the status icons whenever it is posted to handler.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatusIcons();
        }
    };
    /**
     * Follows hotspot (access point) state changes. It colours the hotspot icon and starts
     * discovery once the hotspot is enabled. When the hotspot goes down or fails, it stops
     * discovery only if Wi-Fi is also off, because discovery can still run over Wi-Fi.
     */
    private final BroadcastReceiver hotspotReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compared with the same literal action string that onResume registers this receiver
            // for.
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                switch (ActivityUtils.getWifiApState(Connect.this)) {
                    case WIFI_AP_STATE_DISABLING:
                        hotspotIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.white));
                        if(!wifiManager.isWifiEnabled())
                            stopSearch();
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        hotspotIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                        if(!wifiManager.isWifiEnabled())
                            stopSearch();
                        break;
                    case WIFI_AP_STATE_FAILED:
                        hotspotIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                        if(!wifiManager.isWifiEnabled())
                            stopSearch();
                        break;
                    // Starting the search here is harmless when discovery is already running,
                    // because startSearch returns early in that case.
                    case WIFI_AP_STATE_ENABLED:
                        hotspotIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.shiny_green));
                        startSearch();
                        break;
                    case WIFI_AP_STATE_ENABLING:
                        hotspotIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.lime));
                        break;

                }
            }
        }
    };

    /**
     * Registered in onResume for Wi-Fi network state changes. Each change refreshes the icons and
     * tries to start discovery.
     */
    private BroadcastReceiver networkStateReceiver  = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateStatusIcons();
                startSearch();
            }
        };

    /**
     * Mirrors hotspotReceiver for the Wi-Fi radio. It colours the Wi-Fi icon, starts discovery
     * once Wi-Fi is enabled, and stops it on disabling, disabled or unknown states unless the
     * hotspot is still on.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra falls back to UNKNOWN, which is handled like disabled.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                        if(!ActivityUtils.isHotspotEnabled(Connect.this))
                        stopSearch();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                        if(!ActivityUtils.isHotspotEnabled(Connect.this))
                        stopSearch();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.lime));
                        startSearch();
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.white));
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                        if(!ActivityUtils.isHotspotEnabled(Connect.this))
                        stopSearch();
                        break;
                }
        }
    };



    /**
     * Resets the tiles and the host list, then starts a new DiscoverThread and the pulse
     * animation. If there is no local IPv4 address and no hotspot, it shows "No Connectivity" and
     * returns instead. It touches views, so callers run it on the UI thread, as the receivers and
     * click listeners do.
     */
    private void startSearch() {

        // Proceeds unless a discovery thread is alive and searching is true. A thread that is
        // alive but already told to stop does not block a new one, and the old thread leaves at
        // its next loop check.
        if(!((discoverThread!=null) && discoverThread.isAlive() && searching)){
            pulsator.stop();
            peersView.removeAllViews();
            discoveredHosts = new ArrayList<String>();
            // getLocalIp returns null only when no wlan IPv4 address and no Wi-Fi address exist
            // and the hotspot is off.
            if(null==getLocalIp(getApplicationContext()) && !ActivityUtils.isHotspotEnabled(this)) {
                statusText.setText("No Connectivity");
                searching=false;
                return;
            }
            // A fresh grid for every search. The 16 border cells and the centre are pre-marked, so
            // only the 8-cell ring around the centre can receive tiles.
            grid = new int[5][5];
            grid[2][2]=1;
            int i;
            for (i=0;i<5;i++) {
                    grid[0][i] = 1;
                    grid[4][i] = 1;
                    grid[i][0] = 1;
                    grid[i][4] = 1;
                }

                // Set before the thread starts so that its while loop is entered.
                searching = true;
                discoverThread = new DiscoverThread();
                discoverThread.start();
                pulsator.start();
                statusText.setText("Searching Devices ...");
            }
        }
    /**
     * Refreshes the icons and tries to start discovery on every broadcast it receives, like
     * networkStateReceiver.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatusIcons();
            startSearch();
        }
    }
    /**
     * One round of discovery: refresh the local IP, reopen the socket if it is closed, send both
     * greetings, then wait up to the socket timeout of 3000 ms for a single reply. A new
     * transmitter reply becomes a tile on the UI thread, followed by a 1.2 s pause. Timeouts, a
     * closed socket and parse errors all land in the catch, which logs them, and the loop goes on
     * while searching is true.
     */
    class DiscoverThread extends Thread{

        DiscoverThread(){
            AppUtils.log("Discover Pc Thread Started");
            setName("DiscoverPC");
        }

        @Override
        public void run() {
            // Marks the start of each timed step. The catch logs the time elapsed since the last
            // mark, so a receive timeout shows about 3000.
            long time = System.currentTimeMillis();

            while (searching) {
                try {

                    // Re-read every round because broadcast builds the subnet addresses from it,
                    // and the network can change while the search runs.
                    localIp = getLocalIp(getApplicationContext());
                    if (socket == null || socket.isClosed() )
                        openSocket();


                    time = System.currentTimeMillis();
                    // Both greetings go out each round: DUMMY_HELLO carries the version and the
                    // download string, HELLO_CONTROLLER is the bare probe.
                    broadcast(DUMMY_HELLO);
                    AppUtils.logTagged("Broadcast dummy time", "" + (System.currentTimeMillis() - time));

                    time = System.currentTimeMillis();
                    broadcast(HELLO_CONTROLLER);
                    AppUtils.logTagged("Broadcast syn time", "" + (System.currentTimeMillis() - time));
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);


                    time = System.currentTimeMillis();
                    AppUtils.log("Receiving Wait");

                    // Blocks until a datagram arrives or 3000 ms pass. stopSearch closes the
                    // socket, which makes this call throw so the loop can check searching again.
                    socket.receive(receivePacket);

                    // Only one reply is handled per round, and any others wait in the socket until
                    // later rounds. trim drops surrounding whitespace.
                    String reply = new String(receiveBuffer, 0, receivePacket.getLength()).trim();
                    AppUtils.log(reply);
                    final String ipOfPeer = receivePacket.getAddress().getHostAddress();
                    final String canonicalName = receivePacket.getAddress().getCanonicalHostName();
                    final String name = canonicalName+"\n"+receivePacket.getAddress().getHostAddress();

                    // Peers already shown are skipped. A peer that answers both greetings sends a
                    // second reply, which is read in a later round and ignored here.
                    if (!discoveredHosts.contains(ipOfPeer)) {

                        // A reply shorter than the 17-character greeting makes substring throw.
                        // The catch then logs it, and the next round starts at once without the
                        // 1.2 s sleep.
                        if (reply.substring(0, HELLO_TRANSMITTER.length()).equalsIgnoreCase(HELLO_TRANSMITTER)) {

                            String remoteVersion = "";
                            String remoteSalt = "";
                            String peerIdentity = "";

                            // reply layout: greeting, 3-digit version, 8-char salt, peer id
                            if (reply.length() > HELLO_TRANSMITTER.length()) {
                                // For example, "Hello Transmitter019ab12cd34PC-1" gives version
                                // "019", salt "ab12cd34" and id "PC-1". A reply longer than 17 but
                                // shorter than 28 characters makes substring throw, and that round
                                // is dropped.
                                remoteVersion = reply.substring(HELLO_TRANSMITTER.length(), HELLO_TRANSMITTER.length() + 3);
                                remoteSalt = reply.substring(HELLO_TRANSMITTER.length() + 3, HELLO_TRANSMITTER.length() + 3 + 8);
                                peerIdentity = reply.substring(HELLO_TRANSMITTER.length() + 3 + 8);
                            }

                            // Final copies so the anonymous Runnable and the listeners can capture
                            // them.
                            final String version = remoteVersion;
                            final String guid = peerIdentity;
                            // The reply's source port, stored on the tile as the port that
                            // connectToPeer later sends the handshake to.
                            final String portText = receivePacket.getPort()+"";
                            // Recorded only while still searching, so a reply that arrives just
                            // after stopSearch is not remembered.
                            if (searching) discoveredHosts.add(ipOfPeer);

                            final String salt = remoteSalt;

                            // Views can only be built and changed on the UI thread, so the tile
                            // work is posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The tile's text views hold the version, id, reply port and
                                    // later the digest. connectToPeer reads these values back from
                                    // the layout instead of taking them as arguments.
                                    final RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_peer, null);
                                    ((TextView)layout.findViewById(R.id.np_version_txt)).setText(version);
                                    ((TextView)layout.findViewById(R.id.np_guid_txt)).setText(guid);
                                    ((TextView)layout.findViewById(R.id.np_remoteTalkPort_txt)).setText(portText);

                                    // A bare greeting, which gives an empty version, or a version
                                    // below minVersion marks the tile with a cross.
                                    if (version.isEmpty() || Integer.parseInt(version) < minVersion) {
                                        layout.findViewById(R.id.np_cross_img).setVisibility(View.VISIBLE);
                                    }
                                    // A tap stops discovery, records the peer IP, and then goes
                                    // either to the download dialog or to the key handshake.
                                    layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //stop search and give feedback
                                            stopSearch();
                                            remoteIp = ipOfPeer;
                                            // Incompatible peers open the download dialog instead
                                            // of the handshake.
                                            if (version.isEmpty() || Integer.parseInt(version) < minVersion) {
                                                layout.findViewById(R.id.np_cross_img).setVisibility(View.VISIBLE);
                                                showDownloadDialog(version);
                                                return;
                                            }

                                            // Looks up the saved key by peer id. An empty result
                                            // means no key is stored, and the user is asked for
                                            // one.
                                            String savedKey = prefs.getString(guid, "");
                                            if (savedKey.isEmpty()) {

                                                //show password dialog to get the key

                                                final AlertDialog dialog = new AlertDialog.Builder(Connect.this, R.style.transparentDialog).create();
                                                // Inflates the password dialog used when no key is
                                                // stored for this peer.
                                                ViewGroup passwordView = (ViewGroup) getLayoutInflater()
                                                        .inflate(R.layout.dialog_ask_password, null);

                                                final Button cancelButton = passwordView.findViewById(R.id.dap_cancel_btn);
                                                final Button confirmButton = passwordView.findViewById(R.id.dap_rate_now_btn);
                                                final CheckBox saveCheckBox = passwordView.findViewById(R.id.dap_save_chkbox);
                                                final CheckBox showPasswordCheck = passwordView.findViewById(R.id.dap_show_chkbox);
                                                final EditText password = passwordView.findViewById(R.id.dap_pass);
                                                // Starts masked, as a text password.
                                                password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                TextView peerNametv = passwordView.findViewById(R.id.dap_pc_name);
                                                peerNametv.setText(canonicalName);

                                                // The show checkbox switches between plain and
                                                // masked text, and setSelection keeps the cursor at
                                                // the end after the switch.
                                                showPasswordCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if (isChecked)
                                                            password.setInputType(InputType.TYPE_CLASS_TEXT);
                                                        else
                                                            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                        password.setSelection(password.getText().length());
                                                    }
                                                });

                                                // The digest must be written to the tile before
                                                // connectToPeer starts, because its thread reads the
                                                // digest back from np_sha_txt.
                                                confirmButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Keeps the plain key in a static field of
                                                        // JoysticListActivity for later use.
                                                        JoysticListActivity.connectionKey = password.getText().toString();
                                                        // Hex SHA-1 of the key followed by the salt, taking
                                                        // bytes in the default charset. With key "abc" and
                                                        // salt "ab12cd34" the input is "abcab12cd34". Each
                                                        // digest call also resets sha1Digest for the next
                                                        // use.
                                                        String sha1Key = AppUtils.toHex(sha1Digest.digest((password.getText().toString() + salt).getBytes()));
                                                        ((TextView)layout.findViewById(R.id.np_sha_txt)).setText(sha1Key);
                                                        connectToPeer(layout, password.getText().toString(), saveCheckBox.isChecked());




                                                        // The dialog closes right away, and the handshake
                                                        // keeps running on its own thread.
                                                        dialog.dismiss();
                                                    }
                                                });
                                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });


                                                dialog.setView(passwordView);
                                                dialog.show();

                                            } else {
                                                // With a stored key, the same digest is computed
                                                // without asking. saveKey is false because the key
                                                // is already saved.
                                                String sha1Key = AppUtils.toHex(sha1Digest.digest((savedKey + salt).getBytes()));
                                                ((TextView)layout.findViewById(R.id.np_sha_txt)).setText(sha1Key);
                                                JoysticListActivity.connectionKey = savedKey;
                                                connectToPeer(layout, savedKey, false);
                                            }
                                        }
                                    });

                                    // The tile shows either the bare IP or "name\nIP".
                                    // connectToPeer splits on the newline to recover both. When
                                    // reverse lookup gives back the IP itself, only the IP is
                                    // shown.
                                    TextView ipView = layout.findViewById(R.id.np_ip_txt);
                                    if(ipOfPeer.equalsIgnoreCase(name.split("\n")[0]))
                                    ipView.setText(ipOfPeer);
                                    else
                                        ipView.setText(name);
                                    ((ImageView) layout.findViewById(R.id.np_image_img)).setImageResource(R.drawable.computer);
                                    // Plays the expand animation on the whole peer area each time
                                    // a tile is added.
                                    peersView.startAnimation(AnimationUtils.loadAnimation(Connect.this,R.anim.expand));
                                    // The cell size comes from the shorter side of the view. For
                                    // example, 1000x800 px gives 800/5 = 160 px square cells.
                                    int shortSide = peersView.getHeight()>peersView.getWidth()?peersView.getWidth():peersView.getHeight();

                                    int cellDim = shortSide/5;

                                    int cx,cy;

                                    // pick a free grid cell; with none left the peer gets no tile
                                    int freeCells = 0;
                                    // At most 8 cells are free after startSearch, so a ninth peer
                                    // gets no tile even though its IP is already in
                                    // discoveredHosts.
                                    for (int[] column : grid) for (int cell : column) if (cell == 0) freeCells++;
                                    if (freeCells == 0) return;
                                    // Picks a cell from the clock: millis % 25 is the index, cx =
                                    // index % 5 and cy = index / 5. For example, 13 gives cx 3, cy
                                    // 2. The loop spins until it lands on a free cell, and the
                                    // count above guarantees one exists.
                                    do {
                                        int newPos = (int) (System.currentTimeMillis() % 25);
                                        cx = newPos % 5;
                                        cy = newPos / 5;
                                    }
                                    while(grid[cx][cy]!=0);
                                        grid[cx][cy] = 1;

                                    // Tile of cellDim x cellDim placed at the cell's corner. For
                                    // example, cx 3, cy 2 with 160 px cells is placed at (480,
                                    // 320).
                                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(cellDim, cellDim,cx*cellDim,cy*cellDim);
                                    // If the search stopped while this runnable waited in the
                                    // queue, the tile is dropped and the area is cleared.
                                    if(searching)
                                    peersView.addView(layout, params);
                                    else
                                        peersView.removeAllViews();

                                }
                            });
                            // Overwritten for every new transmitter reply, so it holds the port of
                            // the latest peer found. A successful handshake sets it again from the
                            // confirming packet.
                            remoteTalkPort = receivePacket.getPort();
                        }


                    }
                    // The pause follows only a handled reply. Timeouts go to the catch and skip
                    // it, so idle rounds repeat every 3 s.
                    Thread.sleep(1200);

                } catch (Exception e) {
                    // Logs how long the failed step took, measured from the last timing mark.
                    AppUtils.logTagged("Timeout time", "" + (System.currentTimeMillis() - time));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the handshake for a tapped tile. It reads the IP, name, id, reply port and digest from
     * the tile, then on a worker thread sends "isok" plus the digest and waits for an answer, for
     * up to 9 attempts. After the loop it closes the socket, then shows a toast and finishes the
     * activity on the UI thread, whether or not it connected.
     */
    final void connectToPeer(final ViewGroup layout, final String password, final boolean saveKey){
        AppUtils.log("Attempting to connect peer");
        String ipCombined = ((TextView)layout.findViewById(R.id.np_ip_txt)).getText().toString();
        final String ip;
        final String name;

        String[] ips = ipCombined.split("\n");
        if(ips.length>1) {
            name = ips[0];
            ip = ips[1];
        }else
        {
            ip = name = ips[0];
        }
        final String guid = ((TextView)layout.findViewById(R.id.np_guid_txt)).getText().toString();
        Thread connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The request is OK_PREFIX followed by the hex digest that was written to the tile
                // before this thread started.
                String toSendString = OK_PREFIX + ((TextView) layout.findViewById(R.id.np_sha_txt)).getText().toString();
                String toShow;
                // Answers longer than 32 bytes are cut to 32 bytes.
                byte[] receiveByte = new byte[32];
                DatagramPacket receivePacket = new DatagramPacket(receiveByte, receiveByte.length);
                toShow = "";
                try {

                    // The destination is the port the peer answered discovery from. The length is
                    // the character count, which equals the byte count only for ASCII text. A bad
                    // port string throws into the outer catch and leaves the message empty.
                    DatagramPacket packet = new DatagramPacket(toSendString.getBytes(), toSendString.length(), InetAddress.getByName(ip), Integer.parseInt(
                            ((TextView)layout.findViewById(R.id.np_remoteTalkPort_txt)).getText().toString()));
                    int i;
                    // When i reaches 9 the loop gives up before sending. That allows at most 9
                    // send-and-wait attempts, about 27 s in total with the 3 s timeout.
                    for (i = 0; i < 10; i++) {

                        try {

                                if(i == 9){
                                    toShow = "No response from receiver, Receiver may be connected to some other device.";

                                    break;
                                }
                                // Reopened because stopSearch closed the socket when the tile was
                                // tapped.
                                if (socket == null || socket.isClosed()) {
                                    openSocket();
                                }

                                socket.send(packet);

                                AppUtils.logTagged("sent", OK_PREFIX);

                                socket.receive(receivePacket);
                                String response = new String(receiveByte, 0, receivePacket.getLength());

                                AppUtils.logTagged("Received",response);

                                if (response.length() > 13)
                                    AppUtils.log(response);

                                // Accepts any response that starts with "connected". A response
                                // shorter than 9 characters makes substring throw, and that
                                // attempt counts as failed.
                                if (response.substring(0, CONNECTED_REPLY.length()).equalsIgnoreCase(CONNECTED_REPLY)) {
                                    toShow = "Connected";
                                    // The key is saved only after a confirmed connection, and only
                                    // if the user ticked save.
                                    if(saveKey)
                                    prefs.edit().putString(guid,password).commit();
                                    // From now on the session uses the port the confirmation came
                                    // from.
                                    remoteTalkPort = receivePacket.getPort();
                                    prepareSession(name,ip);

                                    // For "Connection" callers, prepareSession has already set the
                                    // result, and the finish below returns it.
                                    if (connectionType != null && connectionType.equalsIgnoreCase("Connection")) {
                                        // the result is already set for the caller
                                    } else {
                                        openControlScreen(ip);

                                    }
                                    break;
                                } else if (response.equalsIgnoreCase(BAD_REQUEST_REPLY)) {

                                     toShow = "Receiver refused to connect, Key might have been changed, Try again with the new key!";
                                    if(prefs.contains(guid))
                                        prefs.edit().remove(guid).commit();
                                    break;
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Closed after the handshake. Discovery or a later connect reopens it through
                    // openSocket.
                    socket.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A toast and finish follow every outcome. The message stays empty when the outer
                // try failed before the loop produced one.
                final String msg = toShow;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Connect.this, msg,Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

            }
        });

        connectThread.start();

    }

    private void broadcast(String message) {



            try {
                // By Java's dangling-else rule the else belongs to the player1Radio check, so
                // neither broadcast is sent while broadcastEnabled is false.
                if (broadcastEnabled) if(player1Radio.isChecked())
                socket.send(new DatagramPacket(message.getBytes(), 0, message.length(), InetAddress.getByName("255.255.255.255"), 8642));
                    else  socket.send(new DatagramPacket(message.getBytes(), 0, message.length(), InetAddress.getByName("255.255.255.255"), 8643));

            } catch (Exception exception) {
                exception.printStackTrace();
                // Any exception here turns broadcasting off for the rest of this activity,
                // including a null socket.
                broadcastEnabled = false;
            }
        // Reopened before the sweep in case the broadcast attempt left the socket closed.
        if( socket == null || socket.isClosed())
            openSocket();



            // also send to every host of the local /24 subnet
            try {
                for (int i = 1; i < 255; i++) {
                    String hostName = localIp.substring(0, localIp.lastIndexOf('.') + 1) + i;
                    if (player1Radio.isChecked())
                        socket.send(new DatagramPacket(message.getBytes(), 0, message.length(), InetAddress.getByName(hostName), 8642));
                    else
                        socket.send(new DatagramPacket(message.getBytes(), 0, message.length(), InetAddress.getByName(hostName), 8643));
                }
            } catch (Exception localSocketException) {
                localSocketException.printStackTrace();
            }

    }

   /**
    * Handshake used by manual connect. It computes the digest on the calling thread, then sends to
    * the given IP on the port chosen by the player radio, for up to 4 attempts. It closes the
    * socket and shows a toast and finishes the activity in every outcome, as connectToPeer does.
    */
   final void connectWithKey(final String guid, final String name, final String ip, String salt, final String password, final boolean saveKey){
       JoysticListActivity.connectionKey = password;
       // Same salted SHA-1 as the tile path: the key followed by the 8-character salt, encoded as
       // hex.
       final String sha1Key = AppUtils.toHex(sha1Digest.digest((password + salt).getBytes()));

       Thread connectThread = new Thread(new Runnable() {

           @Override
           public void run() {
               String toSendString = OK_PREFIX +sha1Key;
               String toShow;
               byte[] receiveByte = new byte[32];
               DatagramPacket receivePacket = new DatagramPacket(receiveByte, receiveByte.length);
               int i;
               toShow = "";
               try {


                   // The 8642 given here is replaced on every attempt according to the player
                   // radio.
                   DatagramPacket packet = new DatagramPacket(toSendString.getBytes(), toSendString.length(), InetAddress.getByName(ip), 8642);

                   // The no-response text is set only when the fourth answer is neither reply. If
                   // the attempts time out instead, their exceptions are caught and the message
                   // stays empty.
                   for (i = 0; i < 4; i++) {
                       try {
                           if (socket == null || socket.isClosed())
                               openSocket();
                           if(player1Radio.isChecked()){
                               packet.setPort(8642);
                               socket.send(packet);
                           }
                           else {
                               packet.setPort(8643);
                               socket.send(packet);
                           }

                           AppUtils.logTagged("sent",OK_PREFIX);

                           socket.receive(receivePacket);
                           String response = new String(receiveByte, 0, receivePacket.getLength());

                           AppUtils.logTagged("Received",response);
                           // Exact comparison here, unlike the prefix check in connectToPeer.
                           if (response.equalsIgnoreCase(CONNECTED_REPLY)) {
                               toShow = "Connected";

                               if(saveKey)
                               prefs.edit().putString(guid, password).commit();
                               // The session uses the port the confirmation came from.
                               remoteTalkPort = receivePacket.getPort();

                               prepareSession(name,ip);

                               if (connectionType != null && connectionType.equalsIgnoreCase("Connection")) {
                                   //do nothing
                               } else {
                                   openControlScreen(ip);
                               }

                               break;
                           }
                           else if (response.equalsIgnoreCase(BAD_REQUEST_REPLY)) {
                               // Removing the stored key makes the next manual connect ask for a
                               // key.
                               toShow = "Receiver refused to connect, Key might have been changed. Please try again.";
                               if(prefs.contains(guid))
                               prefs.edit().remove(guid).commit();
                               break;
                           }
                           else if(i==3) {
                               toShow = "No response from receiver, Receiver may be connected to some other device.";

                               break;
                           }
                       } catch (Exception e) {
                           e.printStackTrace();

                       }
                   }
                   // Closed after the handshake, like in connectToPeer.
                   socket.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
                         final String msg = toShow;
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       Toast.makeText(Connect.this, msg,Toast.LENGTH_LONG).show();
                       finish();
                   }
               });
           }
       });

       connectThread.start();



   }

    public static String getLocalIp(Context context) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if(intf.getName().contains("wlan")){
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // A 4-byte raw address keeps only IPv4, which the /24 sweep in broadcast
                    // needs.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
                        Log.d("MyIpAddress", inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();

                    }

                }
                }
            }

        } catch (Exception ex) {
            Log.e("Error in getting IP",ex.toString());
        }
        final String ipString = getWifiIp(context);
        String ip = null;
        if (ipString.equalsIgnoreCase("0.0.0.0")) {
            if (ActivityUtils.isHotspotEnabled(context)) {
                ip = "192.168.43.1";
            }
        }else return ipString;
        return ip;
    }

    /**
     * Formatter.formatIpAddress turns the integer address from the connection info into
     * dotted-quad text.
     */
    private static String getWifiIp(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The steps run in order: views and preferences, digest, listeners, extras, ports, receive
     * buffer and socket, and only then startSearch. The search needs pulsator, peersView,
     * statusText, the socket and receiveBuffer to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        playerGroup = findViewById(R.id.ac_player_radioGroup);
        player1Radio = findViewById(R.id.ac_player1_radio);
        player2Radio = findViewById(R.id.ac_player2_radio);
        // Key store shared by every handshake path in this class.
        prefs = getSharedPreferences("data",Context.MODE_PRIVATE);

        // Changing the player moves every probe to the other port, so discovery restarts from
        // scratch.
        playerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                stopSearch();
                startSearch();
            }
        });
        try {
            // Java platforms are required to provide SHA-1, so the catch is not expected to run.
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        findViewById(R.id.ac_download_lnlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivityOf(Connect.this, DownloadReceiver.class);
            }
        });
        // DUMMY_HELLO is static, so the longer greeting built here is also what later instances
        // start with.
        DUMMY_HELLO = HELLO_CONTROLLER + VERSION_CODE + getResources().getString(R.string.download_link);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        wifiIcon = findViewById(R.id.ac_wifi_status_img);
        hotspotIcon = findViewById(R.id.ac_hotspot_status_img);

        wifiIcon.setHapticFeedbackEnabled(true);
        hotspotIcon.setHapticFeedbackEnabled(true);
        // Taken from the application context and used for both the Wi-Fi toggle and the state
        // checks.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            // The Wi-Fi icon toggles the Wi-Fi radio. Turning Wi-Fi on first switches the hotspot
            // off. The state receivers then recolour the icons and start or stop discovery.
            wifiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    if (wifiManager.isWifiEnabled())
                        wifiManager.setWifiEnabled(false);
                    else {
                        if (ActivityUtils.isHotspotEnabled(Connect.this)) {
                            ActivityUtils.setHotspotEnabled(Connect.this,false);

                        }
                        wifiManager.setWifiEnabled(true);
                    }
                    wifiToggled=true;
                }
            });





        // On API 23 and later (above LOLLIPOP_MR1) the hotspot icon only opens the hotspot
        // settings. On older versions it toggles the hotspot directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hotspotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openHotspotSettings(Connect.this);

                }
            });


        } else {
            hotspotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiIcon.setColorFilter(ContextCompat.getColor(Connect.this, R.color.gray));
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                    // toggleHotspot runs on both branches. The else branch first asks for
                    // WRITE_SETTINGS with request code 121.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Connect.this,
                            Manifest.permission.WRITE_SETTINGS)) {
                        toggleHotspot();
                    } else {

                    ActivityCompat.requestPermissions(
                            Connect.this,
                                new String[]{
                                        Manifest.permission.WRITE_SETTINGS

                                },

                            121
                            );

                        toggleHotspot();

                    }

                }

            });
        }

        // The info icon shows the help layout in a dialog with only an OK button.
        infoButton = findViewById(R.id.jla_info);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Connect.this);
                builder.setView(R.layout.help);

                builder.setPositiveButton("OK", null);
                builder.show();

            }
        });

        Toolbar toolbar = findViewById(R.id.ac_toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.ac_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The status bar colour can only be set on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        pulsator = findViewById(R.id.pulses);
        peersView = findViewById(R.id.peers_view);
        // Both extras are passed on unchanged to ControlActivity by openControlScreen.
        joystickName = getIntent().getStringExtra("_jname");
        connectionType = getIntent().getStringExtra("TYPE");
        final Button connectButton = findViewById(R.id.ac_connect_btn);


        ipInput = findViewById(R.id.ac_ipaddr_edt);





        // Manual connect stops discovery and sends both greetings straight to the typed IP for up
        // to 5 rounds. Only a transmitter reply from that same IP continues, to the download
        // dialog, the key dialog or connectWithKey.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearch();
                 // Further clicks for the same IP are ignored while the previous manual thread is
                 // still alive.
                 if(manualThread!=null&&manualThread.isAlive()&&remoteIp!= null&&remoteIp.equalsIgnoreCase(ipInput.getText().toString()))
                     return;
                manualThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        remoteIp = ipInput.getText().toString();
                        byte[] receiveByte = new byte[1024];
                        AppUtils.log("connect button clicked");
                        int i, errors = 0;

                        // Each round sends two greetings and waits up to 3 s for one reply.
                        for (i = 0; i < 5; i++) {

                            try {
                                if (socket == null || socket.isClosed() )
                                    openSocket();

                                 if(player1Radio.isChecked()){
                                     socket.send(new DatagramPacket(DUMMY_HELLO.getBytes(), 0, DUMMY_HELLO.length(), InetAddress.getByName(remoteIp), 8642));
                                     socket.send(new DatagramPacket(HELLO_CONTROLLER.getBytes(), 0, HELLO_CONTROLLER.length(), InetAddress.getByName(remoteIp), 8642));
                                 }
                                 else{
                                     socket.send(new DatagramPacket(DUMMY_HELLO.getBytes(), 0, DUMMY_HELLO.length(), InetAddress.getByName(remoteIp), 8643));
                                     socket.send(new DatagramPacket(HELLO_CONTROLLER.getBytes(), 0, HELLO_CONTROLLER.length(), InetAddress.getByName(remoteIp), 8643));
                                 }





                                DatagramPacket receivePacket = new DatagramPacket(receiveByte, receiveByte.length);
                                socket.receive(receivePacket);


                                String reply = new String(receiveByte, 0, receivePacket.getLength());

                                final String ipOfPeer = receivePacket.getAddress().getHostAddress();
                                final String name = receivePacket.getAddress().getCanonicalHostName();

                                // A reply from any other host uses up the round without an error.
                                if (remoteIp.equalsIgnoreCase(ipOfPeer)) {
                                    // A reply shorter than the greeting throws here and counts as
                                    // an error.
                                    if (reply.substring(0, HELLO_TRANSMITTER.length()).equalsIgnoreCase(HELLO_TRANSMITTER)) {
                                        remoteTalkPort = receivePacket.getPort();

                                        String remoteVersion = "";
                                        String remoteSalt = "";
                                        String peerIdentity = "";

                                        if (reply.length() > HELLO_TRANSMITTER.length()) {
                                            // Same layout as in discovery: 3 version digits, 8
                                            // salt characters, then the peer id.
                                            remoteVersion = reply.substring(HELLO_TRANSMITTER.length(), HELLO_TRANSMITTER.length() + 3);
                                            remoteSalt = reply.substring(HELLO_TRANSMITTER.length() + 3, HELLO_TRANSMITTER.length() + 3 + 8);
                                            peerIdentity = reply.substring(HELLO_TRANSMITTER.length() + 3 + 8);
                                        }

                                        // An incompatible receiver gets the download dialog, and
                                        // manual connect ends.
                                        if (remoteVersion.isEmpty() || Integer.parseInt(remoteVersion) < minVersion) {
                                                final String newVersionString = remoteVersion;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDownloadDialog(newVersionString);

                                                }
                                            });

                                            break;
                                        }

                                        // With a stored key the handshake starts straight from
                                        // this thread, otherwise the key dialog is shown.
                                        final String savedKey = prefs.getString(peerIdentity, "");
                                        if (savedKey.isEmpty()) {
                                            final String guid = peerIdentity;
                                            final String salt = remoteSalt;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final AlertDialog dialog = new AlertDialog.Builder(Connect.this, R.style.transparentDialog).create();

                                                    ViewGroup passwordView = (ViewGroup) getLayoutInflater()
                                                            .inflate(R.layout.dialog_ask_password, null);

                                                    final Button cancelButton = passwordView.findViewById(R.id.dap_cancel_btn);
                                                    final Button confirmButton = passwordView.findViewById(R.id.dap_rate_now_btn);
                                                    final CheckBox saveCheckBox = passwordView.findViewById(R.id.dap_save_chkbox);
                                                    final CheckBox showPasswordCheck = passwordView.findViewById(R.id.dap_show_chkbox);
                                                    final EditText password = passwordView.findViewById(R.id.dap_pass);
                                                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                    TextView peerNametv = passwordView.findViewById(R.id.dap_pc_name);
                                                    peerNametv.setText(name);
                                                    showPasswordCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                            if (isChecked)
                                                                password.setInputType(InputType.TYPE_CLASS_TEXT);
                                                            else
                                                                password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                            password.setSelection(password.getText().length());
                                                        }
                                                    });

                                                    confirmButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                           // Runs the handshake with the salt from this reply.
                                                           connectWithKey(guid,name, ipOfPeer,salt, password.getText().toString(),saveCheckBox.isChecked());

                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });


                                                    dialog.setView(passwordView);
                                                    dialog.show();

                                                }
                                            });





                                        }else{
                                            connectWithKey(peerIdentity, name,ipOfPeer,remoteSalt,savedKey,false);
                                        }
                                        // Leaves the loop once a handshake or the dialog has been
                                        // started.
                                        break;

                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Every exception, timeouts included, adds one to errors. With
                                // only 5 rounds, the socket close and the "Unable to Connect."
                                // snackbar happen only when all five rounds threw.
                                if (errors == 4) {
                                    if (socket != null)
                                        socket.close();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(findViewById(android.R.id.content), "Unable to Connect.", Snackbar.LENGTH_LONG).setAction("Action", null).show();

                                        }
                                    });
                                    break;
                                } else
                                    errors += 1;

                            }
                        }
                    }
                });
                manualThread.setName("Connecting Manually");
                manualThread.start();
                AppUtils.log("manual connection thread started");
                if(manualThread!=null&&manualThread.isAlive())manualThread.interrupt();
            }
        });
        // Disabled and dimmed until the field holds a valid IPv4 address.
        connectButton.setClickable(false);
        connectButton.setAlpha(0.5f);

        ipInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (IP_PATTERN.matcher(s).matches()) {
                    connectButton.setClickable(true);
                    connectButton.setAlpha(1f);
                }else {
                    connectButton.setClickable(false);
                    connectButton.setAlpha(0.5f);

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // callOnClick ignores clickability, so the IME action checks it first. Returning true
        // consumes the action.
        ipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (connectButton.isClickable())
               connectButton.callOnClick();
                return true;

            }
        });

        statusText = findViewById(R.id.connection_status);

        // Missing extras keep the current field values, which are 0 unless set elsewhere.
        localPort = getIntent().getIntExtra("localPort",localPort);
        localTalkPort = getIntent().getIntExtra("localTalkPort",localTalkPort);
        receiveBuffer = new byte[1024];
         // Opened before startSearch so the first discovery round can send right away.
         openSocket();

        findViewById(R.id.ac_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button toggles discovery on and off.
                if(searching) stopSearch();
                else startSearch();
            }
        });
        startSearch();
    }
    /**
     * Switches the hotspot off if it is on. Otherwise it turns Wi-Fi off first and then enables
     * the hotspot.
     */
    private void toggleHotspot()
    {
        // if the hotspot is enabled, disable it

        if(ActivityUtils.isHotspotEnabled(Connect.this)){
                ActivityUtils.setHotspotEnabled(Connect.this,false);
            }

            // otherwise, enable it
            else {
            if(wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            ActivityUtils.setHotspotEnabled(Connect.this,true);
        }
        wifiToggled = true;
        }

    /**
     * Runs on the connect thread after a confirmed handshake. It publishes the peer IP, name and
     * talk port to static fields of JoysticListActivity and sets connectionState to 1. It also
     * shifts the data and screen ports for the second player.
     */
    private void prepareSession(String name,String ip) {



        JoysticListActivity.remoteIp = ip;
        JoysticListActivity.remoteName = name;


        JoysticListActivity.remoteTalkPort = remoteTalkPort;
        // A talk port other than 8642 shifts both ports by one. For example, 4814 becomes 4815 and
        // 4321 becomes 4322.
        if (remoteTalkPort != 8642) {
            remotePort += 1;
            remoteScreenPort += 1;
        }
        JoysticListActivity.remotePort = remotePort;
        JoysticListActivity.remoteScreenPort = remoteScreenPort;

        JoysticListActivity.connectionState = 1;

        // The result carries the remoteIp field rather than the ip argument.
        if (connectionType != null && connectionType.equalsIgnoreCase("Connection")) {

            Intent result = new Intent();
            result.putExtra("connected", remoteIp);
            setResult(RESULT_OK, result);
        }
    }

    /**
     * Binds a MulticastSocket to localPort with a 3000 ms receive timeout and broadcasting
     * allowed. If the constructor throws, the field keeps its previous value.
     */
    final void openSocket() {
        try {
            socket = new MulticastSocket(localPort);

            // This timeout bounds every receive in discovery, manual connect and both handshakes.
            socket.setSoTimeout(3000);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops discovery and shows the update dialog. An empty version, from a bare greeting, gets
     * only "GOT IT". Any other version also offers to send "download" to the peer.
     */
    final void showDownloadDialog(String version) {
            stopSearch();

        AlertDialog.Builder builder = new AlertDialog.Builder(Connect.this);
            ViewGroup updateView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_update_server, null);
            updateView.findViewById(R.id.dus_download_lnlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityOf(Connect.this, DownloadReceiver.class);
                }
            });
            builder.setView(updateView);




            if (version.isEmpty()) {
                builder.setPositiveButton("GOT IT", null);
            } else {
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Show link on PC", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Thread showLinkThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (socket == null || socket.isClosed())
                                    openSocket();

                                try {
                                    // 8 is the byte length of "download". The packet always goes
                                    // to 8642, whatever the player radio says.
                                    socket.send(new DatagramPacket("download".getBytes(), 0, 8, InetAddress.getByName(remoteIp), 8642));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        showLinkThread.start();
                    }
                });

            }
        builder.show();

        }

    /**
     * Starts ControlActivity with the joystick name, type, peer IP and all five ports.
     */
    private void openControlScreen(final String ip) {
        // Posted to the UI thread because the connect threads call it. It is queued before their
        // toast-and-finish runnable, so the control screen starts first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(getApplicationContext(), ControlActivity.class);
                intent.putExtra("_jname", joystickName);
                intent.putExtra("TYPE", connectionType);
                intent.putExtra("remoteIP", ip);

                intent.putExtra("localTalkPort", localTalkPort);
                intent.putExtra("localPort", localPort);
                intent.putExtra("remoteTalkPort", remoteTalkPort);
                intent.putExtra("remotePort", remotePort);
                intent.putExtra("remoteScreenPort", remoteScreenPort);
                startActivity(intent);

            }
        });
    }

    /**
     * Clears searching, closes the socket so a blocked receive throws, and interrupts the
     * discovery thread. It posts the UI reset, so it can be called from any thread.
     */
    final void stopSearch() {
        searching = false;
        try {
        socket.close();}catch (Exception ignored){}
        try {
                // Before the first search discoverThread is null, and the exception is caught and
                // printed.
                discoverThread.interrupt();


        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pulsator.stop();

                 // The idle text depends on whether a local address still exists.
                 if(getLocalIp(getApplicationContext())!= null){
                     statusText.setText("Click below to Search");
                             }
                    else statusText.setText("No Connectivity");
                peersView.removeAllViews();

            }
        });
        discoveredHosts = new ArrayList<String>();


    }

    /**
     * With a local address, whichever of hotspot or Wi-Fi is active turns green and the other
     * gray. Without one, the hotspot is gray and the Wi-Fi icon is lime if the radio is on, gray
     * if it is off.
     */
    public void updateStatusIcons() {


        if(getLocalIp(getApplicationContext())!= null){
            if(ActivityUtils.isHotspotEnabled(getApplicationContext())){
                hotspotIcon.setColorFilter(ContextCompat.getColor(this, R.color.shiny_green));
                wifiIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray));

            }else{
                hotspotIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray));
                wifiIcon.setColorFilter(ContextCompat.getColor(this, R.color.shiny_green));

            }
        }

        else
        {
            hotspotIcon.setColorFilter(ContextCompat.getColor(this,R.color.gray));
            if(wifiManager.isWifiEnabled())
            wifiIcon.setColorFilter(ContextCompat.getColor(this,R.color.lime));
            else
                wifiIcon.setColorFilter(ContextCompat.getColor(this,R.color.gray));

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the three receivers that onResume registers, keeping the pair balanced.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(hotspotReceiver);

        unregisterReceiver(  wifiStateReceiver );

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Wi-Fi state broadcast is sticky. Registering delivers the current state at once,
        // which colours the icon and may start discovery on every resume.
        registerReceiver(wifiStateReceiver , new IntentFilter( WifiManager.WIFI_STATE_CHANGED_ACTION ) );
        registerReceiver(networkStateReceiver,new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(hotspotReceiver,       new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }



    /**
     * Stops the discovery loop and frees the socket while the activity is hidden. Because
     * searching is false, the next startSearch starts a fresh thread.
     */
    @Override
    protected void onStop() {
        searching=false;
        try {
            socket.close();}
        catch (Exception e){}

        super.onStop();
    }


}
