/*
 * One callback telling that screen-sharing information arrived for a chat target.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatTarget;

public interface ConferenceListener {
    void onScreenSharingInfoReceived(ChatTarget chatTarget);
}
