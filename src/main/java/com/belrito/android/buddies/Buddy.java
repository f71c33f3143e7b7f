/*
 * Holds one chat contact keyed by its IM address, together with a display name, phone number, room
 * address, avatar URL and the latest presence (state, status message, location). Identity is the
 * address compared case-insensitively, and equals and hashCode agree on that. A list lookup or
 * removal can therefore match a new instance built from the address alone.
 */
package com.belrito.android.buddies;

import com.belrito.xmpp.android.contacts.model.Contact;

public class Buddy implements Contact {
    private final String imAddress;
    /**
     * Every field except the address may stay null, and the setters overwrite it without checks.
     */
    private String name, phoneNumber, roomAddress, statusMessage, location, avatarUrl;
    private boolean unsubscribed;
    private int presenceState;

    public Buddy(String imAddress) {
        this.imAddress = imAddress;
    }

    public String getImAddress() { return imAddress; }
    @Override
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public void setName(String name) { this.name = name; }
    public boolean isUnsubscribed() { return unsubscribed; }
    public void setUnsubscribed(boolean unsubscribed) { this.unsubscribed = unsubscribed; }
    public String getRoomAddress() { return roomAddress; }
    public void setRoomAddress(String roomAddress) { this.roomAddress = roomAddress; }
    public int getPresenceState() { return presenceState; }
    public String getStatusMessage() { return statusMessage; }
    public String getLocation() { return location; }
    /**
     * Presence state 1 counts as online and 2 as away; any other value is neither.
     */
    public boolean isOnline() { return presenceState == 1; }
    public boolean isAway() { return presenceState == 2; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    @Override
    public int getContactId() { return 0; }

    @Override
    public String getDisplayName() {
        // A null or empty name falls back to the address.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Keeps the address up to its first '@', e.g. "ann@host" gives "ann"; an address without
        // '@' is returned whole.
        int at = imAddress.indexOf('@');
        return at < 0 ? imAddress : imAddress.substring(0, at);
    }

    public void setPresence(int state, String status, String location) {
        this.presenceState = state;
        this.statusMessage = status;
        this.location = location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Buddy && ((Buddy) o).imAddress.equalsIgnoreCase(imAddress);
    }

    @Override
    public int hashCode() {
        // Lower-cases the address so that two addresses differing only in case hash alike, as
        // equals requires.
        return imAddress.toLowerCase().hashCode();
    }
}
