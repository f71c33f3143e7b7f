/*
 * Flattens the roster's groups and contacts, the buddies matched by no roster contact, and the XSI
 * directory into one list of Object items, with plain Strings as headings. getText, onItemTapped
 * and onItemLongClick each choose their behaviour by the runtime type of the item, so the order of
 * their instanceof checks matters. Results go to the hosting activity, which must implement each
 * listener interface cast to on the paths it can reach.
 */
package com.movial.android.common.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.common.listeners.ChatOpener;
import com.belrito.android.common.listeners.ContactDetailListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.util.DrawableTinter;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The roster's groups with their contacts and presence, then the buddies in no group and the directory entries,
 * each under a heading. A tap shows the item; a long press on a contact or buddy opens its chat, on a group offers
 * chat, edit and delete.
 */
public class ContactsFragment extends ListTabFragment<Object> implements AdapterView.OnItemLongClickListener
{
    /**
     * Group actions that the hosting activity must provide; the long-press dialog and the
     * contact-groups menu item cast the activity to this.
     */
    public interface Callbacks
    {
        void openContactGroups();

        void chatWithGroup(ContactGroup group);

        void editGroup(ContactGroup group);

        void deleteGroup(ContactGroup group);
    }

    /**
     * When true, onItemLongClick returns false for every item, so a long press starts no chat,
     * selection or group dialog; taps still work.
     */
    private boolean chooserMode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    List<Object> loadItems()
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ArrayList<Object> list = new ArrayList<>();
        // Each group heading is followed directly by its contacts; a contact in several groups
        // appears under each one, unlike in ContactRoster.getContacts.
        for (ContactGroup group : app.getBuddyRepository().getRoster().getGroups()) {
            list.add(group);
            list.addAll(group.getContacts());
        }
        ArrayList<Buddy> others = new ArrayList<>();
        for (Buddy buddy : app.getBuddyRepository().getBuddies()) {
            // A null result means no roster contact has this IM address, which marks the buddy as
            // belonging to no group.
            if (app.getBuddyRepository().getRoster().findContactsByImAddress(buddy.getImAddress()) == null) {
                others.add(buddy);
            }
        }
        // The other-buddies heading is added only when such buddies exist, while the directory
        // heading below is added even over an empty directory.
        if (!others.isEmpty()) {
            list.add(app.getString(R.string.other_buddies));
            list.addAll(others);
        }
        list.add(app.getString(R.string.directory));
        list.addAll(app.getXsiClient().getDirectory());
        return list;
    }

    @Override
    CharSequence getText(Object item)
    {
        if (item instanceof ContactGroup) {
            return ((ContactGroup)item).getName().toUpperCase();
        }
        if (item instanceof String) {
            return ((String)item).toUpperCase();
        }
        if (item instanceof ConferenceRoom) {
            return ((ConferenceRoom)item).getDisplayName();
        }
        if (item instanceof Buddy) {
            return ((Buddy)item).getDisplayName() + " \u00b7 " + DrawableTinter.getPresenceText(getActivity(), ((Buddy)item).getPresenceState());
        }
        // Any item not matched above is taken to be an ExtendedContact; another type would throw
        // ClassCastException here.
        ExtendedContact contact = (ExtendedContact)item;
        String name = contact.getDisplayName();
        if (contact.getImAddresses().isEmpty()) {
            return name;
        }
        // Presence comes from the buddy under the first IM address alone; when no such buddy
        // exists, the row shows just the name.
        Buddy buddy = ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(contact.getImAddresses().get(0));
        return buddy == null ? name : name + " \u00b7 " + DrawableTinter.getPresenceText(getActivity(), buddy.getPresenceState());
    }

    @Override
    void onItemTapped(Object item)
    {
        ContactDetailListener listener = (ContactDetailListener)getActivity();
        // Group and heading rows match neither branch, so a tap on them does nothing.
        if (item instanceof Contact) {
            listener.showContact((Contact)item);
        }
        else if (item instanceof ConferenceRoom) {
            listener.showConferenceRoom((ConferenceRoom)item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object item = items.get(position);
        // Returning false leaves the long press unconsumed, so headings, conference rooms and, in
        // chooser mode, every row get no action.
        if (chooserMode || item instanceof String || item instanceof ConferenceRoom) {
            return false;
        }
        // A long press on a buddy hands its IM address to the activity's selection listener rather
        // than opening a chat.
        if (item instanceof Buddy) {
            ((ContactSelectionListener)getActivity()).onBuddySelected(((Buddy)item).getImAddress());
            return true;
        }
        if (item instanceof ExtendedContact) {
            ((ChatOpener)getActivity()).openContactChat((Contact)item);
            return true;
        }
        final ContactGroup group = (ContactGroup)item;
        final Callbacks callbacks = (Callbacks)getActivity();
        new AlertDialog.Builder(getActivity())
                .setTitle(group.getName())
                .setItems(R.array.contact_group_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Index 0 chats, 1 edits and any other index deletes, so the order of the
                        // contact_group_actions array must match.
                        if (which == 0) {
                            callbacks.chatWithGroup(group);
                        }
                        else if (which == 1) {
                            callbacks.editGroup(group);
                        }
                        else {
                            callbacks.deleteGroup(group);
                            // Delete alone reloads right after its callback, so the list reflects
                            // whatever deleteGroup changed; chat and edit leave the list as it is.
                            refreshContacts();
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.contacts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.contact_groups) {
            ((Callbacks)getActivity()).openContactGroups();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setChooserMode(boolean chooserMode)
    {
        this.chooserMode = chooserMode;
    }

    /**
     * The contacts tab keeps nothing of its own to step back from, so back always leaves the app.
     */
    public boolean handleBackPressed()
    {
        return true;
    }

    /**
     * Each update hook ignores its argument and reloads the whole list.
     */
    public void onContactUpdated(Contact contact)
    {
        reload();
    }

    public void onConferenceRoomUpdated(ConferenceRoom conferenceRoom)
    {
        reload();
    }

    public void refreshContacts()
    {
        reload();
    }
}
