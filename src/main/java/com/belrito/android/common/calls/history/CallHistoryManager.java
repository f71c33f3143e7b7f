/*
 * Static helpers for call history. They read and delete logs through the XSI client, subject to
 * feature switches. They also count missed calls on the application and forward new missed entries
 * to the main screen when it listens for history.
 */
package com.belrito.android.common.calls.history;

import java.util.ArrayList;

import android.widget.ImageView;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.features.FeatureSwitches;
import com.belrito.android.common.ui.avatar.AvatarPlaceholder;
import com.belrito.android.common.listeners.CallHistoryListener;
import com.belrito.android.xsilibrary.core.CallLogEntry;

public class CallHistoryManager {
    private CallHistoryManager() {
    }

    public static void populateAvatar(CallLogEntry entry, ImageView view) {
        StringBuilder initials = new StringBuilder();
        String name = entry.getName();
        // Takes the first letter of up to two words that start with a letter. For example, "blue
        // sky team" gives "BS" and "3 Main St" gives "MS"; a null name gives empty initials.
        for (String word : name == null ? new String[0] : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2 && Character.isLetter(word.charAt(0))) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        AvatarPlaceholder.showDefault(view, initials.toString());
    }

    /** Newest first; enhanced logs carry the hunt-group details. */
    public static ArrayList<CallLogEntry> getCallLogs() {
        FeatureSwitches features = FeatureSwitches.getInstance();
        // With both log switches off, no request is made and an empty list comes back. Otherwise
        // the enhanced switch picks the form requested.
        if (!features.isEnhancedCallLogsEnabled() && !features.isBasicCallLogsEnabled()) {
            return new ArrayList<>();
        }
        return ClientCommonApplication.getInstance().getXsiClient().getCallLogs(features.isEnhancedCallLogsEnabled());
    }

    public static boolean remove(CallLogEntry entry) {
        return ClientCommonApplication.getInstance().getXsiClient().deleteCallLog(entry);
    }

    public static void onMissedCall(CallLogEntry entry) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The count only rises here and is reset by markMissedRead.
        app.setMissedCallCount(app.getMissedCallCount() + 1);
        app.getNotificationCenter().fireMissedCall();
        if (app.getMainScreen() instanceof CallHistoryListener) {
            ((CallHistoryListener) app.getMainScreen()).onCallLogAdded(entry);
        }
    }

    public static void markMissedRead() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.setMissedCallCount(0);
        app.getNotificationCenter().fireMissedCallRead();
    }
}
