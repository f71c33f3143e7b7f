/*
 * Lists every roster contact with a checkbox, ticks the contact ids passed in IN_GROUP_BUDDIES and
 * prefills the name of the group given by GROUP_ID_EXTRA. On save it builds a new ContactGroup
 * from the name and the ticked rows. It appends that group, or puts it in place of the old one,
 * pushes the group list into the roster, asks the chat service to save it and closes. Row
 * positions follow the contacts list, and that is how ticks map back to contacts.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

// Names a roster group and ticks its members; without GROUP_ID_EXTRA a new group is made.
public class ContactGroupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_group);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ContactRoster roster = app.getBuddyRepository().getRoster();
        ArrayList<ExtendedContact> contacts = roster.getContacts();
        int groupId = getIntent().getIntExtra("GROUP_ID_EXTRA", -1);
        // A negative id, including the -1 default, means a new group; an id the roster does not
        // know also gives null and is treated as new.
        ContactGroup oldGroup = groupId < 0 ? null : roster.findGroup(groupId);
        @SuppressWarnings("unchecked")
        ArrayList<Integer> members = (ArrayList<Integer>) getIntent().getSerializableExtra("IN_GROUP_BUDDIES");
        EditText name = findViewById(R.id.group_name);
        ListView list = findViewById(R.id.group_members);
        ArrayList<String> names = new ArrayList<>();
        for (ExtendedContact contact : contacts) {
            names.add(contact.getDisplayName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Prefills only on first creation, so a recreated screen keeps what the user has typed and
        // ticked.
        if (oldGroup != null && savedInstanceState == null) {
            name.setText(oldGroup.getName());
        }
        if (members != null && savedInstanceState == null) {
            for (int i = 0; i < contacts.size(); i++) {
                // Membership is by contact id, e.g. members [4, 9] ticks the rows whose contacts
                // have ids 4 and 9.
                list.setItemChecked(i, members.contains(contacts.get(i).getContactId()));
            }
        }
        findViewById(R.id.group_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContactGroup> groups = roster.getGroups();
                int id = groupId;
                // A new group gets one more than the largest of the passed id and the existing
                // group ids: with groups 2 and 5 and the default -1 the new id is 6, and with no
                // groups it is 0.
                if (oldGroup == null) {
                    for (ContactGroup g : groups) {
                        id = Math.max(id, g.getId());
                    }
                    id++;
                }
                ContactGroup group = new ContactGroup(id, name.getText().toString());
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < contacts.size(); i++) {
                    // Positions never ticked read as false.
                    if (checked.get(i)) {
                        group.getContacts().add(contacts.get(i));
                    }
                }
                if (oldGroup == null) {
                    groups.add(group);
                } else {
                    // Putting the group at the old group's index keeps the group order; indexOf
                    // finds it through ContactGroup equality.
                    groups.set(groups.indexOf(oldGroup), group);
                }
                // The roster gets the new list before saveRoster is called, so the save receives
                // it with the group already in place.
                roster.setRoster(groups);
                app.getChatService().saveRoster(group, roster);
                finish();
            }
        });
    }
}
