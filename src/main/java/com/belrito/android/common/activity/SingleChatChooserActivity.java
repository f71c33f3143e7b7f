/*
 * Lists every buddy from the application's repository by display name. When one is tapped, it
 * returns RESULT_OK with that buddy's IM address under the SELECTED_BUDDY_EXTRA key, then
 * finishes.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.buddies.Buddy;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

// Picks one buddy to chat with; the result carries its IM address.
public class SingleChatChooserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.single_chat_chooser_title);
        ArrayList<Buddy> buddies = ClientCommonApplication.getInstance().getBuddyRepository().getBuddies();
        // Names are collected in the repository's order, so a list position indexes the same buddy
        // in both lists.
        ArrayList<String> names = new ArrayList<>();
        for (Buddy buddy : buddies) {
            names.add(buddy.getDisplayName());
        }
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // buddies.get(position) relies on names having been built in the same order from
                // this same list, which the listener captures.
                setResult(RESULT_OK, new Intent().putExtra("SELECTED_BUDDY_EXTRA", buddies.get(position).getImAddress()));
                finish();
            }
        });
    }
}
