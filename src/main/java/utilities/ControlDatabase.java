/*
 * Stores on-screen control layouts in one SQLite table, Control_Configuration, where each row is
 * one control keyed by layout name (_jname) and control number (_cno). One static SQLiteDatabase
 * handle is shared by all instances, so openDatabase must run before any query, delete or rename.
 * LayoutDbHelper creates the table and seeds it from a raw SQL resource. A layout is exported as a
 * zip holding one INSERT statement per line, plus any background images it uses. runSqlScript
 * reads such a script back, one statement per line.
 */
package utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.synoro.satyam.controller.AppUtils;
import com.synoro.satyam.controller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlDatabase  {

    /**
     * Static, so every ControlDatabase shares and replaces the same handle; it stays null until
     * openDatabase assigns it.
     */
    public static SQLiteDatabase database;
    private LayoutDbHelper helper;
    public final Context context;

    public ControlDatabase(Context appContext){
        this.context = appContext;
        // Database file "Layout" at version 1; SQLiteOpenHelper opens the file lazily, so the
        // table is only created on the first getWritableDatabase or getReadableDatabase call.
        helper = new LayoutDbHelper(appContext, "Layout", null, 1);
    }

    public void close(){
        try {
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean deleteConfiguration(String jname){

        // Removes every control row of the layout; false means no row carried that name.
        int deletedRows = database.delete("Control_Configuration", "_jname=?" , new String[] {jname});
        return deletedRows>0;
    }

    public boolean hasConfiguration(String jname){

        String cursorQuery = "SELECT * FROM Control_Configuration WHERE _jname = ?";
        Cursor c = database.rawQuery(cursorQuery, new String[] {jname});
        // One matching row is enough, so the cursor is advanced only once.
        boolean found = c.moveToNext();
        c.close();
        return found;
    }

    /**
     * Returns the path of the zip saved to Downloads, or the localized error string when file or
     * JSON work throws.
     */
    public String exportConfiguration(Context context, String jname) {

        Cursor c = queryConfiguration(jname);

        // Staging folder in the cache, named after the layout; everything in it goes into the
        // archive, and it is deleted afterwards.
        File localDir = new File(context.getCacheDir(), jname);
        localDir.mkdirs();
        File localSQLExport = new File(localDir, "exported.sql");

        String archiveName = jname + ".zip";
        String archiveFullPath = context.getCacheDir() + File.separator + archiveName;

        FileOutputStream fos = null;

        try {

            // false truncates any exported.sql left from an earlier export of the same layout
            // name.
            fos = new FileOutputStream(localSQLExport, false);

            if (c.moveToFirst()) {

                do {
                    // Cursor indexes follow the table's creation order, where _jname is column 6,
                    // so values are reordered to fit the listed columns: index 6 fills the _jname
                    // slot and indexes 7 to 15 each move one place earlier. Text columns go
                    // through sqlLiteral; numeric columns are written in the cursor's text form.
                    String record = "INSERT INTO Control_Configuration (_cno,_label,_x1,_y1,_x2,_y2,_bkgrnormal,_bkgrpressed,_size,_keycode,_screenX,_screenY,_color,_jname,_type,_cheatcode) VALUES"
                            + " (" + c.getString(0) + "," + sqlLiteral(c.getString(1)) + "," + c.getString(2) + "," + c.getString(3) + "," + c.getString(4) + ","
                            + c.getString(5) + "," + sqlLiteral(c.getString(7)) + "," + sqlLiteral(c.getString(8)) + "," + c.getString(9) + "," + c.getString(10) + "," + c.getString(11) + "," + c.getString(12)+ ","+ c.getString(13) + "," + sqlLiteral(c.getString(6)) + "," +c.getString(14) + "," + sqlLiteral(c.getString(15)) + ")\n";
                    // One statement per line, because executeSqlStream replays a script one line
                    // at a time.
                    fos.write(record.getBytes());

                    //check if this ControlLayout has an associated backgroundValue in a json entry, and copy it, if it does.
                    if(c.getInt(14) == -19){
                        // Type -19 rows keep a JSON object in _cheatcode (column 15). When its
                        // backgroundType is image and backgroundValue names a file, that file is
                        // copied from the background images folder into the staging folder, so the
                        // archive carries it.
                        JSONObject controlOptions = new JSONObject(c.getString(15));
                        String bkgImageName = JsonUtils.getStringOrDefault(controlOptions, "backgroundValue", "");
                        if(bkgImageName.length() > 0){
                            String bkgImageType = JsonUtils.getStringOrDefault(controlOptions, "backgroundType", "");
                            if(bkgImageType.equals("image")){
                                FileUtils.copyFile(new File(AppUtils.getBkgImagesDir(context)+File.separator+bkgImageName), new File(localDir, bkgImageName));
                            }
                        }
                    }
                } while (c.moveToNext());
            }

            // The zip is built in the cache first and then copied out; the zip and the staging
            // folder are deleted only after saveToDownloads returns, so an exception in any step
            // leaves them in place.
            ZipUtil.zip(localDir.getPath(), archiveFullPath);
            String savedPath = FileUtils.saveToDownloads(context,archiveFullPath, archiveName, (MimeTypeMap.getFileExtensionFromUrl(archiveFullPath)));
            FileUtils.deleteRecursive(new File(archiveFullPath));
            FileUtils.deleteRecursive(localDir);
            return savedPath;

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the return inside the try block.
            c.close();
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException or JSONException has been caught.
        return context.getString(R.string.error);

    }

    /**
     * Builds a quoted SQL literal for the export script. null becomes NULL and each quote is
     * doubled. Line breaks become char() calls joined with ||, so no statement spans two lines.
     * Example: it's becomes 'it''s', and a, line feed, b becomes 'a' || char(10) || 'b'.
     */
    private static String sqlLiteral(String value) {
        if (value == null) return "NULL";
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\'') {
                sb.append("''");
            } else if (ch == '\n' || ch == '\r' || ch == 0x2028 || ch == 0x2029 || ch == 0x0085) {
                sb.append("' || char(").append((int) ch).append(") || '");
            } else {
                sb.append(ch);
            }
        }
        return sb.append("'").toString();
    }

    public Cursor queryConfiguration(String jname){

        // All columns in table order, which exportConfiguration relies on for its column indexes.
        return database.query("Control_Configuration"	// table
                , null					// columns
                , "_jname=?"			// where
                , new String[]{jname}	// selectionArgs
                , null					// groupBy
                , null					// having
                , null					// orderBy
        );
    }

    public Cursor queryExtendedControls(String layoutName){

        // Only types above 8, while queryStandardControls takes types up to 8, so no row comes
        // back from both.
        String cursorQuery = "SELECT * FROM Control_Configuration WHERE _jname = ? AND _type > 8";
        return database.rawQuery(cursorQuery, new String[] {layoutName});
    }

    public Cursor queryStandardControls(String layoutName){

        // Highest type first, so type 8 rows come before type 0 rows and the negative types.
        String cursorQuery = "SELECT * FROM Control_Configuration WHERE _jname = ? AND _type <= 8 ORDER BY _type DESC";
        return database.rawQuery(cursorQuery, new String[] {layoutName});
    }

    public Cursor queryJoystickNames(){

        // distinct is true, so each layout name comes back once even though a layout spans many
        // rows.
        return database.query(true, "Control_Configuration",
                new String[] {"_jname"}, null,
                null, null, null, null, null);
    }

    public void runSqlScript(InputStream is){
        try {
            // An SQLException on any line reaches the caller, and statements on earlier lines have
            // already run, because no transaction wraps the script.
            LayoutDbHelper.executeSqlStream(is, database);
        } catch (SQLException e) {
            throw e;
        }
    }

    public String insertControl(String jname, Integer cno, ControlButton button, int screenWidth, int screenHeight){

        // Types 0, -2, -16 and -3 get a fixed background for both states, overwriting the button's
        // own fields before they are stored; other types keep theirs.
        switch(button.type)
        {
            case 0:
                button.pressedBackground = "jbtns";
                button.normalBackground = "jbtns";
                break;
            case -2:
                button.pressedBackground = "media_player";
                button.normalBackground = "media_player";
                break;
            case -16:
                button.pressedBackground = "gear_bg";
                button.normalBackground = "gear_bg";
                break;
            case -3:
                button.pressedBackground = "handle_stop";
                button.normalBackground = "handle_stop";
                break;
        }

        // Only these values reach the database; the query string built below is logged and
        // returned to the caller.
        ContentValues cv = new ContentValues();
        cv.put("_cno", cno);
        cv.put("_label", button.getText().toString());
        // Stores the left, top, right and bottom edges of the view, together with the screen size
        // they were measured on.
        cv.put("_x1", button.getLeft());
        cv.put("_y1", button.getTop());
        cv.put("_x2", button.getRight());
        cv.put("_y2", button.getBottom());
        cv.put("_bkgrnormal", button.normalBackground);
        cv.put("_bkgrpressed", button.pressedBackground);
        cv.put("_size", button.textSize);
        cv.put("_keycode", button.keyCode);
        cv.put("_screenX", screenWidth);
        cv.put("_screenY", screenHeight);
        cv.put("_color", button.getCurrentTextColor());
        cv.put("_jname", jname);
        cv.put("_type", button.type);
        cv.put("_cheatcode", button.cheatCode);

        String query = "INSERT INTO Control_Configuration (_cno,_label,_x1,_y1,_x2,_y2,_bkgrnormal,_bkgrpressed,_size,_keycode,_screenX,_screenY,_color,_jname,_type,_cheatcode)" +
                " VALUES (" + cno + ",'"
                + button.getText().toString() + "',"
                + button.getLeft() + ","
                + button.getTop() + ","
                + button.getRight() + ","
                + button.getBottom() + ",'"
                + button.normalBackground + "','"
                + button.pressedBackground + "',"
                + button.textSize + ","
                + button.keyCode + ","
                + screenWidth + ","
                + screenHeight + ","
                + button.getCurrentTextColor() + ",'"
                + jname + "',"
                + button.type + ",'"
                + button.cheatCode + "')";

        //check if the database is open, if it is not, open it
        if (!database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        Log.d("query", query);
        // Throws SQLException when the layout already has a row with this _cno, because
        // (_jname,_cno) is the primary key.
        database.insertOrThrow("Control_Configuration", null, cv);
        return query;

    }

    public void openDatabase(){
        try {
            // Falls back to a read-only handle when no writable one can be opened; writes through
            // the shared handle then throw.
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            database = helper.getReadableDatabase();
        }
    }

    public void renameJoystick(String originalName, String newName){
        // Bound arguments; moves every row of the layout to the new name in one statement.
        database.execSQL("UPDATE Control_Configuration SET _jname = ? WHERE _jname = ?", new Object[] {newName, originalName});
    }

    /**
     * Reads lines of the form new:old. For each line, rows whose normal or pressed background
     * equals the old part get the new part. The loop has the same shape as executeSqlStream and
     * stops once only whitespace remains in the stream.
     */
    public void applyBackgroundRenames(InputStream is){
        Scanner scanner = new Scanner(is);
        String line = scanner.nextLine();
        while(line != null)
        {
            String[] names = line.split(":");
            String currentQuery = "UPDATE Control_Configuration SET _bkgrnormal = '" + names[0] + "' WHERE _bkgrnormal = " + names[1];
            database.execSQL(currentQuery);
            currentQuery = "UPDATE Control_Configuration SET _bkgrpressed = '" + names[0] + "' WHERE _bkgrpressed = " + names[1];
            database.execSQL(currentQuery);
            if (!scanner.hasNext())
            {
                break;
            }
            line = scanner.nextLine();
        }
        scanner.close();
    }

    /**
     * Creates and upgrades the table; an upgrade drops the table and reseeds it, which discards
     * every saved layout.
     */
    public static class LayoutDbHelper extends SQLiteOpenHelper{

        private Context context;

        public LayoutDbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version){
            super(context, databaseName, factory, version);
            this.context = context;
        }

        //the following is used to execute a sql script which is stored as an InputStream.
        public static void executeSqlStream(InputStream is, SQLiteDatabase database){
            // Each line must hold one whole statement, and blank lines are skipped. On an empty
            // stream, the first nextLine throws NoSuchElementException. Reading stops once no
            // non-whitespace text is left after the current line.
            Scanner scanner = new Scanner(is);
            String line = scanner.nextLine();
            while(line != null)
            {
                try {
                    if(!line.equalsIgnoreCase("")){
                        database.execSQL(line);
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                if (!scanner.hasNext())
                {
                    break;
                }
                line = scanner.nextLine();
            }
            scanner.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key (_jname,_cno) keeps control numbers unique within each layout;
            // _jname sits at column 6, the order the export code indexes by.
            db.execSQL("create table Control_Configuration(_cno integer,_label text,_x1 integer,_y1 integer,_x2 integer,_y2 integer,_jname text,_bkgrnormal text,_bkgrpressed text,_size real,_keycode integer,_screenX integer,_screenY integer,_color integer,_type integer,_cheatcode text,Primary Key(_jname,_cno));");
            // Seeds the new table with the bundled layouts from a raw script in the same
            // one-statement-per-line form.
            executeSqlStream(context.getResources().openRawResource(R.raw.all_joystics), db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS Control_Configuration");
            onCreate(db);
        }
    }
}
