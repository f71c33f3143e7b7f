/*
 * Callbacks for a new call log entry, a refreshed call log list, and a request to show history.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallLogEntry;

public interface CallHistoryListener {
    void onCallLogAdded(CallLogEntry entry);
    void onCallLogsRefreshed();
    void showHistory();
}
