/*
 * Holds a list of contact groups and a favorites store, and answers lookups across every group's
 * contacts. setRoster replaces the whole group list and marks the roster as loaded. The lookups go
 * through getContacts, which flattens the groups into one list holding each contact once, using
 * ExtendedContact.equals, which compares ids. The synchronized methods lock this roster, and the
 * unsynchronized lookups work on the copies those methods return.
 */
package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

public class ContactRoster {
    private final ArrayList<ContactGroup> groups = new ArrayList<>();
    private final FavoriteStore favoriteStore = new FavoriteStore();
    /**
     * False until setRoster runs once; nothing in this class sets it back to false.
     */
    private boolean loaded;

    public synchronized ArrayList<ContactGroup> getGroups() {
        // A copy of the outer list, so callers can loop over it while setRoster or removeGroup
        // changes the field.
        return new ArrayList<>(groups);
    }

    public synchronized ArrayList<ExtendedContact> getContacts() {
        ArrayList<ExtendedContact> contacts = new ArrayList<>();
        for (ContactGroup group : groups) {
            for (ExtendedContact contact : group.getContacts()) {
                // contains uses equals, so a contact in two groups is kept once, at the position
                // of its first group.
                if (!contacts.contains(contact)) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    public synchronized void setRoster(ArrayList<ContactGroup> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        loaded = true;
    }

    public ArrayList<ExtendedContact> findContactsByImAddress(String imAddress) {
        ArrayList<ExtendedContact> found = new ArrayList<>();
        for (ExtendedContact contact : getContacts()) {
            for (String address : contact.getImAddresses()) {
                // Case is ignored; the break stops at the first matching address, so each contact
                // is added at most once.
                if (address.equalsIgnoreCase(imAddress)) {
                    found.add(contact);
                    break;
                }
            }
        }
        // Null rather than an empty list when nothing matches; ContactsFragment tests for null to
        // find buddies in no group.
        return found.isEmpty() ? null : found;
    }

    public boolean containsContact(ExtendedContact contact) {
        return getContacts().contains(contact);
    }

    public boolean isAddressBookAvailable() {
        return loaded;
    }

    public FavoriteStore getFavoriteStore() {
        return favoriteStore;
    }

    public ExtendedContact findContactById(int id) {
        for (ExtendedContact contact : getContacts()) {
            if (contact.getContactId() == id) {
                return contact;
            }
        }
        return null;
    }

    public synchronized void removeContact(ExtendedContact contact) {
        for (ContactGroup group : groups) {
            group.getContacts().remove(contact);
        }
        // Also drops the contact's id from the favorites, so a removed contact is no longer
        // reported as a favorite.
        favoriteStore.removeFavorite(contact);
    }

    public synchronized void removeGroup(ContactGroup group) {
        // Removes the group alone; its contacts keep their favorite ids and their places in any
        // other group.
        groups.remove(group);
    }

    public ContactGroup findGroup(int id) {
        for (ContactGroup group : getGroups()) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }
}
