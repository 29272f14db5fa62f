/*
 * Shows each string of the given array as one label row, with the position indexing the array
 * directly.
 */
package com.dalbetor.virtuespire.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalbetor.virtuespire.R;

public class TextArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] items;

    public TextArrayAdapter(Context context, String[] items) {
        super(context, R.layout.label, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call instead of reusing convertView, so each row is built
        // from the label layout before its text is set.
        View row = inflater.inflate(R.layout.label, parent, false);
        TextView labelView = row.findViewById(R.id.label);
        labelView.setText(items[position]);
        return row;
    }
}
