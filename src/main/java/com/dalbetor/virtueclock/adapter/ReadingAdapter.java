/*
 * Binds each Chrono.Reading to a row showing the time of day it was taken and its rssi value,
 * formatted through the rssi_strobe string resource.
 */
package com.dalbetor.virtueclock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalbetor.virtueclock.R;
import com.dalbetor.virtueclock.chrono.data.Chrono;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReadingAdapter extends ArrayAdapter<Chrono.Reading> {

    private Context context;

    public ReadingAdapter(Context context, int resource, List<Chrono.Reading> objects) {
        super(context, resource, objects);
        this.context=context;
    }

    private class ReadingViewHolder {
        private TextView valueView;
        private TextView timeView;
    }

    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            itemView = inflater.inflate(R.layout.reading_item_layout, null);
        }

        Chrono.Reading reading = getItem(position);

        if (reading!=null) {
            // A new holder is made on every call and is not stored on the view.
            ReadingViewHolder viewHolder = new ReadingViewHolder();
            viewHolder.valueView = itemView.findViewById(R.id.rssiView);
            viewHolder.timeView = itemView.findViewById(R.id.timeView);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(reading.timestamp);
            // %1$tT gives a 24-hour HH:MM:SS time in the device's default time zone, for example
            // 14:05:09, and Locale.US fixes the formatting locale.
            String date = String.format(Locale.US ,"%1$tT", c);

            viewHolder.timeView.setText(date);
            // The value is written into the view with id rssiView, the same id the device row uses
            // for its reading text.
            viewHolder.valueView.setText(context.getResources().getString(R.string.rssi_strobe, reading.rssi ));

        }
        return itemView;
    }
}
