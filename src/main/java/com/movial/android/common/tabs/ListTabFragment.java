/*
 * The view is a ListView whose ArrayAdapter is backed by the shared items list, and each row's
 * text is replaced with getText of its item, so subclasses deal only in items. reload refills
 * items from loadItems on the UI thread and notifies the adapter, and taps are mapped back to
 * items by position.
 */
package com.movial.android.common.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab that shows one list. Subclasses load the items and say how each reads and what a tap does.
 */
abstract class ListTabFragment<T> extends TabFragment implements AdapterView.OnItemClickListener
{
    /**
     * The adapter reads this same list; in this code it changes only inside reload, on the UI
     * thread, so a lookup by position matches the row that was tapped.
     */
    final ArrayList<T> items = new ArrayList<>();
    ArrayAdapter<T> adapter;
    ListView listView;

    abstract List<T> loadItems();

    abstract CharSequence getText(T item);

    abstract void onItemTapped(T item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<T>(inflater.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                ((android.widget.TextView)view).setText(ListTabFragment.this.getText(getItem(position)));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        reload();
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        onItemTapped(items.get(position));
    }

    /** Reloads the items on the main thread; callers may be on any thread. */
    final void reload()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Skips calls that arrive before onCreateView has built the adapter.
                if (adapter == null) {
                    return;
                }
                items.clear();
                items.addAll(loadItems());
                adapter.notifyDataSetChanged();
            }
        });
    }
}
