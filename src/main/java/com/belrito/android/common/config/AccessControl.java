/*
 * Stores the saved login, the session details from sign-in and two shown-once dialog flags in the
 * private "access_control" shared preferences. Every method fetches the preferences from the
 * application anew, and every write uses apply, which commits in the background.
 */
package com.belrito.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.belrito.common.application.ClientCommonApplication;

public class AccessControl {
    private static SharedPreferences prefs() {
        return ClientCommonApplication.getInstance().getSharedPreferences("access_control", Context.MODE_PRIVATE);
    }

    /**
     * Looks at the user key alone.
     */
    public static boolean hasSavedLogin() {
        return prefs().contains("user");
    }

    public static void saveLogin(String user, String password) {
        prefs().edit().putString("user", user).putString("password", password).apply();
    }

    public static String getSavedUser() {
        return prefs().getString("user", null);
    }

    public static String getSavedPassword() {
        return prefs().getString("password", null);
    }

    /**
     * Removes login and session keys but keeps both dialog flags, so those dialogs stay hidden
     * after logging out.
     */
    public static void clearLogin() {
        prefs().edit().remove("user").remove("password").remove("tokenExpiration").remove("shareText")
                .remove("emergencyLocation").remove("emergencyLocationUri").apply();
    }

    public static void saveSession(long tokenExpiration, String shareText, String emergencyLocation, String emergencyLocationUri) {
        prefs().edit().putLong("tokenExpiration", tokenExpiration).putString("shareText", shareText)
                .putString("emergencyLocation", emergencyLocation).putString("emergencyLocationUri", emergencyLocationUri).apply();
    }

    /**
     * Returns -1 when no session is saved, which ConnectionManager.isReady treats as expired.
     */
    public static long getTokenExpirationTime() {
        return prefs().getLong("tokenExpiration", -1L);
    }

    public static String getShareText() {
        return prefs().getString("shareText", null);
    }

    public static String getEmergencyLocation() {
        return prefs().getString("emergencyLocation", null);
    }

    public static String getEmergencyLocationUri() {
        return prefs().getString("emergencyLocationUri", null);
    }

    /**
     * True until markAnywhereDialogShown has run once; clearLogin leaves the flag alone.
     */
    public static boolean shouldShowAnywhereDialog() {
        return !prefs().getBoolean("anywhereDialogShown", false);
    }

    public static void markAnywhereDialogShown() {
        prefs().edit().putBoolean("anywhereDialogShown", true).apply();
    }

    public static boolean shouldShowWelcomeDialog() {
        return !prefs().getBoolean("welcomeDialogShown", false);
    }

    public static void markWelcomeDialogShown() {
        prefs().edit().putBoolean("welcomeDialogShown", true).apply();
    }
}
