/*
 * Holds this user's own presence state, status message and location, passes each change to the
 * chat service, then has every registered main screen refresh its options menu on the main thread.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.activity.MainScreen;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OwnPresenceManager {
    /**
     * Copy-on-write lets the main-thread loop iterate while other threads add listeners, with no
     * concurrent modification error.
     */
    private final List<MainScreen> listeners = new CopyOnWriteArrayList<>();
    private int state;
    private String statusMessage;
    private String location;

    public void addListener(MainScreen listener) {
        listeners.add(listener);
    }

    public int getPresenceState() {
        return state;
    }

    public String getLocation() {
        return location;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Fields are stored before the chat service is told, so a screen reading the getters during
     * its menu refresh sees the new values.
     */
    public void setPresence(int state, String status, String location) {
        this.state = state;
        this.statusMessage = status;
        this.location = location;
        ClientCommonApplication.getInstance().getChatService().setOwnPresence(state, status, location);
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (MainScreen listener : listeners) {
                    listener.refreshOptionsMenu();
                }
            }
        });
    }
}
