/*
 * Robolectric tests for the Connect activity, run against a PcReceiver that setUp starts on
 * loopback and tearDown stops. Each test opens Connect with one launcher extra. It then polls the
 * main looper until discovered peers appear as tiles in peers_view, or types an IP instead. It
 * taps a tile or the connect button and fills the key dialog. Finally it checks the started
 * ControlActivity intent or the activity result, the "data" SharedPreferences, and the lines the
 * receiver logged. Static fields on JoysticListActivity and Connect are reset around each test,
 * since statics can carry values from an earlier test.
 */
package garnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.synoro.satyam.controller.ControlActivity;
import com.synoro.satyam.controller.DownloadReceiver;
import com.synoro.satyam.controller.JoysticListActivity;
import com.synoro.satyam.controller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pcreceiver.PcReceiver;

/** Connect against the PC receiver stand-in, then the key and version rules. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * KEY is the key every receiver here is started with. ID equals PcReceiver's default id unless
     * setId changes it, and saved keys are stored in the preferences under that id.
     */
    private static final String KEY = "1234", ID = "stand-in-pc";
    private final Context app = RuntimeEnvironment.getApplication();
    private PcReceiver receiver, receiver2;
    private ActivityController<Connect> controller;

    @Before
    public void setUp() throws Exception {
        // These statics are asserted after connecting (state 1, key KEY), so they must start from
        // the unconnected values.
        JoysticListActivity.connectionState = 0;
        JoysticListActivity.remoteIp = null;
        JoysticListActivity.connectionKey = null;
        Connect.wifiToggled = false;
        // Player 1 listens on talk port 8641+1 = 8642, key port 4814 and screen port 4321, the
        // numbers assertControllerOpened expects.
        receiver = new PcReceiver(KEY, 1);
        receiver.start();
    }

    @After
    public void tearDown() {
        // Stop receivers before the next setUp binds the same ports again; stop joins the socket
        // threads so the ports are free.
        receiver.stop();
        if (receiver2 != null) receiver2.stop();
        // Tests that reopen Connect destroy the old controller themselves, and this tears down the
        // last one they opened.
        if (controller != null) controller.pause().stop().destroy();
        JoysticListActivity.connectionState = 0;
    }

    private void wifiAt127() throws Exception {
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .setInetAddress(InetAddress.getByName("127.0.0.1"));
    }

    /** As the launcher: a row gives `_jname` (request 2), the menu TYPE "Connection" (request 1) or a mode. */
    private Connect open(String extra, String value) {
        Intent intent = new Intent(app, Connect.class).putExtra(extra, value);
        // setup() runs the activity through create, start and resume. The controller is kept for
        // tearDown and for tests that destroy it and open Connect again.
        controller = Robolectric.buildActivity(Connect.class, intent).setup();
        return controller.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Checks the condition first, then fails after 20 s. Otherwise it idles the main looper so
        // posted UI work runs, and sleeps 50 ms before checking again.
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ViewGroup peers(Activity a) {
        return a.findViewById(R.id.peers_view);
    }

    private static ViewGroup awaitTile(Activity a) throws Exception {
        // Only the first tile is returned; tests with several peers read peers_view directly.
        await(() -> peers(a).getChildCount() > 0);
        return (ViewGroup) peers(a).getChildAt(0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shows(View v, String text) {
        // Prefix match, depth first over the view tree, so a status such as "Unable to Connect."
        // is found even with more text after it.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private void enterKey(String key, boolean save) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The key dialog must be the newest dialog and already showing; getLatestDialog gives the
        // last one created.
        assertTrue(d.isShowing());
        EditText pass = d.findViewById(R.id.dap_pass);
        pass.setText(key);
        ((CheckBox) d.findViewById(R.id.dap_show_chkbox)).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, pass.getInputType());
        // Only when save is true is the save box ticked; tests then check whether the key landed
        // in the preferences under ID.
        if (save) ((CheckBox) d.findViewById(R.id.dap_save_chkbox)).performClick();
        d.findViewById(R.id.dap_rate_now_btn).performClick();
    }

    /** ControlActivity opened for the receiver at 127.0.0.1 with the given ports. */
    private void assertControllerOpened(Connect a, String jname, String type, int talk, int keys, int screen) throws Exception {
        // The started intent is read only after Connect finishes, so the assertions see the final
        // launch.
        await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(jname, next.getStringExtra("_jname"));
        assertEquals(type, next.getStringExtra("TYPE"));
        assertEquals("127.0.0.1", next.getStringExtra("remoteIP"));
        assertEquals(talk, next.getIntExtra("remoteTalkPort", 0));
        assertEquals(keys, next.getIntExtra("remotePort", 0));
        assertEquals(screen, next.getIntExtra("remoteScreenPort", 0));
        // A successful connect leaves connectionState at 1 and stores the typed or saved key in
        // connectionKey.
        assertEquals(1, JoysticListActivity.connectionState);
        assertEquals(KEY, JoysticListActivity.connectionKey);
    }

    // Discovery finds the receiver and shows its tile; Search stops and restarts; opening
    // Connect again sends the same hellos (the download link once).
    @Test
    public void searchShowsFoundPeerAsTile() throws Exception {
        wifiAt127();
        Connect a = open("_jname", "Racing");
        ViewGroup tile = awaitTile(a);
        // The receiver replies with its version formatted as three digits, so the default 18 is
        // shown as "018". The cross stays hidden because 18 is not outdated; 17 is, as the update
        // tests show.
        assertEquals("018", text(tile, R.id.np_version_txt));
        assertEquals(ID, text(tile, R.id.np_guid_txt));
        assertTrue(text(tile, R.id.np_ip_txt).endsWith("127.0.0.1"));
        assertEquals(View.GONE, tile.findViewById(R.id.np_cross_img).getVisibility());

        // The first Search click stops the search: the tiles are cleared and the status prompts
        // for a new search. The second click restarts it.
        a.findViewById(R.id.ac_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, peers(a).getChildCount());
        assertEquals("Click below to Search", ((TextView) a.findViewById(R.id.connection_status)).getText().toString());
        a.findViewById(R.id.ac_search).performClick();
        awaitTile(a);

        controller.pause().stop().destroy();
        a = open("_jname", "Racing");
        awaitTile(a);
        String hello = null;
        // The loop keeps the last matching line, so the check applies to the hello from the second
        // opening of Connect. The receiver logs the three characters after the greeting as the
        // version and the rest as the link, giving "version=015 link=<download_link>".
        for (String line : receiver.received()) if (line.startsWith("hello version")) hello = line;
        assertTrue(hello, hello.startsWith("hello version=015 link="
                + a.getString(R.string.download_link) + " from=127.0.0.1:"));
    }

    // Tap the tile, type the key (shown, saved): connected, the row's controller opens.
    @Test
    public void tileWithKeyOpensController() throws Exception {
        wifiAt127();
        Connect a = open("_jname", "Racing");
        awaitTile(a).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterKey(KEY, true);
        // The receiver logs "isok connected" only when the sent value equals the hex SHA-1 of its
        // key plus salt, so this proves the typed key was hashed correctly.
        assertNotNull(receiver.awaitLine("isok connected", 5000));
        // A row launch passes _jname and no TYPE; player 1 ports are 8642 talk, 4814 keys and 4321
        // screen.
        assertControllerOpened(a, "Racing", null, 8642, 4814, 4321);
        assertEquals(KEY, prefs().getString(ID, ""));
    }

    // TYPE "Connection" with a saved key: no dialog, the result goes back to the launcher.
    @Test
    public void savedKeyConnectionReturnsResult() throws Exception {
        wifiAt127();
        // commit() writes synchronously, so the saved key is in place before Connect reads it on
        // the tile tap.
        prefs().edit().putString(ID, KEY).commit();
        Connect a = open("TYPE", "Connection");
        awaitTile(a).performClick();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("127.0.0.1", shadowOf(a).getResultIntent().getStringExtra("connected"));
        // With TYPE "Connection" the result goes back to the caller and no ControlActivity is
        // started.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, JoysticListActivity.connectionState);
        // A timeout of 0 scans the log once without waiting; the connect has already happened by
        // the time the activity finishes.
        assertNotNull(receiver.awaitLine("isok connected", 0));
    }

    // An outdated peer shows a cross; its tap opens the update dialog, whose button sends
    // `download` to the PC and whose link opens the download server.
    @Test
    public void outdatedPeerUpdateDialogSendsDownload() throws Exception {
        wifiAt127();
        // Version 17 is sent as "017", which Connect treats as outdated and marks with the cross.
        receiver.setVersion(17);
        Connect a = open("_jname", "Racing");
        ViewGroup tile = awaitTile(a);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.np_cross_img).getVisibility());
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The download row in the update dialog starts DownloadReceiver without closing the test's
        // reference to the dialog, so the positive button can still be pressed.
        d.findViewById(R.id.dus_download_lnlay).performClick();
        assertEquals(DownloadReceiver.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(receiver.awaitLine("download", 3000));
        // No isok line at all, so the outdated peer was never sent a key.
        assertNull(receiver.awaitLine("isok", 0));
    }

    // Connect is enabled only for a valid IPv4; the typed IP gets the hello, then the key.
    @Test
    public void typedIpConnects() throws Exception {
        Connect a = open("TYPE", "MouseMode");
        // Without wifiAt127 there is no Wi-Fi address, hence "No Connectivity".
        assertEquals("No Connectivity", ((TextView) a.findViewById(R.id.connection_status)).getText().toString());
        View button = a.findViewById(R.id.ac_connect_btn);
        EditText ip = a.findViewById(R.id.ac_ipaddr_edt);
        // These inputs are rejected: three parts, an octet of 256, five parts and a host name. The
        // button stays unclickable for each.
        for (String bad : new String[]{"127.0.0", "127.0.0.256", "127.0.0.1.1", "pc.local"}) {
            ip.setText(bad);
            assertFalse(bad, button.isClickable());
        }
        ip.setText("127.0.0.1");
        assertTrue(button.isClickable());
        button.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The hello is logged before the key dialog appears, so a zero wait is enough here.
        assertNotNull(receiver.awaitLine("hello version=015", 0));
        enterKey(KEY, false);
        assertNotNull(receiver.awaitLine("isok connected", 5000));
        assertControllerOpened(a, null, "MouseMode", 8642, 4814, 4321);
        // Save was not ticked, so nothing is stored under the peer's id.
        assertFalse(prefs().contains(ID));
    }

    // Player 2 searches on 8643 and gets the next key and screen ports.
    @Test
    public void player2UsesItsPorts() throws Exception {
        wifiAt127();
        // Player 1 is stopped so only player 2's ports answer. Player 2 uses 8641+2 = 8643 talk,
        // 4815 keys and 4322 screen.
        receiver.stop();
        receiver2 = new PcReceiver(KEY, 2);
        receiver2.start();
        // A saved key means the tile tap connects with no dialog, so no enterKey call follows.
        prefs().edit().putString(ID, KEY).commit();
        Connect a = open("_jname", "Racing");
        // The radio is chosen before the tile is awaited, so discovery goes to 8643, which the
        // tile's talk-port text confirms.
        a.findViewById(R.id.ac_player2_radio).performClick();
        ViewGroup tile = awaitTile(a);
        assertEquals("8643", text(tile, R.id.np_remoteTalkPort_txt));
        tile.performClick();
        assertNotNull(receiver2.awaitLine("isok connected", 5000));
        assertControllerOpened(a, "Racing", null, 8643, 4815, 4322);
    }

    // Wi-Fi icon switches Wi-Fi and follows its state; hotspot icon opens tethering
    // settings; help dialog; the download link opens the download server.
    @Test
    public void wifiHotspotHelpDownload() throws Exception {
        wifiAt127();
        Connect a = open("_jname", "Racing");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ImageView wifiIcon = a.findViewById(R.id.ac_wifi_status_img);
        assertTrue(wifi.isWifiEnabled());
        // The shadow WifiManager starts enabled; the click turns it off and sets the static flag.
        wifiIcon.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(Connect.wifiToggled);
        // The shadow does not broadcast state changes by itself, so the test sends them to drive
        // the icon colour and the search.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(filter(R.color.gray), wifiIcon.getColorFilter());
        // While Wi-Fi is disabled the search stops, and the icon turns gray.
        assertFalse(a.searching);
        wifiIcon.performClick();
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(filter(R.color.lime), wifiIcon.getColorFilter());
        // After Wi-Fi comes back (lime icon), the search restarts and finds the receiver again.
        awaitTile(a);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(filter(R.color.shiny_green), wifiIcon.getColorFilter());
        // A network state change turns the Wi-Fi icon shiny green while the hotspot icon stays
        // gray.
        assertEquals(filter(R.color.gray), ((ImageView) a.findViewById(R.id.ac_hotspot_status_img)).getColorFilter());

        a.findViewById(R.id.ac_hotspot_status_img).performClick();
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Please turn on Mobile Hotspot and connect your PC.", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.jla_info).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(shows(help.getWindow().getDecorView(), "How to connect"));

        a.findViewById(R.id.ac_download_lnlay).performClick();
        assertEquals(DownloadReceiver.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private PorterDuffColorFilter filter(int color) {
        // assertEquals on the icon's filter relies on PorterDuffColorFilter comparing colour and
        // mode, so the icon must use SRC_ATOP with exactly this colour.
        return new PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_ATOP);
    }

    // Rule: a wrong saved key gets `badrequest` and is forgotten, by the tile and by the typed IP;
    // no controller opens.
    @Test
    public void wrongKeyIsRefused() throws Exception {
        wifiAt127();
        // A wrong saved key means no dialog is shown, and the hash of "0000" plus the salt fails
        // on the receiver.
        prefs().edit().putString(ID, "0000").commit();
        Connect a = open("_jname", "Racing");
        awaitTile(a).performClick();
        assertNotNull(receiver.awaitLine("isok badrequest", 5000));
        await(a::isFinishing);
        // The refused key is removed from the preferences, no controller is started and the state
        // stays 0.
        assertFalse(prefs().contains(ID));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, JoysticListActivity.connectionState);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Receiver refused to connect"));

        controller.pause().stop().destroy();
        prefs().edit().putString(ID, "0000").commit();
        // The log keeps the first attempt's "isok badrequest". Scanning only from this index makes
        // the wait match the second attempt's reply, not the old line.
        int from = receiver.received().size();
        Connect b = open("_jname", "Racing");
        ((EditText) b.findViewById(R.id.ac_ipaddr_edt)).setText("127.0.0.1");
        b.findViewById(R.id.ac_connect_btn).performClick();
        assertNotNull(receiver.awaitLine(from, "isok badrequest", 5000));
        await(b::isFinishing);
        assertFalse(prefs().contains(ID));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    // Rule: each tile shows exactly the id its receiver sent, also when a shorter reply follows a longer one.
    @Test
    public void tilesShowTheirOwnIds() throws Exception {
        wifiAt127();
        // Both ids are sent after the version and salt in the reply. "den-laptop" is 7 characters
        // shorter than "office-desktop-pc", so a tile that kept characters of the longer reply
        // would show the wrong text.
        receiver.setId("office-desktop-pc");
        Connect a = open("TYPE", "Connection");
        awaitTile(a);
        receiver2 = new PcReceiver(KEY, 1, InetAddress.getByName("127.0.0.2"));
        receiver2.setId("den-laptop");
        receiver2.start();
        await(() -> peers(a).getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View tile = peers(a).getChildAt(i);
            // Tile order is not fixed, so each tile is matched to its expected id by the IP it
            // shows.
            assertEquals(text(tile, R.id.np_ip_txt).endsWith("127.0.0.2") ? "den-laptop" : "office-desktop-pc",
                    text(tile, R.id.np_guid_txt));
        }
    }

    // Rule: more peers than free cells: each free cell takes one, the rest get none, and the screen goes on
    @Test
    public void ninePeersFillTheEightFreeCells() throws Exception {
        wifiAt127();
        Connect a = open("TYPE", "Connection");
        awaitTile(a);
        List<PcReceiver> more = new ArrayList<>();
        try {
            for (int i = 2; i <= 9; i++) {
                more.add(new PcReceiver(KEY, 1, InetAddress.getByName("127.0.0." + i)));
                more.get(more.size() - 1).start();
            }
            // Waits until every added receiver has logged a hello, so each was reached by
            // discovery. The sleep then gives their replies time to be handled.
            await(() -> more.stream().allMatch(r -> r.received().stream().anyMatch(line -> line.startsWith("hello"))));
            Thread.sleep(500);
            // Nine peers and eight free cells: exactly eight tiles appear, and the ninth peer gets
            // none.
            await(() -> peers(a).getChildCount() == 8);
        } finally {
            // Stopped even when an assertion fails, so their ports do not stay bound for later
            // tests.
            for (PcReceiver r : more) r.stop();
        }
    }

    // Rule: in every cell the search can pick, a tap at the tile's centre reaches the tile, not Search.
    @Test
    public void tapOnATileInAnyCellOpensItsKeyDialog() throws Exception {
        wifiAt127();
        Connect a = open("_jname", "Racing");
        View window = a.getWindow().getDecorView();
        // Cells of a 5 by 5 grid, column pos % 5 and row pos / 5. For example, 13 is column 3, row
        // 2. The list is the ring of eight cells around cell 12.
        for (int pos : new int[]{6, 7, 8, 11, 13, 16, 17, 18}) {
            ViewGroup tile = awaitTile(a);   // a tap stops the search: Search starts the next
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the view out
            // One cell is a fifth of the shorter side of peers_view.
            int cell = Math.min(peers(a).getWidth(), peers(a).getHeight()) / 5;
            tile.setLayoutParams(new AbsoluteLayout.LayoutParams(cell, cell, pos % 5 * cell, pos / 5 * cell));
            shadowOf(Looper.getMainLooper()).idle();
            int[] at = new int[2];
            tile.getLocationInWindow(at);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + cell / 2f, at[1] + cell / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // The cell number in the message shows which position failed. The key dialog is
            // identified by its dap_pass field.
            assertTrue("cell " + pos, d != null && d.isShowing() && d.findViewById(R.id.dap_pass) != null);
            d.dismiss();
            a.findViewById(R.id.ac_search).performClick();
        }
    }

    // Rule: a typed IP with no PC behind it says so after the last try.
    @Test
    public void typedIpWithNoPcSaysUnableToConnect() throws Exception {
        Connect a = open("_jname", "Racing");
        ((EditText) a.findViewById(R.id.ac_ipaddr_edt)).setText("127.0.0.9");
        a.findViewById(R.id.ac_connect_btn).performClick();
        await(() -> shows(a.findViewById(android.R.id.content), "Unable to Connect."));
    }

    // Rule: version 017 is outdated by the typed-IP path too: update dialog, no key dialog.
    @Test
    public void typedIpOutdatedVersionShowsUpdate() throws Exception {
        receiver.setVersion(17);
        Connect a = open("_jname", "Racing");
        ((EditText) a.findViewById(R.id.ac_ipaddr_edt)).setText("127.0.0.1");
        a.findViewById(R.id.ac_connect_btn).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dus_download_lnlay));
        // 500 ms without an isok line shows that no key was sent to the outdated receiver.
        assertNull(receiver.awaitLine("isok", 500));
    }
}
