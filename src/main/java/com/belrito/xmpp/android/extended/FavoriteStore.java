/*
 * Keeps favorite contact ids in a list, added once each through addFavorite; getIds returns the
 * live list.
 */
package com.belrito.xmpp.android.extended;

import java.util.ArrayList;

public class FavoriteStore {
    private final ArrayList<Integer> ids = new ArrayList<>();

    public void addFavorite(ExtendedContact contact) {
        if (!isFavorite(contact.getContactId())) {
            ids.add(contact.getContactId());
        }
    }

    public void removeFavorite(ExtendedContact contact) {
        // Boxing selects remove(Object); a bare int would remove by index.
        ids.remove(Integer.valueOf(contact.getContactId()));
    }

    public boolean isFavorite(int contactId) {
        return ids.contains(contactId);
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }
}
