/*
 * Displays ButtonImage entries in list and dropdown rows by looking up a drawable whose resource
 * name equals the entry's normalName. That drawable becomes the background of the row's R.id.image
 * view. Both view callbacks share buildView, which inflates the row layout into a new
 * RelativeLayout only when no recycled view is given.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synoro.satyam.controller.R;

import java.util.List;

/**
 * An adapter for displaying Images by using the image's resource keys
 */
public class ImageItemAdapter extends ArrayAdapter<models.ButtonImage> {
    public int layoutResId;
    Context context;


    public ImageItemAdapter(Context context, int layoutResourceId, List<models.ButtonImage> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        this.context = context;
    }

    public View buildView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = new RelativeLayout(getContext());
            // Passing true attaches the inflated layout to the new RelativeLayout, so the
            // findViewById below can find the image view inside it.
            inflater.inflate(layoutResId, (RelativeLayout)convertView, true);
        }

        // The row layout must contain a view with id image, or the next calls act on null.
        ImageView image = convertView.findViewById(R.id.image);

        // Drawables are looked up by their resource name
        int resourceId = context.getResources().getIdentifier(
                getItem(position).normalName,
                "drawable",
                context.getPackageName());

        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource with 0
        // clears the background instead of showing an image.
        image.setBackgroundResource(resourceId);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }
}
