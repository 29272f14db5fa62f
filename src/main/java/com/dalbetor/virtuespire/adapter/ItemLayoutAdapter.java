/*
 * Supplies list rows whose layout is chosen by position alone; the strings only set how many rows
 * there are, since getView never binds them into a row.
 */
package com.dalbetor.virtuespire.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalbetor.virtuespire.R;

public class ItemLayoutAdapter extends ArrayAdapter<String> {
    private final Context context;

    public ItemLayoutAdapter(Context context, String values[]) {
        super(context, R.layout.scan_list_group, values);
        this.context = context;
    }

    // Each of the first four rows has its own layout; the rest share one
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resource = R.layout.program_item_other;

        if (position == 0) { resource = R.layout.scan_list_group; }
        else if (position == 1) { resource = R.layout.program_item_luxe; }
        else if(position == 2) { resource = R.layout.program_item_chrono; }
        else if(position == 3) { resource = R.layout.program_item_firmware; }

        // convertView is ignored and a new row is inflated on each call, because with the default
        // single view type a recycled row could carry another position's layout.
        View rowView = inflater.inflate(resource, parent, false);
        return rowView;
    }
}
