/*
 * Two callbacks: the communication was closed, and a request to close its panel.
 */
package com.belrito.android.common.listeners;

public interface CommunicationListener {
    void onCommunicationClosed();
    void closeCommunicationPanel();
}
