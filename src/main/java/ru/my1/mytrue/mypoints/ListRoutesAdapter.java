/*
 * Passes the routes list's data, row layout and key-to-view mapping straight to SimpleAdapter,
 * adding nothing else.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The rows of ListPointsActivity's routes list.
 */
public class ListRoutesAdapter extends SimpleAdapter {
    public ListRoutesAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
