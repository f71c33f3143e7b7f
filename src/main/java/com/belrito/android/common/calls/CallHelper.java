/*
 * Places calls through the application's CallManager and routes each result through show. show
 * reports a failure, or hands the call to the context when the context is a call panel. XSI calls
 * get only the onXsiCall signal, and other calls are passed to showCall.
 */
package com.belrito.android.common.calls;

import android.content.Context;

import org.belrito.common.application.ClientCommonApplication;

import com.belrito.android.common.listeners.CallPanelListener;
import com.belrito.android.logging.ErrorNotifier;
import com.belrito.android.xsilibrary.calls.CallRequest;
import com.megapathvoice.megapathone.android.R;

public class CallHelper {
    private final Context context;

    public CallHelper(Context context) {
        this.context = context;
    }

    private static CallManager calls() {
        return ClientCommonApplication.getInstance().getCallManager();
    }

    /** Shows a placed call on the context's call panel, or tells the user it failed. */
    static void show(Context context, Call call) {
        // A null call means the manager could not place it. A context that is not a panel gets
        // nothing for a placed call.
        if (call == null) {
            ErrorNotifier.show(context, context.getString(R.string.call_failed));
        } else if (context instanceof CallPanelListener && call.isXsi()) {
            ((CallPanelListener) context).onXsiCall();
        } else if (context instanceof CallPanelListener) {
            ((CallPanelListener) context).showCall(call, true);
        }
    }

    public void makeVoiceCall(String number) {
        show(context, calls().placeCall(number, false, null));
    }

    public void makeVideoCall(String number) {
        show(context, calls().placeCall(number, true, null));
    }

    /**
     * The CallRequest is forwarded to placeCall, with dialString sent as the number.
     */
    public void makeVoiceCall(String dialString, CallRequest request) {
        show(context, calls().placeCall(dialString, false, request));
    }

    public void makeVoiceCallToURL(String url, CallRequest request) {
        show(context, calls().placeCall(url, false, request));
    }

    public void makeUrlSchemeCall(String address, String parameters) {
        makeVoiceCall(address);
    }

    public void handleCallPull() {
        show(context, calls().pullCall());
    }

    public void handleCallParkRetrieve() {
        show(context, calls().retrieveParkedCall());
    }

    public void handleTestCall() {
        // The number comes from the testCallNumber config entry and goes through the ordinary
        // voice-call path.
        makeVoiceCall(ClientCommonApplication.getInstance().getConfig().getString("testCallNumber"));
    }
}
