/*
 * Feeds KeyEntry items to a Spinner, using spinner_item for the closed view and the platform
 * dropdown layout for the open list. ArrayAdapter shows each entry as the text from its toString.
 */
package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.synoro.satyam.controller.R;

import java.util.ArrayList;

/*
 * An Adapter for displaying key entries in a Spinner dropdown.
 */
public class SpinnerItemAdapter extends ArrayAdapter<models.KeyEntry> {

    public SpinnerItemAdapter(Context context, ArrayList<models.KeyEntry> keyEntryArrayList) {
        super(context, R.layout.spinner_item, keyEntryArrayList);
        setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    }

    @Override
    public models.KeyEntry getItem(int position) {
        return super.getItem(position);
    }

}
