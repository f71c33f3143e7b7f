/*
 * Receives CallController's call events, always delivered on the main thread.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener {
    void onActiveCallsChanged();

    void onCallUpdated(Call call);

    void onCallsCleared();

    void onCallEnded();
}
