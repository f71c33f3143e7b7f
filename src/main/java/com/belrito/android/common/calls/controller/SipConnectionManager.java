package com.belrito.android.common.calls.controller;

import org.belrito.common.application.ClientCommonApplication;

import standin.Provider;
import standin.SipServer;

public class SipConnectionManager {
    private final ClientCommonApplication app;
    private boolean registered;
    private boolean incomingCallsBlocked;

    SipConnectionManager(ClientCommonApplication app) {
        this.app = app;
    }

    public void refreshRegistration() {
        if (app.isLoggedIn() && app.isSipEnabled()) {
            register();
        }
    }

    public boolean register() {
        SipServer sip = Provider.get().sip;
        registered = sip.register(app.getCallManager());
        incomingCallsBlocked = registered && sip.incomingCallsBlocked;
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
