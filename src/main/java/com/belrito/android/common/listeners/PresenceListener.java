/*
 * Callbacks for an avatar change and a buddy's presence update, both with empty defaults.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.buddies.Buddy;

public interface PresenceListener {
    default void onAvatarChanged() {}
    default void onPresenceUpdated(Buddy buddy) {}
}
