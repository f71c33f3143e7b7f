/*
 * Main-thread handler that can be paused. While paused, each message that storeMessage accepts is
 * copied and kept, and the others are dropped. resume then replays the kept messages in arrival
 * order through processMessage.
 */
package com.belrito.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public abstract class PauseHandler extends Handler {
    private final ArrayList<Message> stored = new ArrayList<>();
    private boolean paused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        // paused is checked at each step, so a processMessage call that pauses again stops the
        // replay and keeps the rest.
        while (!paused && !stored.isEmpty()) {
            processMessage(stored.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message message) {
        if (!paused) {
            processMessage(message);
        } else if (storeMessage(message)) {
            // A copy is kept because the looper recycles the original message once handleMessage
            // returns.
            stored.add(Message.obtain(message));
        }
    }
}
