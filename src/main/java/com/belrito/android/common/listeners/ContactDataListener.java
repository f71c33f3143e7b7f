/*
 * Two parameterless callbacks, both reporting that contact data changed.
 */
package com.belrito.android.common.listeners;

public interface ContactDataListener {
    void onContactDataChanged();
    void onContactDataChanged2();
}
