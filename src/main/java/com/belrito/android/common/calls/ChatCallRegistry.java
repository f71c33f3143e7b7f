/*
 * Remembers one call per chat id; a later register for the same chat replaces the earlier call.
 */
package com.belrito.android.common.calls;

import java.util.HashMap;

import com.belrito.android.common.chat.ChatTarget;

/** The call started from a chat, per chat id. */
public class ChatCallRegistry {
    private final HashMap<String, Call> calls = new HashMap<>();

    public Call getCallFor(ChatTarget chatTarget) {
        Call call = calls.get(chatTarget.getId());
        // A call whose state is 3 (ended) reads as no call.
        return call == null || call.getState() == 3 ? null : call;
    }

    public void register(ChatTarget chatTarget, Call call) {
        calls.put(chatTarget.getId(), call);
    }
}
