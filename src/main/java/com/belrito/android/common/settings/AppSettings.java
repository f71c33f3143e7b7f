/*
 * Answers settings questions on each call, with nothing cached. Feature flags and strings come
 * from the application config under fixed keys, the IM address from the user profile, and the user
 * name from the saved login.
 */
package com.belrito.android.common.settings;

import com.belrito.android.common.config.AccessControl;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.common.application.ClientCommonApplication;

public class AppSettings {
    private final ClientCommonApplication app;

    public AppSettings(ClientCommonApplication app) {
        this.app = app;
    }

    public boolean isHuntGroupNameEnabled() {
        return app.getConfig().isEnabled("huntGroupName");
    }

    public String getImUri() {
        UserProfileData profile = app.getUserProfile();
        // Null while no user profile has been loaded.
        return profile == null ? null : profile.getImAddress();
    }

    public String getImDomain() {
        return app.getConfig().getString("imDomain");
    }

    public String getUserName() {
        // Returns the name from the saved login, which LoginActivity stores after a successful
        // sign-in.
        return AccessControl.getSavedUser();
    }

    public boolean isXsiEnabled() {
        return app.getConfig().isEnabled("xsi");
    }

    public boolean isContactSyncEnabled() {
        return app.getConfig().isEnabled("contactSync");
    }

    public boolean isConsultativeTransferEnabled() {
        return app.getConfig().isEnabled("consultativeTransfer");
    }

    public boolean isDirectTransferEnabled() {
        return app.getConfig().isEnabled("directTransfer");
    }
}
