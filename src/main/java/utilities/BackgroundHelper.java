package utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Picks a background image and shows an image file as a view's background.
 */
public class BackgroundHelper {

    /**
     * Starts the system picker for an image; the chosen image's Uri comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void openImagePicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shows the image file at path as the view's background; a file that cannot be read leaves
     * the background as it is.
     */
    public static void setBackground(Context context, View view, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null)
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
    }
}
