package com.movial.android.common.tabs;

import android.text.format.DateUtils;

import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.listeners.ContactDetailListener;
import com.belrito.android.common.listeners.ContactRemoveListener;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.util.ContactFormatter;

import java.util.List;

/**
 * The call logs, newest first. A tap shows the entry on the contact card, with this tab as its remove listener.
 */
public class HistoryFragment extends ListTabFragment<CallLogEntry> implements ContactRemoveListener
{
    @Override
    List<CallLogEntry> loadItems()
    {
        return CallHistoryManager.getCallLogs();
    }

    @Override
    CharSequence getText(CallLogEntry entry)
    {
        int label = entry.isMissed() ? R.string.missed_call_label : entry.isOutgoing() ? R.string.outgoing_call_label : R.string.incoming_call_label;
        return ContactFormatter.getCallLogName(entry) + "\n" + getString(label) + " \u00b7 "
                + DateUtils.getRelativeTimeSpanString(entry.getDate().getTime());
    }

    @Override
    void onItemTapped(CallLogEntry entry)
    {
        ((ContactDetailListener)getActivity()).showCallLogEntry(this, entry);
    }

    @Override
    public void onTabShown()
    {
        CallHistoryManager.markMissedRead();
    }

    @Override
    public void onCallLogEntryRemoved(CallLogEntry entry)
    {
        CallHistoryManager.remove(entry);
        reload();
    }

    /** A tap in chooser mode goes to the chooser through MainActivity, so the list itself stays the same. */
    public void setChooserMode(boolean chooserMode) {}

    public void onCallLogAdded(CallLogEntry entry)
    {
        reload();
    }

    public void refreshCallLogs()
    {
        reload();
    }
}
