package com.belrito.android.common.chat;

public class ChatRoom {
    private final String jid;
    private final String name;
    private org.jivesoftware.a.b.e multiUserChat;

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

    public org.jivesoftware.a.b.e getMultiUserChat() {
        return multiUserChat;
    }

    public void setMultiUserChat(org.jivesoftware.a.b.e multiUserChat) {
        this.multiUserChat = multiUserChat;
    }
}
