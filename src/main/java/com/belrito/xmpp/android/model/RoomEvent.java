/*
 * Carries the JID string of one room, set at construction and read back unchanged.
 */
package com.belrito.xmpp.android.model;

public class RoomEvent {
    private final String roomJid;

    public RoomEvent(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getRoomJid() {
        return roomJid;
    }
}
