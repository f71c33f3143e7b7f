/*
 * Common base for one-to-one and group chats: two targets are equal when their ids match ignoring
 * case, and hashCode lower-cases the id to stay consistent with that.
 */
package com.belrito.android.common.chat;

import org.belrito.common.application.ClientCommonApplication;

public abstract class ChatTarget {
    public abstract String getId();

    public abstract String getName();

    /** 1 single chat, 2 group chat. */
    public abstract int getType();

    /**
     * Asks the application's chat call registry whether a call is tied to this chat.
     */
    public boolean isInCall() {
        return ClientCommonApplication.getInstance().getChatCallRegistry().getCallFor(this) != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatTarget && ((ChatTarget) o).getId().equalsIgnoreCase(getId());
    }

    @Override
    public int hashCode() {
        return getId().toLowerCase().hashCode();
    }
}
