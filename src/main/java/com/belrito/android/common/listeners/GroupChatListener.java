/*
 * Callbacks for a failed group chat join, flagged when the room was private, and for a closed
 * group chat.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.GroupChat;

public interface GroupChatListener {
    void onGroupChatJoinFailed(boolean privateRoom);
    void onGroupChatClosed(GroupChat groupChat);
}
