/*
 * Feature flags read from the current AppConfig through one instance per application object. Each
 * getter looks its key up on every call, so it follows the config last loaded, and a missing key
 * reads as off.
 */
package com.belrito.android.common.features;

import org.belrito.common.application.ClientCommonApplication;

public class FeatureSwitches {
    private static FeatureSwitches instance;
    private final ClientCommonApplication app;

    private FeatureSwitches(ClientCommonApplication app) {
        this.app = app;
    }

    public static synchronized FeatureSwitches getInstance() {
        ClientCommonApplication a = ClientCommonApplication.getInstance();
        if (instance == null || instance.app != a) {
            instance = new FeatureSwitches(a);
        }
        return instance;
    }

    private boolean flag(String key) {
        return app.getConfig().isEnabled(key);
    }

    /**
     * Static, unlike the other getters; it goes through getInstance, which replaces the instance
     * when the application object has changed.
     */
    public static boolean isPresenceEditable() {
        return getInstance().flag("presenceEditable");
    }

    public boolean isCallCenterSupported() {
        return flag("callCenterSupported");
    }

    public boolean isBasicCallLogsEnabled() {
        return flag("basicCallLogs");
    }

    public boolean isEnhancedCallLogsEnabled() {
        return flag("enhancedCallLogs");
    }

    public boolean isCallingEnabled() {
        return flag("calling");
    }

    public boolean isPresenceEnabled() {
        return flag("presence");
    }
}
