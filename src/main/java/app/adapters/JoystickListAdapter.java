/*
 * Renders one row per joystick name, with the name, a colored initial badge and an options button.
 * Tapping the row opens either the connection screen or the controller, chosen by the static
 * connectionState on JoysticListActivity. The controller path also reads the remote address and
 * ports from static fields there, so those must be filled in before a connected row is tapped. The
 * options button opens the activity's context menu for the row.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.synoro.satyam.controller.ControlActivity;
import com.synoro.satyam.controller.JoysticListActivity;
import com.synoro.satyam.controller.R;

import garnelin.Connect;

import java.util.List;
import java.util.Random;

import utilities.RoundedLetterView;

public class JoystickListAdapter extends ArrayAdapter<String> {

    private int layoutResId ;
    /**
     * Kept as an AppCompatActivity so the listeners can call startActivityForResult, startActivity
     * and openContextMenu on it.
     */
    private AppCompatActivity activity;
    public JoystickListAdapter(AppCompatActivity context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = new RelativeLayout(getContext());
            // With a non-null root and no attach flag, inflate attaches the layout to the new
            // RelativeLayout.
            inflater.inflate(layoutResId,(RelativeLayout)convertView);
        }
        final TextView nameText = convertView.findViewById(R.id.txt_joystic_list_item_name);
        RoundedLetterView letterView = convertView.findViewById(R.id.txt_joystic_list_item_initial);
        final String name = getItem(position);

        nameText.setText(name);
        // Takes the first character, uppercased; for example "pad" gives "P". An empty name would
        // throw at charAt(0).
        letterView.setTitleText((""+name.charAt(0)).toUpperCase());
        // A fresh random opaque color on every bind means a row's badge color changes whenever it
        // is redrawn or recycled.
        Random r = new Random();
        letterView.setBackgroundColor(Color.argb(255,r.nextInt(256),r.nextInt(256),r.nextInt(256)));

        final RelativeLayout rowLayout  = (RelativeLayout)convertView;
        // The listener is replaced on each bind, so it captures this position's name rather than
        // the one a recycled row last showed.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not connected yet: connect first, otherwise open the controller directly
                if (JoysticListActivity.connectionState == 0) {
                    Intent intent = new Intent(activity, Connect.class);
                    intent.putExtra("_jname", name);
                    // Request code 2 identifies this result when it returns to the activity's
                    // onActivityResult.
                    activity.startActivityForResult(intent, 2);
                } else {
                    Intent intent = new Intent(activity, ControlActivity.class);
                    intent.putExtra("_jname", name);
                    intent.putExtra("remoteIP", JoysticListActivity.remoteIp);
                    intent.putExtra("remotePort", JoysticListActivity.remotePort);
                    intent.putExtra("remoteTalkPort", JoysticListActivity.remoteTalkPort);
                    intent.putExtra("remoteScreenPort", JoysticListActivity.remoteScreenPort);
                    // The address and ports are copied from the activity's static fields at tap
                    // time.
                    activity.startActivity(intent);
                }
            }
        });

        View optionsView = rowLayout.findViewById(R.id.view_joystic_list_item_options);
        optionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openContextMenu(rowLayout);
            }
        });
        return convertView;
    }
}
