/*
 * Callbacks without arguments for XMPP state changes, failure, connection and logout.
 */
package com.belrito.android.xmpp;

public interface XmppConnectionListener {
    void onXmppStateChanged();
    void onXmppConnectionFailed();
    void onXmppConnected();
    void onLoggedOut();
    void onConnectionChanged();
}
