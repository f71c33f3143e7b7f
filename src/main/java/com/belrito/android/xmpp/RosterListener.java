/*
 * Callbacks for roster changes: one contact or conference room updated, a contact deleted, or the
 * whole contact list refreshed.
 */
package com.belrito.android.xmpp;

import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;

public interface RosterListener {
    void onContactUpdated(Contact contact);
    void onConferenceRoomUpdated(ConferenceRoom room);
    void onContactsRefreshed();
    void onContactDeleted(Contact contact);
}
