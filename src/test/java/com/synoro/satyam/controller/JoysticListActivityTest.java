/*
 * Drives the launcher that lists saved controllers. The tests cover the default list, where a row
 * tap leads depending on the static connection state, the per-row menu (edit, rename, delete,
 * export), import from a picked zip, and the options-menu screens. Each test starts with
 * connectionState at 0, and the main looper is idled after setup and after each row-menu choice so
 * that posted list updates are visible. names reads the adapter, chooseFromRowMenu opens a row's
 * menu and picks an item, and findEditText walks a dialog's view tree to find its text field.
 */
package com.synoro.satyam.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import garnelin.Connect;
import utilities.ControlDatabase;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class JoysticListActivityTest {

    private JoysticListActivity activity;
    private ListView list;

    @Before
    public void openLauncher() {
        // connectionState is static, so it is reset before the activity is built; one test later
        // sets it to 1 to change where a row tap goes.
        JoysticListActivity.connectionState = 0;
        activity = Robolectric.buildActivity(JoysticListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.list_joystics);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Items are cast to String, so the adapter is expected to hold controller names in display
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** Opens the row's menu from its options view, as a user does, and picks an item. */
    private void chooseFromRowMenu(int row, int itemId) {
        // The row's options view is clicked before the item is chosen, so that the chosen item
        // applies to that row; row numbers are child positions in the list.
        list.getChildAt(row).findViewById(R.id.view_joystic_list_item_options).performClick();
        activity.onContextItemSelected(new RoboMenuItem(itemId));
        // Idling lets any list refresh posted by the action land before names() is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Each call takes the oldest started activity not yet taken, so successive calls within
        // one test see successive launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newInstallListsTheDefaultControllers() {
        assertEquals(List.of("Game Pad", "Racing"), names());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.txt_connection_status)).getText().toString());
    }

    @Test
    public void rowOpensConnectWhenNotConnectedElseTheController() {
        list.getChildAt(0).performClick();
        // When not connected, a row tap starts Connect for a result with request code 2 and passes
        // the controller name as _jname.
        ShadowActivity.IntentForResult connect = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, connect.requestCode);
        assertEquals(Connect.class.getName(), connect.intent.getComponent().getClassName());
        assertEquals("Game Pad", connect.intent.getStringExtra("_jname"));

        // With state 1 and an IP set, the same kind of tap starts ControlActivity directly and
        // passes both the name and the IP.
        JoysticListActivity.connectionState = 1;
        JoysticListActivity.remoteIp = "127.0.0.1";
        list.getChildAt(1).performClick();
        Intent control = nextStarted();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("Racing", control.getStringExtra("_jname"));
        assertEquals("127.0.0.1", control.getStringExtra("remoteIP"));
    }

    @Test
    public void rowMenuEditsRenamesAndDeletes() {
        chooseFromRowMenu(0, R.id.menu_edit);
        Intent edit = nextStarted();
        assertEquals(DesignActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("Game Pad", edit.getStringExtra("name"));

        // The names run in order: whitespace only, then the name already used by the second row,
        // and both leave row 0 unchanged, as the final list shows; "My Pad" then renames it.
        for (String name : new String[] {"  ", "Racing", "My Pad"}) {
            chooseFromRowMenu(0, R.id.menu_rename);
            // The latest dialog is the rename dialog that this iteration's menu choice has just
            // opened.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            findEditText(dialog.getWindow().getDecorView()).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("My Pad", "Racing"), names());

        // After the rename, row 1 is still "Racing", so deleting it leaves only "My Pad".
        chooseFromRowMenu(1, R.id.menu_delete);
        assertEquals(List.of("My Pad"), names());
    }

    @Test
    public void exportThenImportBringsTheControllerBack() throws Exception {
        ControlDatabase db = new ControlDatabase(activity);
        db.openDatabase();
        // The stored control count for Game Pad is the baseline the imported copy must match.
        int controls = db.queryConfiguration("Game Pad").getCount();
        // Android 10+ saves into MediaStore's Downloads: capture what the app writes there.
        File zip = new File(activity.getCacheDir(), "captured.zip");
        // Writes to the Downloads item with id 1 go to the local zip file, which the later import
        // reads back.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), () -> {
                    try {
                        return new FileOutputStream(zip);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        chooseFromRowMenu(0, R.id.menu_export);
        // The toast text doubles as the failure message and must end with the controller name plus
        // .zip.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Game Pad.zip"));
        assertTrue(zip.length() > 0);

        // The controller is deleted first so that the import is not refused as a duplicate, as the
        // second import shows.
        chooseFromRowMenu(0, R.id.menu_delete);
        assertFalse(names().contains("Game Pad"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Delivers the picker result as if the user had chosen the exported zip through a file
        // URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertTrue(names().contains("Game Pad"));
        db.openDatabase();
        // An equal count shows the import brought back as many controls as the export held.
        assertEquals(controls, db.queryConfiguration("Game Pad").getCount());

        // Importing the same zip a second time is refused with a toast and adds no rows, as the
        // unchanged count shows.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("A Controller named Game Pad already exists", ShadowToast.getTextOfLatestToast());
        db.openDatabase();
        assertEquals(controls, db.queryConfiguration("Game Pad").getCount());

        // a background image that is gone: the export says it failed
        db.runSqlScript(new ByteArrayInputStream(("INSERT INTO Control_Configuration (_cno,_label,_x1,_y1,_x2,_y2,_bkgrnormal,"
                + "_bkgrpressed,_size,_keycode,_screenX,_screenY,_color,_jname,_type,_cheatcode) VALUES (0,'1',-20,-20,-10,-10,"
                + "'','',10.0,0,640,360,0,'Lost',-19,'{\"backgroundType\":\"image\",\"backgroundValue\":\"gone.jpg\"}')").getBytes()));
        // The inserted row starts a new controller, Lost, whose JSON names an image background;
        // exporting it must return the app's error string.
        assertEquals(activity.getString(R.string.error), db.exportConfiguration(activity, "Lost"));
    }

    @Test
    public void newControllerOpensAnEmptyDesign() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        Intent design = nextStarted();
        assertEquals(DesignActivity.class.getName(), design.getComponent().getClassName());
        // The default of true makes the assertion fail if the extra is missing, so the extra must
        // be present and false.
        assertFalse(design.getBooleanExtra("edit", true));
    }

    @Test
    public void otherActionsOpenTheirScreens() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_download));
        assertEquals(DownloadReceiver.class.getName(), nextStarted().getComponent().getClassName());
        // modes and types are parallel arrays: menu item i must start Connect with TYPE set to
        // types[i].
        int[] modes = {R.id.menu_mouse_mode, R.id.menu_mouse_monitor, R.id.menu_monitor, R.id.menu_touch_screen_monitor};
        String[] types = {"MouseMode", "MouseMonitor", "Monitor", "TouchScreenMonitor"};
        for (int i = 0; i < modes.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(modes[i]));
            Intent connect = nextStarted();
            assertEquals(Connect.class.getName(), connect.getComponent().getClassName());
            assertEquals(types[i], connect.getStringExtra("TYPE"));
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connect));
        // Unlike the mode items, the connect item starts Connect for a result, so that its result
        // can update the status text.
        Intent connect = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Connection", connect.getStringExtra("TYPE"));
        JoysticListActivity.remoteName = "PC";
        JoysticListActivity.remoteIp = "127.0.0.1";
        shadowOf(activity).receiveResult(connect, Activity.RESULT_OK, new Intent().putExtra("connected", "127.0.0.1"));
        assertEquals(1, JoysticListActivity.connectionState);
        assertEquals("Connected to PC (127.0.0.1)", ((TextView) activity.findViewById(R.id.txt_connection_status)).getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
