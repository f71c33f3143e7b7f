/*
 * Adapts a list of drawer item ids to rows showing a title and an icon. Each id is offset by
 * FIRST_ID to index the parallel TITLES and ICONS arrays. The id itself doubles as the item and
 * the row id.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {
    /**
     * Ids start at 3: id 3 maps to index 0 (test call) and id 10 to index 7 (web link). Ids
     * outside 3 to 10 make the array lookup throw ArrayIndexOutOfBoundsException.
     */
    private static final int FIRST_ID = 3;
    /**
     * TITLES and ICONS are parallel: the same index must give a matching title and icon, so
     * entries go into both arrays in the same order.
     */
    private static final int[] TITLES = { R.string.drawer_test_call, R.string.drawer_call_settings,
            R.string.drawer_preferences, R.string.drawer_call_center, R.string.drawer_about, R.string.drawer_share,
            R.string.drawer_emergency_location, R.string.drawer_web_link };
    private static final int[] ICONS = { R.drawable.drawer_test_call, R.drawable.drawer_call_settings,
            R.drawable.drawer_preferences, R.drawable.drawer_call_center, R.drawable.drawer_about, R.drawable.drawer_share,
            R.drawable.drawer_emergency_location, R.drawable.drawer_web_link };

    private final Context context;
    private final ArrayList<Integer> items;

    public DrawerAdapter(Context context, ArrayList<Integer> items) {
        this.context = context;
        this.items = items;
    }

    public int getItemType(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Integer getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates only otherwise.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
        int index = getItemType(position) - FIRST_ID;
        ((TextView) row.findViewById(R.id.drawer_item_title)).setText(TITLES[index]);
        ((ImageView) row.findViewById(R.id.drawer_item_icon)).setImageResource(ICONS[index]);
        return row;
    }
}
