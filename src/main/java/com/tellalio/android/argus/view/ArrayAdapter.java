package com.tellalio.android.argus.view;

import android.content.Context;

import java.util.List;

/**
 * The app's base list adapter: an android.widget.ArrayAdapter over the caller's own list.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
