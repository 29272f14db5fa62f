/*
 * Binds each Chrono in the list to a device row showing its name, whether its newest reading is
 * under 30 seconds old, its last reading, a low-signal warning and a type icon.
 * setSelectedPosition marks one row so that its reading text fades in the next time that row is
 * bound, and the mark is cleared right after.
 */
package com.dalbetor.virtueclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbetor.virtueclock.R;
import com.dalbetor.virtueclock.chrono.data.Chrono;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Chrono> {

    /**
     * Kept for resource lookups when formatting the reading text.
     */
    private Context context;
    /**
     * -1 means no row is marked for the fade-in.
     */
    private int selectedPosition=-1;

    public DeviceAdapter(Context context, int resource, List<Chrono> objects) {
        super(context, resource, objects);
        this.context=context;
    }

    /**
     * Plays one alpha fade from transparent to opaque, lasting duration ms after offset ms; with a
     * repeat count of 0 the reverse mode never applies. Returns the view for chaining.
     */
    public static View fadeIn(View view, int duration, int offset) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(duration);
        fadeIn.setStartOffset(offset);
        fadeIn.setRepeatMode(Animation.REVERSE);
        fadeIn.setRepeatCount(0);
        view.startAnimation(fadeIn);
        return view;
    }


    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }


    private class DeviceViewHolder {
        private TextView nameView;
        private TextView stateView;
        private TextView rssiView;
        private View     warningView;
        private ImageView iconView;
    }

    /**
     * Reuses a recycled row when one is given; the holder is rebuilt on every call rather than
     * stored on the view.
     */
    public View getView(int position, View itemView, ViewGroup parent) {

        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            itemView = inflater.inflate(R.layout.device_item_layout, null);
        }

        Chrono device = getItem(position);

        // A null item leaves the row as inflated or recycled, so a reused row keeps its earlier
        // contents.
        if (device!=null) {

            DeviceViewHolder viewHolder = new DeviceViewHolder();

            viewHolder.nameView = itemView.findViewById(R.id.nameView);
            viewHolder.stateView = itemView.findViewById(R.id.stateView);
            viewHolder.rssiView = itemView.findViewById(R.id.rssiView);

            viewHolder.warningView = itemView.findViewById(R.id.warningWidget);
            viewHolder.iconView = itemView.findViewById(R.id.iconView);

            viewHolder.nameView.setText(device.getName());


            // current if the newest reading is less than 30 seconds old
            ArrayList<Chrono.Reading> readings = device.getReadings();
            boolean isCurrent = false;

            if (readings.size()>0) {
                // Index 0 is taken as the newest reading; for example, with now at 100000 ms and a
                // reading at 75000 ms the age is 25000, below 30000, so the row shows current.
                Chrono.Reading last = (readings.get(0));
                if (Calendar.getInstance().getTimeInMillis() - last.timestamp < 30000)
                    isCurrent = true;
            }
            if (isCurrent)
                viewHolder.stateView.setText(R.string.current);
            else
                viewHolder.stateView.setText(R.string.connecting);

            viewHolder.rssiView.setText(context.getResources().getString(R.string.rssi_strobe, device.getLastReading()));

            int strength = device.getSignal();
            // A signal of 10 or below shows the warning; INVISIBLE keeps the warning's layout
            // space when it is hidden.
            viewHolder.warningView.setVisibility(strength > 10 ? View.INVISIBLE : View.VISIBLE);

            // load an icon depending on the device's type
            try {
                // Type 2 gets the mem image and any other type gets the cpu image.
                if (device.getType() == 2)
                    viewHolder.iconView.setImageResource(R.drawable.mem);
                else
                    viewHolder.iconView.setImageResource(R.drawable.cpu);
            } catch (OutOfMemoryError e) {  // keep the previous image if this one can't be loaded
            }

            if (position == selectedPosition) {
                fadeIn( viewHolder.rssiView, 150, 20);
                // Reset right away so only one bind animates; later redraws of that row do not
                // fade again.
                selectedPosition = -1;
            }

        }
        return itemView;
    }
}
