/*
 * Keeps the list of live calls and the one in focus, driving the SIP server to place, hold,
 * resume, transfer and end calls, and receiving its state callbacks as its client. Placing or
 * adding any call first holds the focused one, then posts an ongoing notification and tells
 * CallController listeners. A number chooser records its request in requestMode, so that
 * onNumberChosen routes a returned number to a new call, a direct transfer or a conference add on
 * the stored call id. Removing a call moves focus to the last remaining one.
 */
package com.belrito.android.common.calls;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;

import org.belrito.common.application.ClientCommonApplication;
import org.json.JSONObject;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.listeners.CallHistoryListener;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.android.xsilibrary.calls.CallRequest;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.megapathvoice.megapathone.android.R;

import standin.Provider;
import standin.SipServer;

/** The app's calls, placed and ended through the SIP server; the current call is the one in focus. */
public class CallManager implements SipServer.Client {
    private final ClientCommonApplication app;
    private final ArrayList<Call> calls = new ArrayList<>();
    private Call current;
    /**
     * Reported by getChooserMode. Every pick path replaces it with a plain ChooserMode (request
     * type 0, call id -1).
     */
    private ICallRequestMode chooserMode = new ChooserMode();
    // What the chooser was started for: a pick acts on it after closing the chooser has reset the mode.
    private ICallRequestMode requestMode = chooserMode;

    public CallManager(ClientCommonApplication app) {
        this.app = app;
    }

    private static SipServer sip() {
        return Provider.get().sip;
    }

    private static CallController controller() {
        return CallController.getInstance();
    }

    public ArrayList<Call> getAllCalls() {
        return new ArrayList<>(calls);
    }

    public boolean isCurrentCall(int callId) {
        return current != null && current.getId() == callId;
    }

    public Call getCurrentCall() {
        return current;
    }

    /** Brings the call into focus, as when the user taps it in the current-calls strip. */
    public void setCurrentCall(int callId) {
        Call call = find(callId);
        if (call != null) {
            // Holding runs only when focus moves, so tapping the focused call just resumes it.
            if (call != current) {
                holdCurrent();
                current = call;
            }
            // The state is re-read from the server, and listeners told, only when the resume
            // succeeds.
            if (sip().resume(callId)) {
                call.setState(sip().getState(callId));
                controller().fireCallUpdated(call);
            }
        }
    }

    private Call find(int callId) {
        for (Call call : calls) {
            if (call.getId() == callId) {
                return call;
            }
        }
        return null;
    }

    public ICallRequestMode getChooserMode() {
        return chooserMode;
    }

