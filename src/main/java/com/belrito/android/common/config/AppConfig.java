/*
 * Holds the configuration object received at sign-in and answers feature questions from it. Each
 * boolean getter reads one key with optBoolean, so a missing or non-boolean key counts as off, and
 * the string getters return null for an absent key. load swaps in the new object and reports
 * whether its text differs from the old one.
 */
package com.belrito.android.common.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class AppConfig {
    /**
     * Starts empty, so before the first load every flag is off and every string getter returns
     * null.
     */
    private JSONObject json = new JSONObject();

    // Returns whether the values differ from the ones held before.
    public boolean load(JSONObject config) {
        // Compares serialized text, so the first load of a non-empty config reports a change; the
        // passed object is kept as is, not copied.
        boolean changed = !json.toString().equals(config.toString());
        json = config;
        return changed;
    }

    public boolean isEnabled(String key) {
        return json.optBoolean(key);
    }

    public String getString(String key) {
        return json.optString(key, null);
    }

    public boolean isCallForwardingAlwaysEnabled() {
        return isEnabled("callForwardingAlways");
    }

    public boolean isCallForwardingBusyEnabled() {
        return isEnabled("callForwardingBusy");
    }

    public boolean isCallForwardingNoAnswerEnabled() {
        return isEnabled("callForwardingNoAnswer");
    }

    public boolean isCallForwardingNotReachableEnabled() {
        return isEnabled("callForwardingNotReachable");
    }

    public boolean isDoNotDisturbEnabled() {
        return isEnabled("doNotDisturb");
    }

    public boolean isRemoteOfficeEnabled() {
        return isEnabled("remoteOffice");
    }

    public boolean isSimultaneousRingEnabled() {
        return isEnabled("simultaneousRing");
    }

    public boolean isSequentialRingEnabled() {
        return isEnabled("sequentialRing");
    }

    public boolean isCallWaitingEnabled() {
        return isEnabled("callWaiting");
    }

    public boolean isHideNumberEnabled() {
        return isEnabled("hideNumber");
    }

    public boolean isAnonymousCallRejectionEnabled() {
        return isEnabled("anonymousCallRejection");
    }

    public boolean isVoicemailSettingsEnabled() {
        return isEnabled("voicemailSettings");
    }

    public boolean isCallRecordingEnabled() {
        return isEnabled("callRecording");
    }

    public boolean isMyRoomEnabled() {
        return isEnabled("myRoom");
    }

    public boolean isCallCenterEnabled() {
        return isEnabled("callCenter");
    }

    public boolean isTestCallEnabled() {
        return isEnabled("testCall");
    }

    public boolean isWebLinkEnabled() {
        return isEnabled("webLink");
    }

    public boolean isChatRoomSearchEnabled() {
        return isEnabled("chatRoomSearch");
    }

    public boolean isAnywhereEnabled() {
        return isEnabled("anywhere");
    }

    public boolean isWelcomeDialogEnabled() {
        return isEnabled("welcomeDialog");
    }

    public boolean isIncomingCallsWarningEnabled() {
        return isEnabled("incomingCallsWarning");
    }

    public boolean isChatEnabled() {
        return isEnabled("chat");
    }

    public boolean isSipEnabled() {
        return isEnabled("sip");
    }

    public boolean isContactChooserEnabled() {
        return isEnabled("contactChooser");
    }

    /**
     * Unlike getString, this returns an empty string when the key is absent.
     */
    public String getDefaultTab() {
        return json.optString("defaultTab");
    }

    /**
     * Returns null when there is no tabs array, which differs from an empty list for an empty
     * array; each entry is read as a string and becomes one TabConfig in array order.
     */
    public ArrayList<TabConfig> getTabs() {
        JSONArray names = json.optJSONArray("tabs");
        if (names == null) {
            return null;
        }
        ArrayList<TabConfig> tabs = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            tabs.add(new TabConfig(names.optString(i)));
        }
        return tabs;
    }

    public String getMyRoomId() {
        return getString("myRoomId");
    }

    public String getWebLinkUrl() {
        return getString("webLinkUrl");
    }
}
