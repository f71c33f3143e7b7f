/*
 * Keeps the address of the user's own avatar and tells presence listeners when it is set.
 * loadOwnAvatar then draws it through the app's avatar loader, falling back to the user's
 * initials.
 */
package com.belrito.android.common.presence.avatar;

import android.widget.ImageView;

import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.movial.android.common.util.ContactFormatter;

import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class AvatarManager {
    /**
     * addIfAbsent keeps each listener only once. The copy-on-write list lets setOwnAvatar iterate
     * while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<PresenceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so an address set on one thread is seen by a later load on another.
     */
    private volatile String ownAvatarUrl;

    public void addListener(PresenceListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
    }

    /** The user's own avatar arrived (its address, or null when there is none); the listeners hear of it. */
    public void setOwnAvatar(String url) {
        // The field is set before the listeners run, synchronously on the calling thread, so a
        // listener that loads the avatar at once sees the new address.
        ownAvatarUrl = url;
        for (PresenceListener listener : listeners) {
            listener.onAvatarChanged();
        }
    }

    public void loadOwnAvatar(ImageView view) {
        UserProfileData profile = ClientCommonApplication.getInstance().getUserProfile();
        // Without a profile the initials are empty, so the placeholder is a plain circle. A null
        // address also falls to the placeholder, as AvatarLoader does for anything that is not a
        // file, content or resource address.
        ClientCommonApplication.getInstance().getAvatarLoader().loadAvatar(ownAvatarUrl, view,
                profile != null ? ContactFormatter.getInitials(ContactFormatter.getDisplayName(profile)) : "");
    }
}
