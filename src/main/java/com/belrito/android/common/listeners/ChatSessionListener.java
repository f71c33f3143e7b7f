/*
 * Callbacks for a changed chat list, one updated chat target, and all chats refreshed.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatTarget;

public interface ChatSessionListener {
    void onChatListChanged();
    void onChatUpdated(ChatTarget chatTarget);
    void onChatsRefreshed();
}
