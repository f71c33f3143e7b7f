/*
 * Actions a chat screen asks of its host. These are: start a single or group chat, invite
 * recipients into a session by id, add participants, open or close a chat target, and ask to leave
 * a group chat.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.chat.GroupChat;
import java.util.ArrayList;

public interface ChatHost {
    void startSingleChat();
    void startGroupChat(ChatTarget chatTarget);
    void inviteToGroupChat(String sessionId, ArrayList<String> recipients);
    void addParticipants(ChatTarget chatTarget);
    void closeChat(ChatTarget chatTarget);
    void requestLeaveGroupChat(GroupChat groupChat);
    void openChat(ChatTarget chatTarget);
}
