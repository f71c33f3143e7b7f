/*
 * One callback asking to hide the add-to-IM-buddies option; AddContactTask calls it after adding.
 */
package com.belrito.android.common.listeners;

public interface ExtendedContactListener {
    void hideAddToImBuddies();
}
