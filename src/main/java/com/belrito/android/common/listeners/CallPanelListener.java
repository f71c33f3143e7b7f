/*
 * Callbacks a call panel's host implements: active calls changed, a call shown, updated or ended,
 * dialpad requests, and calls cleared.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.calls.Call;

public interface CallPanelListener {
    void onActiveCallsChanged();
    void onXsiCall();
    void showCall(Call call, boolean allFocus);
    void onCallEnded();
    void showDialpad();
    void onDialpadRequested();
    void onCallUpdated(Call call);
    void onCallsCleared();
}
