/*
 * One callback delivering a room's guest link, id, name and a result code.
 */
package com.belrito.android.common.listeners;

public interface GuestLinkListener {
    void onGuestLinkReceived(String guestLink, String roomId, String roomName, int resultCode);
}
