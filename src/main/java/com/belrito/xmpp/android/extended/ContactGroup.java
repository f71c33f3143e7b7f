/*
 * Pairs a fixed id and name with a mutable list of contacts; getContacts hands out the live list,
 * so callers such as ContactRoster add and remove members through it.
 */
package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

public class ContactGroup {
    private final int id;
    private final String name;
    private final ArrayList<ExtendedContact> contacts = new ArrayList<>();

    public ContactGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ExtendedContact> getContacts() {
        return contacts;
    }
}
