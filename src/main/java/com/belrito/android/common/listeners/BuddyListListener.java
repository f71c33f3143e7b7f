/*
 * Callbacks for changes to the buddy list, one buddy, or a contact. Every method has an empty
 * default, so implementers override only what they need.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.buddies.Buddy;
import com.belrito.xmpp.android.extended.ExtendedContact;

public interface BuddyListListener {
    default void onBuddyListChanged() {}
    default void onBuddyChanged(Buddy buddy) {}
    default void onContactChanged(ExtendedContact contact) {}
    default void onBuddyUpdated(ExtendedContact contact) {}
}
