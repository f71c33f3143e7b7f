package com.belrito.android.common.chat;

public class ChatMessage {
    private final String from;
    private final String text;
    private final boolean incoming;
    private final long time;

    public ChatMessage(String from, String text, boolean incoming, long time) {
        this.from = from;
        this.text = text;
        this.incoming = incoming;
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public long getTime() {
        return time;
    }
}
