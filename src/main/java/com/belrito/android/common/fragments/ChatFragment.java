/*
 * Shows the messages of one chat target and lets the user send text, call a single chat's buddy,
 * and end, leave or add people to the chat through the hosting activity. The target is fixed once
 * in onCreate from findChat, which subclasses can override along with getLayout. onCreateView
 * builds the adapter and wires the buttons. refresh then fills the list from ChatManager, and it
 * runs when the view is created, after each send, and when a parent CommunicationFragment
 * refreshes. A null target leaves the list empty and the send button inert.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatMessage;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.chat.GroupChat;
import com.belrito.android.common.chat.SingleChat;
import com.belrito.android.common.listeners.CallPanelListener;
import com.belrito.android.common.listeners.ChatHost;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ChatFragment extends Fragment {
    /**
     * Set once in onCreate and may be null; every button handler and refresh read it.
     */
    protected ChatTarget chatTarget;
    private ArrayAdapter<ChatMessage> adapter;

    public ChatTarget getChatTarget() {
        return chatTarget;
    }

    /**
     * Subclasses override this to pick their target; the default is the chat ChatManager marks as
     * current.
     */
    protected ChatTarget findChat() {
        return ChatManager.getInstance().getCurrentChat();
    }

    /**
     * Whatever layout is returned must contain every view id that onCreateView and refresh look
     * up.
     */
    protected int getLayout() {
        return R.layout.panel_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target is chosen before the parent's header update, because updateHeader reads it
        // back through getChatTarget.
        chatTarget = findChat();
        if (getParentFragment() instanceof CommunicationFragment) {
            ((CommunicationFragment) getParentFragment()).updateHeader();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        // Each row shows the sender and the text of one message, and a recycled row is reused
        // instead of being inflated again.
        adapter = new ArrayAdapter<ChatMessage>(inflater.getContext(), R.layout.row_chat_message) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_message, parent, false);
                }
                ChatMessage message = getItem(position);
                ((TextView) row.findViewById(R.id.message_from)).setText(message.getFrom());
                ((TextView) row.findViewById(R.id.message_text)).setText(message.getText());
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(adapter);
        final EditText input = view.findViewById(R.id.chat_input);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so text that is only spaces is never sent and the field keeps
                // it.
                String text = input.getText().toString().trim();
                if (chatTarget != null && !text.isEmpty()) {
                    ChatManager.getInstance().sendMessage(chatTarget, text);
                    input.setText("");
                    // The list is read again from ChatManager after sending, and the message count
                    // is marked read.
                    refresh();
                }
            }
        });
        // The call button is wired only for a single chat and is hidden when the buddy has no
        // phone number; other targets leave it as the layout sets it.
        if (chatTarget instanceof SingleChat) {
            final String number = ((SingleChat) chatTarget).getBuddy().getPhoneNumber();
            View callButton = view.findViewById(R.id.chat_call);
            callButton.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placeCall(number);
                }
            });
        }
        View.OnClickListener chatAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must implement ChatHost, or this cast throws.
                ChatHost host = (ChatHost) requireActivity();
                if (v.getId() == R.id.chat_end) {
                    host.closeChat(chatTarget);
                } else if (v.getId() == R.id.chat_leave) {
                    host.requestLeaveGroupChat((GroupChat) chatTarget);
                } else {
                    host.addParticipants(chatTarget);
                }
            }
        };
        // Only a group chat can be left or take more people.
        for (int id : new int[] {R.id.chat_end, R.id.chat_leave, R.id.chat_add_people}) {
            // Every target gets the listener, but only a group chat forces the buttons visible;
            // other targets keep the layout's visibility.
            view.findViewById(id).setOnClickListener(chatAction);
            if (chatTarget instanceof GroupChat) {
                view.findViewById(id).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A buddy who is in no contact can be added as one.
        if (chatTarget instanceof SingleChat && ClientCommonApplication.getInstance().getBuddyRepository().getRoster()
                .findContactsByImAddress(chatTarget.getId()) == null) {
            // The actions fragment goes into the chat_contact_actions container, keyed by the chat
            // id used as the IM address.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chat_contact_actions, ContactActionsFragment.newInstance(chatTarget.getId())).commit();
        }
        // The first fill happens here because refresh does nothing until the view exists.
        refresh();
    }

    /**
     * The new call is linked to this chat in the chat call registry, then handed to the activity,
     * which must implement CallPanelListener, to show.
     */
    private void placeCall(String number) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        Call call = app.getCallManager().placeCall(number, false, null);
        app.getChatCallRegistry().register(chatTarget, call);
        ((CallPanelListener) requireActivity()).showCall(call, true);
    }

    /**
     * Returns early before onCreateView or after the view is gone. Otherwise it replaces the whole
     * list, so each call costs a full reload, and it marks the chat read every time it runs.
     */
    public void refresh() {
        if (adapter == null || getView() == null) {
            return;
        }
        adapter.clear();
        if (chatTarget != null) {
            adapter.addAll(ChatManager.getInstance().getMessages(chatTarget));
            ChatManager.getInstance().markRead(chatTarget);
            ((TextView) getView().findViewById(R.id.chat_name)).setText(chatTarget.getName());
        }
    }
}
