/*
 * One callback telling that a room was joined, carrying the room event.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.model.RoomEvent;

public interface RoomListener {
    void onRoomJoined(RoomEvent roomEvent);
}
