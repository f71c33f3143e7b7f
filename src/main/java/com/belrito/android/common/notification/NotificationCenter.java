package com.belrito.android.common.notification;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.chat.ChatTarget;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class NotificationCenter {
    public interface Listener {
        void onMessageArrived();

        void onChatMessageReceived(ChatTarget chatTarget);

        void onMessageRead();

        void onVoicemailArrived(int count);

        void onVoicemailRead();

        void onMissedCall();

        void onMissedCallRead();
    }

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void add(Listener listener) {
        listeners.add(listener);
    }

    public void remove(Listener listener) {
        listeners.remove(listener);
    }

    private void fire(Consumer<Listener> event) {
        handler.post(() -> {
            for (Listener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    public void fireMessageArrived() {
        fire(Listener::onMessageArrived);
    }

    public void fireChatMessageReceived(ChatTarget chatTarget) {
        fire(listener -> listener.onChatMessageReceived(chatTarget));
    }

    public void fireMessageRead() {
        fire(Listener::onMessageRead);
    }

    public void fireVoicemailArrived(int count) {
        fire(listener -> listener.onVoicemailArrived(count));
    }

    public void fireVoicemailRead() {
        fire(Listener::onVoicemailRead);
    }

    public void fireMissedCall() {
        fire(Listener::onMissedCall);
    }

    public void fireMissedCallRead() {
        fire(Listener::onMissedCallRead);
    }
}
