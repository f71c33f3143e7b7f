package com.belrito.android.common.presence.avatar;

import android.widget.ImageView;

import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.common.ui.avatar.AvatarPlaceholder;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.movial.android.common.util.ContactFormatter;

import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class AvatarManager {
    private final CopyOnWriteArrayList<PresenceListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PresenceListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
    }

    public void loadOwnAvatar(ImageView view) {
        UserProfileData profile = ClientCommonApplication.getInstance().getUserProfile();
        AvatarPlaceholder.showDefault(view, profile != null ? ContactFormatter.getInitials(ContactFormatter.getDisplayName(profile)) : "");
    }
}
