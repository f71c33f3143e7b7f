/*
 * Declares a contact's read view as an integer id, a phone number and a display name.
 */
package com.belrito.xmpp.android.contacts.model;

public interface Contact {
    int getContactId();

    String getPhoneNumber();

    String getDisplayName();
}
