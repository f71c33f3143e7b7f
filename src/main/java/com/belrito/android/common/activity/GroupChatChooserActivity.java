/*
 * Lists every buddy by display name with checkboxes. Done returns the ticked buddies' IM addresses
 * and echoes the session id from the starting intent, then closes. Row positions follow the list
 * taken from getBuddies, so a tick at position i maps to buddies.get(i).
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.common.chat.ChatTarget;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

// Picks buddies for a new group chat ("" session id) or to invite to the given chat.
public class GroupChatChooserActivity extends AppCompatActivity {
    private static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";

    /**
     * A null target is sent as an empty id rather than no extra.
     */
    public static Intent newIntent(Context context, ChatTarget chatTarget) {
        return new Intent(context, GroupChatChooserActivity.class)
                .putExtra(SESSION_ID_EXTRA, chatTarget == null ? "" : chatTarget.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.group_chat_chooser_title);
        // getBuddies returns a copy, so the list stays fixed while the screen is open even if the
        // buddy list changes.
        ArrayList<Buddy> buddies = ClientCommonApplication.getInstance().getBuddyRepository().getBuddies();
        ArrayList<String> names = new ArrayList<>();
        for (Buddy buddy : buddies) {
            names.add(buddy.getDisplayName());
        }
        ListView list = findViewById(R.id.screen_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        View done = findViewById(R.id.screen_done);
        // The shared layout's done button is made visible for this screen.
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < buddies.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(buddies.get(i).getImAddress());
                    }
                }
                // RESULT_OK is set even when nothing is ticked; the address list is then empty.
                setResult(RESULT_OK, new Intent().putExtra(SESSION_ID_EXTRA, getIntent().getStringExtra(SESSION_ID_EXTRA))
                        .putStringArrayListExtra("SELECTED_BUDDIES_EXTRA", selected));
                finish();
            }
        });
    }
}
