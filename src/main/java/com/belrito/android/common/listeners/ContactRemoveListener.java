/*
 * One callback telling that a call log entry was removed.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallLogEntry;

public interface ContactRemoveListener {
    void onCallLogEntryRemoved(CallLogEntry entry);
}
