/*
 * Callback with no arguments for a change in pending guests.
 */
package com.belrito.android.xmpp;

public interface RoomInvitationListener {
    void onPendingGuestsChanged();
}
