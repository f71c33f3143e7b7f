/*
 * Loads the directory and call logs on the caller's thread, then posts the main activity's two
 * refresh callbacks to its UI thread; the callbacks are queued only after both loads return.
 */
package com.movial.android.common.util;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.history.CallHistoryManager;

import org.belrito.common.application.ClientCommonApplication;

public final class StartupTasks {
    private StartupTasks() {}

    public static void run(final MainActivity activity) {
        ClientCommonApplication.getInstance().getXsiClient().getDirectory();
        CallHistoryManager.getCallLogs();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onContactsRefreshed();
                activity.onCallLogsRefreshed();
            }
        });
    }
}
