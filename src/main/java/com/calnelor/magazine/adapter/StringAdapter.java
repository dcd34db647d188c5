/*
 * Adapter over a list the caller owns; the reference is kept, not copied, so changes to that list
 * show after notifyDataSetChanged. Each row inflates string_item once and is then reused, with
 * only its text view rewritten.
 */
package com.calnelor.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnelor.magazine.R;

import java.util.ArrayList;

/**
 * List adapter showing one line of text per string, in the order given.
 */
public class StringAdapter extends BaseAdapter {

    private ArrayList<String> strings;
    private LayoutInflater layoutInflater;

    public StringAdapter(Context context, ArrayList<String> strings) {
        this.strings = strings;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public String getItem(int position) {
        return strings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows already come from string_item, so only the text needs resetting below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.string_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(strings.get(position));
        return convertView;
    }
}
