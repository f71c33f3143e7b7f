/*
 * Bridges call-manager events to MainActivity, running each callback on the UI thread so the
 * activity's views are touched only there. It also opens the call named by an intent's call id and
 * places a pending URL-scheme call. The only state it holds is the activity.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.features.UrlSchemeCall;
import com.belrito.android.common.fragments.CommunicationFragment;

import org.belrito.common.application.ClientCommonApplication;

public class ActiveCallsController implements ActiveCallsUpdateListener {
    private final MainActivity activity;

    public ActiveCallsController(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActiveCallsChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onActiveCallsChanged();
            }
        });
    }

    @Override
    public void onCallUpdated(final Call call) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onCallUpdated(call);
                // The communication panel is found by its fragment tag and refreshed only when it
                // is present and is a CommunicationFragment.
                Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
                if (panel instanceof CommunicationFragment) {
                    ((CommunicationFragment) panel).refresh();
                }
            }
        });
    }

    @Override
    public void onCallsCleared() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onCallsCleared();
            }
        });
    }

    @Override
    public void onCallEnded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onCallEnded();
            }
        });
    }

    public void hideCurrentCalls() {
        // Writes the activity's layout field directly.
        activity.currentCallsLayout.setVisibility(View.GONE);
    }

    public void onConfigurationChanged(Configuration configuration) {
        // The configuration is not read; the active-call display is just rebuilt.
        updateCurrentCalls();
    }

    public void handleIntent(Intent intent) {
        // Intents without the call id extra are ignored.
        if (!intent.hasExtra("EXTRA_CALL_ID")) {
            return;
        }
        int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
        // Shows each call whose id matches; if none matches, nothing is shown.
        for (Call call : ClientCommonApplication.getInstance().getCallManager().getAllCalls()) {
            if (call.getId() == callId) {
                activity.showCall(call, true);
            }
        }
    }

    public void updateCurrentCalls() {
        activity.onActiveCallsChanged();
    }

    public void onResume() {
        updateCurrentCalls();
    }

    public void onPause() {
    }

    // The pending call action is the URL-scheme call waiting to be placed; it is placed once, on the main thread.
    public void runPendingCallAction() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        final UrlSchemeCall call = app.getPendingUrlSchemeCall();
        if (call == null) {
            return;
        }
        // Cleared on the calling thread before the post, so a repeated call returns early.
        app.setPendingUrlSchemeCall(null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CallHelper(activity).makeUrlSchemeCall(call.getAddress(), call.getParameters());
            }
        });
    }
}
