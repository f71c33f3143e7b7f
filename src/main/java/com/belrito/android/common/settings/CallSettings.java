/*
 * Exposes one call option, whether video is enabled, read afresh from the application config under
 * the key video.
 */
package com.belrito.android.common.settings;

import org.belrito.common.application.ClientCommonApplication;

public class CallSettings {
    private final ClientCommonApplication app;

    public CallSettings(ClientCommonApplication app) {
        this.app = app;
    }

    public boolean isVideoEnabled() {
        return app.getConfig().isEnabled("video");
    }
}
