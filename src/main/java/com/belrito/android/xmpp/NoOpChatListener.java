/*
 * Shared listener, reached through one static instance, that ignores every pending-guest change.
 */
package com.belrito.android.xmpp;

public class NoOpChatListener implements RoomInvitationListener {
    private static final NoOpChatListener INSTANCE = new NoOpChatListener();

    public static NoOpChatListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onPendingGuestsChanged() {
    }
}
