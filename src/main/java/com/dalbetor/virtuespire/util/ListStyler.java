package com.dalbetor.virtuespire.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

/**
 * Maps each row of a list (each child of any other view group) to a MapItem and hands it, with the
 * row's view, to the MapListener whenever the view is laid out.
 */
public class ListStyler {
    private final View view;
    private MapListener mapListener;

    public ListStyler(View view) {
        this.view = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                map();
            }
        });
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Sets the listener and maps the rows already there at once.
     */
    public void attach(MapListener mapListener) {
        setMapListener(mapListener);
        map();
    }

    private void map() {
        if (mapListener == null || !(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        int first = view instanceof AdapterView ? ((AdapterView<?>) view).getFirstVisiblePosition() : 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            mapListener.onItemMapped(group.getChildAt(i), new MapItem(first + i));
        }
    }

    public interface MapListener {
        void onItemMapped(View view, MapItem mapItem);
    }

    public static class MapItem {
        /**
         * The row's position in the list, header rows included.
         */
        public final int position;

        MapItem(int position) {
            this.position = position;
        }
    }
}
