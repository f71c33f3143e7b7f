/*
 * Callbacks that show a contact, a conference room or a call log entry in detail, the last
 * together with a listener for its removal. A fourth callback reports that an item was removed.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;

public interface ContactDetailListener {
    void showContact(Contact contact);
    void showConferenceRoom(ConferenceRoom room);
    void showCallLogEntry(ContactRemoveListener removeListener, CallLogEntry entry);
    void onContactRemoved(Object removed);
}
