/*
 * Group chat backed by a ChatRoom, whose JID serves as the chat id. leave asks the chat service to
 * leave the room and then removes the chat from ChatManager whether it is pending or joined, while
 * onRejoined only notifies listeners.
 */
package com.belrito.android.common.chat;

import org.belrito.common.application.ClientCommonApplication;

public class GroupChat extends ChatTarget {
    private final ChatRoom room;

    public GroupChat(ChatRoom room) {
        this.room = room;
    }

    public ChatRoom getRoom() {
        return room;
    }

    @Override
    public String getId() {
        return room.getJid();
    }

    @Override
    public String getName() {
        return room.getName();
    }

    @Override
    public int getType() {
        return 2;
    }

    public void leave() {
        ClientCommonApplication.getInstance().getChatService().leaveRoom(room.getJid());
        ChatManager.getInstance().removeGroupChat(this);
    }

    public void onRejoined() {
        ChatManager.getInstance().fireChatUpdated(this);
    }
}
