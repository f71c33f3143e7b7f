/*
 * Shows NumberListItem entries as checked-text rows, each with its number and its checked flag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class NumberListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds the caller's list, not a copy, so changes to the list or to the items' flags appear
     * after notifyDataSetChanged.
     */
    private final ArrayList<NumberListItem> items;

    public NumberListAdapter(Context context, ArrayList<NumberListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NumberListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast straight to CheckedTextView, so it must come from the same
        // layout.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false));
        NumberListItem item = items.get(position);
        row.setText(item.getNumber());
        row.setChecked(item.isChecked());
        return row;
    }
}
