/*
 * File helpers for copying, deleting and naming files, and for publishing a file into the shared
 * Downloads folder. On older Android versions saveToDownloads relies on uniqueFileName to pick a
 * name, and on every version it uses copyStream to write the bytes.
 */
package utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * Copies the whole file in one channel transfer. The target is created or overwritten, and
     * both channels are closed even if the transfer fails.
     */
    public static void copyFile(File fromFile, File toFile) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(fromFile).getChannel();
            outChannel = new FileOutputStream(toFile).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte buffer[] = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Both streams are closed in
            // finally, so callers cannot reuse them afterwards.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Deletes children before the folder itself, because File.delete does not remove a directory
     * that still has entries; a false result from delete is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    public static String getFileName(String fullPath){
        // Returns the last segment after '/'. "a/b/c.zip" gives "c.zip", and "/" splits into no
        // parts and gives "".
        String[] pathArray = fullPath.split("/");
        if(pathArray.length == 0) return "";
        else{
            return pathArray[pathArray.length - 1];
        }
    }

    /**
     * Splits at the last dot, so "a.tar.gz" keeps ".gz" as its extension. It then counts up until
     * no such file exists: with x.zip and x(1).zip taken, the result is x(2).zip.
     */
    public static String uniqueFileName(String path, String filename) {
        String baseName = "";
        String extension = "";
        File file;

        if(filename.contains(".")){
            baseName = filename.substring(0, filename.lastIndexOf('.'));
            extension = filename.substring(filename.lastIndexOf('.'));
        }
        else{
            baseName = filename;
        }
        file = new File(path + File.separator + baseName + extension);
        String newName = baseName;
        int counter = 1;
        while (file.exists()) {
            newName = baseName + "(" + counter + ")";
            file = new File(path + File.separator + newName + extension);
            counter++;
        }

        return newName + extension;
    }

    public static String saveToDownloads(Context context, String filePath, String fileName, String mimeType) throws IOException {

        // Get File
        File file = new File(filePath);

        // Get Download Directory
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Get Save's URI
        Uri savedUri;

        ContentResolver resolver = context.getContentResolver();
        // Android 10 and later write through a new MediaStore Downloads entry; older versions pick
        // a free name in the public folder and open it as a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.MediaColumns.SIZE, file.length());

            savedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            fileName = FileUtils.uniqueFileName(downloadDir.getPath(), fileName);
            String path = new File(downloadDir, fileName).getAbsolutePath();
            savedUri = Uri.parse("file://" + path);
        }
        OutputStream savedStream = resolver.openOutputStream(savedUri);
        FileUtils.copyStream(new FileInputStream(file), savedStream);
        // The returned path joins the public Downloads folder with fileName, which on older
        // versions is the de-duplicated name.
        return downloadDir+ File.separator + fileName;
    }
}
