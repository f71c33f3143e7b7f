/*
 * One-to-one chat with a buddy; its id is the buddy's IM address and its name the buddy's display
 * name, both read from the buddy on each call.
 */
package com.belrito.android.common.chat;

import com.belrito.android.buddies.Buddy;

public class SingleChat extends ChatTarget {
    private final Buddy buddy;

    public SingleChat(Buddy buddy) {
        this.buddy = buddy;
    }

    public Buddy getBuddy() {
        return buddy;
    }

    @Override
    public String getId() {
        return buddy.getImAddress();
    }

    @Override
    public String getName() {
        return buddy.getDisplayName();
    }

    @Override
    public int getType() {
        return 1;
    }
}
