/*
 * Shows one call's name, number and state with end, add, transfer, conference and
 * complete-transfer buttons, on top of a ChatFragment. The call comes from the id in the
 * arguments, else the current call, and findChat supplies a chat only when the current chat is
 * tied to that same call through the chat call registry. The chat panel is hidden when there is no
 * chat target or in all-focus mode. refresh, which onCallEnded also runs, redraws the call fields
 * and enables or disables the buttons.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallManager;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatTarget;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class CallChatFragment extends ChatFragment {
    /**
     * Found by findChat; refresh treats null as a finished call.
     */
    private Call call;
    /**
     * Set by onCallEnded; once true, refresh keeps showing the ended state.
     */
    private boolean ended;

    public static CallChatFragment newInstance(int callId, boolean allFocus) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_CALL_ID", callId);
        args.putBoolean("is_all_focus", allFocus);
        CallChatFragment fragment = new CallChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // The chat shown under the call is the current chat when the call was placed from it.
    @Override
    protected ChatTarget findChat() {
        CallManager callManager = ClientCommonApplication.getInstance().getCallManager();
        // -1 when the argument is absent; the loop keeps the last call whose id matches, and the
        // current call is used when none does.
        int callId = requireArguments().getInt("EXTRA_CALL_ID", -1);
        for (Call each : callManager.getAllCalls()) {
            if (each.getId() == callId) {
                call = each;
            }
        }
        if (call == null) {
            call = callManager.getCurrentCall();
        }
        ChatTarget chat = ChatManager.getInstance().getCurrentChat();
        Call chatCall = chat == null ? null : ClientCommonApplication.getInstance().getChatCallRegistry().getCallFor(chat);
        // Example: the current chat is tied to call 7 and this fragment shows call 7, so the chat
        // is returned; if the chat is tied to call 8 or to no call, the result is null.
        return call != null && chatCall != null && chatCall.getId() == call.getId() ? chat : null;
    }

    @Override
    protected int getLayout() {
        return R.layout.panel_call;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        boolean allFocus = requireArguments().getBoolean("is_all_focus");
        // Hidden with no chat target or in all-focus mode; the chat's own call button is hidden in
        // every case.
        view.findViewById(R.id.call_chat).setVisibility(chatTarget == null || allFocus ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.chat_call).setVisibility(View.GONE);
        final CallManager callManager = ClientCommonApplication.getInstance().getCallManager();
        view.findViewById(R.id.call_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callManager.endCall(call.getId());
            }
        });
        // Add, transfer and conference start the chooser for request 1, 2 and 3.
        int[] chooserButtons = {R.id.call_add, R.id.call_transfer, R.id.call_conference};
        for (int i = 0; i < chooserButtons.length; i++) {
            // Copied into a final local so each listener keeps its own value: 1, 2 or 3.
            final int requestType = i + 1;
            view.findViewById(chooserButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChooser(requestType);
                }
            });
        }
        view.findViewById(R.id.call_complete_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callManager.completeTransfer(call);
            }
        });
        return view;
    }

    private void startChooser(int requestType) {
        ClientCommonApplication.getInstance().getCallManager().startChooser(requestType, call.isXsi() ? 1 : 2, call.getId());
    }

    /**
     * The flag makes refresh show the ended state even while the call object still reports another
     * state.
     */
    public void onCallEnded() {
        ended = true;
        refresh();
    }

    @Override
    public void refresh() {
        // The chat part is refreshed first; the call part is skipped until the view exists.
        super.refresh();
        View view = getView();
        if (view == null) {
            return;
        }
        // Over when ended is set, no call was found, or its state is 3; an over call shows the
        // label at index 3 of the call states array, so state 1 shows states[1] until onCallEnded
        // switches it to states[3].
        boolean over = ended || call == null || call.getState() == 3;
        String[] states = getResources().getStringArray(R.array.call_states);
        ((TextView) view.findViewById(R.id.call_name)).setText(call == null ? null : call.getName());
        ((TextView) view.findViewById(R.id.call_number)).setText(call == null ? null : call.getNumber());
        ((TextView) view.findViewById(R.id.call_state)).setText(states[over ? 3 : call.getState()]);
        // The short-circuit on over keeps a null call from being dereferenced; the button shows
        // only for a live consultation call.
        view.findViewById(R.id.call_complete_transfer).setVisibility(!over && call.isConsultation() ? View.VISIBLE : View.GONE);
        // Complete-transfer is left out here because its visibility above already covers it.
        for (int id : new int[] {R.id.call_end, R.id.call_add, R.id.call_conference, R.id.call_transfer}) {
            view.findViewById(id).setEnabled(!over);
        }
    }
}
