/*
 * Wraps a contact, conference room or call log entry, or a Contact set later, and answers each
 * field by testing the held object's runtime type against ExtendedContact, Buddy, ConferenceRoom
 * and CallLogEntry in turn. A kind without that field gives null. ExtendedContact answers from the
 * first entry of each number list. A Buddy answers from its own fields. Presence for an
 * ExtendedContact comes from the buddy repository, looked up by its first IM address.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ContactViewModel {
    /**
     * Typed as Object so one model serves all the kinds; each getter works out what it holds again
     * on every call.
     */
    private Object contact;

    public ContactViewModel(Contact contact) {
        this.contact = contact;
    }

    public ContactViewModel(ConferenceRoom room) {
        this.contact = room;
    }

    public ContactViewModel(CallLogEntry entry) {
        this.contact = entry;
    }

    public Object getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    private ExtendedContact extended() {
        return contact instanceof ExtendedContact ? (ExtendedContact) contact : null;
    }

    private ConferenceRoom room() {
        return contact instanceof ConferenceRoom ? (ConferenceRoom) contact : null;
    }

    private static ExtendedContactNumber first(ArrayList<ExtendedContactNumber> numbers) {
        // A null list and an empty list both give null.
        return numbers == null || numbers.isEmpty() ? null : numbers.get(0);
    }

    /**
     * Only an ExtendedContact has conference numbers, and only the first one is used.
     */
    private ExtendedContactNumber conference() {
        return extended() != null ? first(extended().getConferenceNumbers()) : null;
    }

    public boolean hasConference() {
        return conference() != null;
    }

    public String getConferenceNumber() {
        // conference() runs again for each call, so each getter reads the list fresh.
        return conference() != null ? conference().getNumber() : null;
    }

    public String getConferenceId() {
        return conference() != null ? conference().getConferenceId() : null;
    }

    public String getSecurityPin() {
        return conference() != null ? conference().getSecurityPin() : null;
    }

    public String getHomeNumber() {
        ExtendedContactNumber number = extended() != null ? first(extended().getHomeNumbers()) : null;
        return number != null ? number.getNumber() : null;
    }

    public String getWorkNumber() {
        // The checks run in order. An ExtendedContact with no work numbers returns null here and
        // never reaches the later checks.
        if (extended() != null) {
            ExtendedContactNumber number = first(extended().getWorkNumbers());
            return number != null ? number.getNumber() : null;
        }
        if (contact instanceof Buddy) {
            return ((Buddy) contact).getPhoneNumber();
        }
        if (room() != null) {
            return room().getWorkNumber();
        }
        return contact instanceof CallLogEntry ? ((CallLogEntry) contact).getNumber() : null;
    }

    public String getMobileNumber() {
        if (extended() != null) {
            ExtendedContactNumber number = first(extended().getMobileNumbers());
            return number != null ? number.getNumber() : null;
        }
        return room() != null ? room().getMobileNumber() : null;
    }

    public String getExtension() {
        if (extended() != null) {
            ExtendedContactNumber number = first(extended().getExtensionNumbers());
            return number != null ? number.getNumber() : null;
        }
        return room() != null ? room().getExtension() : null;
    }

    public String getImAddress() {
        if (extended() != null) {
            ArrayList<String> addresses = extended().getImAddresses();
            return addresses.isEmpty() ? null : addresses.get(0);
        }
        if (contact instanceof Buddy) {
            return ((Buddy) contact).getImAddress();
        }
        return room() != null ? room().getImAddress() : null;
    }

    /**
     * A Buddy is its own presence. An ExtendedContact is looked up by its first IM address, and
     * any other kind has none.
     */
    public Buddy getPresence() {
        if (contact instanceof Buddy) {
            return (Buddy) contact;
        }
        String address = extended() != null ? getImAddress() : null;
        return address != null ? ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(address) : null;
    }

    public String getStatusMessage() {
        Buddy buddy = getPresence();
        return buddy != null ? buddy.getStatusMessage() : null;
    }

    public String getLocation() {
        Buddy buddy = getPresence();
        return buddy != null ? buddy.getLocation() : null;
    }

    public String getRoomAddress() {
        Buddy buddy = getPresence();
        return buddy != null ? buddy.getRoomAddress() : null;
    }

    public String getHuntGroupName() {
        return contact instanceof CallLogEntry ? ((CallLogEntry) contact).getHuntGroupName() : null;
    }

    /**
     * The number for SMS comes from Contact.getPhoneNumber, room.getNumber or the log entry's
     * number; it is not taken from the number lists used above. Null or empty means no SMS.
     */
    public boolean canSendSms() {
        String number = null;
        if (contact instanceof Contact) {
            number = ((Contact) contact).getPhoneNumber();
        } else if (room() != null) {
            number = room().getNumber();
        } else if (contact instanceof CallLogEntry) {
            number = ((CallLogEntry) contact).getNumber();
        }
        return !TextUtils.isEmpty(number);
    }

    public boolean isAvatarHidden() {
        // Always false, whatever is held.
        return false;
    }

    public String getAvatarUrl() {
        if (extended() != null) {
            return extended().getAvatarUrl();
        }
        return contact instanceof Buddy ? ((Buddy) contact).getAvatarUrl() : null;
    }
}
