/*
 * Tracks SIP registration for the application. register sends the connection token, with the
 * CallManager as callback client, and remembers whether it succeeded and the incomingCallsBlocked
 * flag from the answer.
 */
package com.belrito.android.common.calls.controller;

import org.belrito.common.application.ClientCommonApplication;
import org.json.JSONObject;

import standin.Provider;

public class SipConnectionManager {
    private final ClientCommonApplication app;
    private boolean registered;
    private boolean incomingCallsBlocked;

    SipConnectionManager(ClientCommonApplication app) {
        this.app = app;
    }

    public void refreshRegistration() {
        // Registers only when the user is logged in and SIP is enabled; otherwise the stored state
        // is left as it is.
        if (app.isLoggedIn() && app.isSipEnabled()) {
            register();
        }
    }

    public boolean register() {
        JSONObject answer = Provider.get().sip.register(app.getConnectionManager().getToken(), app.getCallManager());
        registered = answer != null;
        incomingCallsBlocked = registered && answer.optBoolean("incomingCallsBlocked");
        return registered;
    }

    public void unregister() {
        Provider.get().sip.unregister();
        registered = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isIncomingCallsBlocked() {
        return incomingCallsBlocked;
    }
}
