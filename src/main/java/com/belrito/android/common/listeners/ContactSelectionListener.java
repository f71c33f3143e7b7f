/*
 * Callbacks for picking either a phone number or a buddy by its JID.
 */
package com.belrito.android.common.listeners;

public interface ContactSelectionListener {
    void onNumberSelected(String number);
    void onBuddySelected(String jid);
}