    public void startChooser(int requestType, int callType, int callId) {
        chooserMode = new ChooserMode(requestType, callType, callId);
        requestMode = chooserMode;
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application, not an
        // activity. SINGLE_TOP delivers the intent to a MainActivity already on top.
        app.startActivity(new Intent(app, MainActivity.class).setAction("ACTION_REQUESTN_NUMBER")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public void resetChooserMode() {
        chooserMode = new ChooserMode();
    }

    public boolean isVideoEnabled() {
        return app.getCallSettings().isVideoEnabled();
    }

    public boolean hasBackgroundCalls() {
        return hasBackground(false);
    }

    public boolean hasBackgroundXsiCalls() {
        return hasBackground(true);
    }

    private boolean hasBackground(boolean xsi) {
        for (Call call : calls) {
            if (call != current && call.isXsi() == xsi) {
                return true;
            }
        }
        return false;
    }

    /** Places the call (the current one goes on hold); null when the SIP server refuses it. */
    public Call placeCall(String number, boolean video, CallRequest request) {
        return place(number, number, video);
    }

    private Call place(String number, String name, boolean video) {
        int callId = sip().placeCall(number, video);
        // A negative id from the server means the call was refused.
        if (callId < 0) {
            return null;
        }
        return add(new Call(callId, number, name, false, sip().getState(callId)));
    }

    private Call add(Call call) {
        holdCurrent();
        calls.add(call);
        current = call;
        // The notification key is the CALL prefix plus the call id, so remove can cancel exactly
        // this call's notification. The intent carries the id under EXTRA_CALL_ID.
        app.getNotificationCenter().post(NotificationCenter.CALL + call.getId(), app.getString(R.string.call_in_progress),
                call.getName(), new Intent().putExtra("EXTRA_CALL_ID", call.getId()));
        controller().fireCallsChanged();
        return call;
    }

    private void holdCurrent() {
        if (current != null) {
            sip().hold(current.getId());
            current.setState(sip().getState(current.getId()));
            controller().fireCallUpdated(current);
        }
    }

    public void endCall(int callId) {
        sip().end(callId);
        remove(find(callId));
    }

    /**
     * Tolerates null so that endCall can pass find's result for an unknown id.
     */
    private void remove(Call call) {
        if (call == null) {
            return;
        }
        // State 3 is set before the call leaves the list, so holders of the object, such as
        // ChatCallRegistry, see it as ended.
        call.setState(3);
        calls.remove(call);
        app.getNotificationCenter().cancel(NotificationCenter.CALL + call.getId());
        if (call == current) {
            // Focus falls to the most recently added call left. For example, with calls [A, B, C]
            // and C removed, B becomes current.
            current = calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
        // Listeners hear that a call ended, then that the list changed, and then that all calls
        // are cleared, the last only when none remain.
        controller().fireCallEnded();
        controller().fireCallsChanged();
        if (calls.isEmpty()) {
            controller().fireCallsCleared();
        }
        controller().checkVoiceMail();
        if (app.getMainScreen() instanceof CallHistoryListener) {
            // The provider has logged the call, so History reloads.
            ((CallHistoryListener) app.getMainScreen()).onCallLogsRefreshed();
        }
    }

    /** A call the XSI server hands over (pulled or retrieved from park); null when there is none. */
    public Call pullCall() {
        try {
            return addXsiCall(app.getXsiClient().pullCall());
        } catch (XsiException e) {
            return null;
        }
    }

    public Call retrieveParkedCall() {
        try {
            return addXsiCall(app.getXsiClient().retrieveParkedCall());
        } catch (XsiException e) {
            return null;
        }
    }

    private Call addXsiCall(JSONObject call) {
        if (call == null) {
            return null;
        }
        // optInt yields 0 when the id field is absent.
        int callId = call.optInt("id");
        return add(new Call(callId, call.optString("number"), call.optString("name"),
                call.optBoolean("xsi"), sip().getState(callId)));
    }

    public void onNumberChosen(Activity activity, String number, String name) {
        // Type 3 adds the number to a conference and 2 transfers directly. Anything else,
        // including 1 or the reset type 0, dials a new voice call labelled with name.
        switch (requestMode.getRequestType()) {
        case 3:
            onNumberChosenConference(activity, number);
            break;
        case 2:
            onNumberChosenTransferDirect(activity, number);
            break;
        default:
            dial(activity, number, name, false);
            break;
        }
    }

    private void dial(Activity activity, String number, String name, boolean video) {
        chooserMode = new ChooserMode();
        CallHelper.show(activity, place(number, name, video));
    }

    public void onNumberChosenNewVoiceCall(Activity activity, String number) {
        dial(activity, number, number, false);
    }

    public void onNumberChosenNewVideoCall(Activity activity, String number) {
        dial(activity, number, number, true);
    }

    public void onNumberChosenConference(Activity activity, String number) {
        Call call = chosenCall();
        // The update is announced only when the SIP server accepts the add. A missing call or a
        // refusal does nothing visible.
        if (call != null && sip().addToConference(call.getId(), number)) {
            controller().fireCallUpdated(call);
        }
    }

    public void onNumberChosenTransferDirect(Activity activity, String number) {
        Call call = chosenCall();
        // After a successful blind transfer, the call is dropped locally without being ended
        // through the SIP server.
        if (call != null && sip().transfer(call.getId(), number)) {
            remove(call);
        }
    }

    /** The consultation call remembers the held call, which completing the transfer hands to its party. */
    public void onNumberChosenTransferTalkFirst(Activity activity, String number) {
        Call original = chosenCall();
        // Placing the consultation call holds whichever call is in focus.
        Call call = place(number, number, false);
        if (call != null) {
            call.transferFrom = original;
        }
        CallHelper.show(activity, call);
    }

    public void completeTransfer(Call call) {
        // Hands the held party to the consultation number. On success, the held call leaves the
        // list and the consultation call is ended through the server. transferFrom must be set,
        // that is, isConsultation must be true.
        if (sip().transfer(call.transferFrom.getId(), call.getNumber())) {
            remove(call.transferFrom);
            endCall(call.getId());
        }
    }

    private Call chosenCall() {
        // The id is read before chooserMode is reset; requestMode is left as it is.
        Call call = find(requestMode.getCallId());
        chooserMode = new ChooserMode();
        return call;
    }

    @Override
    public void onCallState(int callId, int state) {
        Call call = find(callId);
        // State 3 (ended) removes the call entirely, and any other state is stored and announced.
        // Unknown ids are ignored.
        if (call != null && state == 3) {
            remove(call);
        } else if (call != null) {
            call.setState(state);
            controller().fireCallUpdated(call);
        }
    }

    @Override
    public void onIncomingCall(int callId, String number, String name) {
        // It rings beside the call in focus, which it leaves as it is.
        calls.add(new Call(callId, number, name, false, 4));
        controller().fireCallsChanged();
    }

    @Override
    public void onMissedCall(JSONObject log) {
        CallHistoryManager.onMissedCall(new CallLogEntry(log));
    }
}
