/*
 * One callback that opens a chat with the given contact.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.contacts.model.Contact;

public interface ChatOpener {
    void openContactChat(Contact contact);
}
