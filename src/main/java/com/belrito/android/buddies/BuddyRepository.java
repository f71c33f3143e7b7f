/*
 * Keeps the in-memory buddy list, the contact roster and two sets of listeners, and passes changes
 * to the listeners through ChatService.onMain. Setting or removing buddies sends a list-changed
 * broadcast. A presence update changes the matching Buddy in place, then notifies presence
 * listeners and buddy-list listeners, and runs the contact-changed path for each roster contact
 * that carries that address. All three lists are copy-on-write, so each loop iterates a snapshot,
 * and a listener can add or remove itself mid-broadcast without a concurrent modification error.
 */
package com.belrito.android.buddies;

import com.belrito.android.common.listeners.BuddyListListener;
import com.belrito.android.common.listeners.ContactDataListener;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.xmpp.ChatService;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuddyRepository {
    private final ContactRoster roster = new ContactRoster();
    private final List<Buddy> buddies = new CopyOnWriteArrayList<>();
    private final List<PresenceListener> presenceListeners = new CopyOnWriteArrayList<>();
    private final List<BuddyListListener> buddyListListeners = new CopyOnWriteArrayList<>();

    public ContactRoster getRoster() {
        return roster;
    }

    /**
     * Linear scan that matches the address case-insensitively; returns null when no buddy matches.
     */
    public Buddy findBuddy(String imAddress) {
        for (Buddy buddy : buddies) {
            if (buddy.getImAddress().equalsIgnoreCase(imAddress)) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * Calls equals on the given number, so buddies without a phone number are simply skipped and
     * the first match wins.
     */
    public Buddy findBuddyByNumber(String number) {
        for (Buddy buddy : buddies) {
            if (number.equals(buddy.getPhoneNumber())) {
                return buddy;
            }
        }
        return null;
    }

    /**
     * Returns a copy, so the caller can index and keep it while the live list changes.
     */
    public ArrayList<Buddy> getBuddies() {
        return new ArrayList<>(buddies);
    }

    /**
     * The IM address comes from the argument, not the buddy; a work number is set only when the
     * buddy has a phone number.
     */
    public static ExtendedContact createExtendedContact(Buddy buddy, String imAddress) {
        ExtendedContact contact = new ExtendedContact();
        contact.setNickname(buddy.getDisplayName());
        contact.addImAddress(imAddress);
        if (buddy.getPhoneNumber() != null) {
            contact.setWorkNumber(new ExtendedContactNumber(buddy.getPhoneNumber()));
        }
        return contact;
    }

    public static Buddy createBuddy(String imAddress) {
        return new Buddy(imAddress);
    }

    /**
     * Uses the contact's first IM address as the buddy's identity, so a contact with no IM address
     * fails at get(0).
     */
    public static Buddy createBuddyFromContact(ExtendedContact contact) {
        Buddy buddy = new Buddy(contact.getImAddresses().get(0));
        buddy.setName(contact.getDisplayName());
        buddy.setPhoneNumber(contact.getPrimaryNumber());
        return buddy;
    }

    /**
     * Each listener gets onBuddyListChanged, and a listener that also implements
     * ContactDataListener then gets both contact-data callbacks in that order.
     */
    public void notifyChanged() {
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (BuddyListListener listener : buddyListListeners) {
                    listener.onBuddyListChanged();
                    if (listener instanceof ContactDataListener) {
                        ((ContactDataListener) listener).onContactDataChanged();
                        ((ContactDataListener) listener).onContactDataChanged2();
                    }
                }
            }
        });
    }

    public void removeBuddy(String imAddress) {
        // A new Buddy with the same address equals the stored one case-insensitively, so remove
        // finds it without a lookup; the chat service is told and the broadcast sent even when
        // nothing was removed.
        buddies.remove(new Buddy(imAddress));
        ClientCommonApplication.getInstance().getChatService().removeBuddy(imAddress);
        notifyChanged();
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    public void addBuddyListListener(BuddyListListener listener) {
        buddyListListeners.add(listener);
    }

    public void removeBuddyListListener(BuddyListListener listener) {
        buddyListListeners.remove(listener);
    }

    /**
     * Replaces the whole list (clear, then addAll) and sends a single broadcast afterwards.
     */
    public void setBuddies(List<Buddy> list) {
        buddies.clear();
        buddies.addAll(list);
        notifyChanged();
    }

    public void updatePresence(String imAddress, int state, String status, String location) {
        // An unknown address is ignored and nothing is broadcast.
        Buddy buddy = findBuddy(imAddress);
        if (buddy == null) {
            return;
        }
        buddy.setPresence(state, status, location);
        // The roster lookup runs on the calling thread before the post, so the runnable uses the
        // contacts found at update time.
        ArrayList<ExtendedContact> contacts = roster.findContactsByImAddress(imAddress);
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (PresenceListener listener : presenceListeners) {
                    listener.onPresenceUpdated(buddy);
                }
                for (BuddyListListener listener : buddyListListeners) {
                    listener.onBuddyChanged(buddy);
                }
                if (contacts != null) {
                    for (ExtendedContact contact : contacts) {
                        // contactChanged posts its own runnable through onMain rather than calling
                        // the listeners here.
                        contactChanged(contact);
                    }
                }
            }
        });
    }

    /**
     * Each buddy-list listener gets onContactChanged and then onBuddyUpdated for the contact, on
     * the main thread.
     */
    public void contactChanged(ExtendedContact contact) {
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (BuddyListListener listener : buddyListListeners) {
                    listener.onContactChanged(contact);
                    listener.onBuddyUpdated(contact);
                }
            }
        });
    }
}
