/*
 * SimpleAdapter subclass whose constructor and getView only delegate, so it binds each map in data
 * to the views in to by the keys in from, exactly as SimpleAdapter does.
 */
package com.teltario.asusheartbeat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MyAdapter extends SimpleAdapter {


    public MyAdapter(Context context,
                     List<? extends Map<String, ?>> data, int resource, String[] from,
                     int[] to) {
        super(context, data, resource, from, to);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);



        return view;
    }

}
