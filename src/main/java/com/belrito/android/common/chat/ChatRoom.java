/*
 * Describes a multi-user chat room by its JID and display name, with a Smack MultiUserChat handle
 * that stays null until set after construction.
 */
package com.belrito.android.common.chat;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatRoom {
    private final String jid;
    private final String name;
    private MultiUserChat multiUserChat;

    public ChatRoom(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public MultiUserChat getMultiUserChat() {
        return multiUserChat;
    }

    public void setMultiUserChat(MultiUserChat multiUserChat) {
        this.multiUserChat = multiUserChat;
    }
}
