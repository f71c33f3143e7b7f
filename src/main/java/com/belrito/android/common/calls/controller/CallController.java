/*
 * Holds the listeners for call events and a SipConnectionManager for one application instance, and
 * recreates both when ClientCommonApplication returns a different instance. Each fire method wraps
 * its callback in an Event. It delivers the Event to a snapshot of the listeners on the main
 * thread, directly when already there and posted otherwise.
 */
package com.belrito.android.common.calls.controller;

import java.util.ArrayList;

import android.os.Handler;
import android.os.Looper;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.calls.Call;

public class CallController {
    private static CallController instance;
    private final ClientCommonApplication app;
    private final SipConnectionManager sipConnectionManager;
    private final ArrayList<ActiveCallsUpdateListener> listeners = new ArrayList<>();

    private CallController(ClientCommonApplication app) {
        this.app = app;
        sipConnectionManager = new SipConnectionManager(app);
    }

    public static synchronized CallController getInstance() {
        ClientCommonApplication a = ClientCommonApplication.getInstance();
        // Comparing app catches a new application instance, so a controller from an earlier one
        // and its listeners are not reused.
        if (instance == null || instance.app != a) {
            instance = new CallController(a);
        }
        return instance;
    }

    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        // Adding the same listener twice is ignored, so each listener gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        listeners.remove(listener);
    }

    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    public void checkVoiceMail() {
        int count = app.getXsiClient().getVoicemailCount();
        // A negative count is skipped, and the stored count is kept.
        if (count >= 0) {
            app.setVoicemailCount(count);
        }
    }

    private interface Event {
        void fire(ActiveCallsUpdateListener listener);
    }

    private void fire(Event event) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a listener add or remove listeners while it is being
                // notified.
                for (ActiveCallsUpdateListener listener : new ArrayList<>(listeners)) {
                    event.fire(listener);
                }
            }
        };
        // On the main thread, the event runs before fire returns. From other threads it runs
        // later, so callers cannot rely on listeners having seen it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    public void fireCallsChanged() {
        fire(new Event() {
            @Override
            public void fire(ActiveCallsUpdateListener listener) {
                listener.onActiveCallsChanged();
            }
        });
    }

    public void fireCallUpdated(Call call) {
        fire(new Event() {
            @Override
            public void fire(ActiveCallsUpdateListener listener) {
                listener.onCallUpdated(call);
            }
        });
    }

    public void fireCallsCleared() {
        fire(new Event() {
            @Override
            public void fire(ActiveCallsUpdateListener listener) {
                listener.onCallsCleared();
            }
        });
    }

    public void fireCallEnded() {
        fire(new Event() {
            @Override
            public void fire(ActiveCallsUpdateListener listener) {
                listener.onCallEnded();
            }
        });
    }
}
