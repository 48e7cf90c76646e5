/*
 * Shows each Integer in the list as a row or dropdown entry whose whole background is that color.
 * Both view callbacks go through buildView, so a spinner's closed view and its open list look the
 * same.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * An adapter for displaying a list of colors.
 */
public class ColorItemAdapter extends ArrayAdapter<Integer> {
    private int layoutResId;
    public ColorItemAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
        layoutResId = resource;
    }

    private View buildView (int position, View convertView, ViewGroup parent)  {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new LinearLayout wraps the inflated layout, which the true flag attaches to it, so
            // a recycled row keeps this wrapper and only needs its color reset.
            convertView = new LinearLayout(getContext());
            inflater.inflate(layoutResId, (LinearLayout)convertView, true);
        }
        // The item is unboxed to an int and used as an ARGB color, set again on every call because
        // a recycled view may have shown another item.
        convertView.setBackgroundColor(getItem(position));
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
