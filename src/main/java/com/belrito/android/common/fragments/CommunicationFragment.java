/*
 * A panel that hosts one ChatFragment or CallChatFragment in its communication_content area and
 * picks which one from its arguments once its view exists. Content set before the view exists is
 * only remembered in chatFragment, and onViewCreated adds it later. refresh passes updates on to
 * the child, the unread count in the panel's toolbar and, on tablets, the main activity's header.
 * Destroying the panel clears the current chat in ChatManager.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.chat.SingleChat;
import com.belrito.android.common.listeners.CommunicationListener;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class CommunicationFragment extends Fragment {
    /**
     * Survives the view being rebuilt, so onViewCreated puts the same content back before looking
     * at the arguments.
     */
    private ChatFragment chatFragment;
    private ToolbarController toolbarController;
    private TextView screenSharingView;

    /**
     * An inner class, so it uses this fragment's getString and works only while the fragment is
     * attached.
     */
    public class ToolbarController {
        private final TextView unreadView;

        ToolbarController(TextView unreadView) {
            this.unreadView = unreadView;
        }

        public void updateUnreadCount() {
            int count = ChatManager.getInstance().getUnreadCount();
            // The count shows as empty text when nothing is unread.
            unreadView.setText(count > 0 ? getString(R.string.unread_count, count) : "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a menu of its own, showing or hiding the panel refreshes the menu, and so the tablet header.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.panel_communication, container, false);
        toolbarController = new ToolbarController(view.findViewById(R.id.communication_unread));
        screenSharingView = view.findViewById(R.id.communication_screen_sharing);
        view.findViewById(R.id.communication_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A call's panel just closes; closing a chat's panel goes back to the chats.
                if (chatFragment instanceof CallChatFragment) {
                    ((CommunicationListener) requireActivity()).closeCommunicationPanel();
                } else {
                    ((CommunicationListener) requireActivity()).onCommunicationClosed();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbarController.updateUnreadCount();
        Bundle args = getArguments();
        // Checks run in a fixed order: existing content, then the XSI call, then the current call,
        // then a plain chat. No arguments means a plain chat, but arguments with none of these
        // flags set leave the panel empty. For example, handle_current_call true with
        // EXTRA_CALL_ID 7 shows call 7, and a missing id becomes -1.
        if (chatFragment != null) {
            setContent(chatFragment);
        } else if (args != null && args.getBoolean("handle_xsi_call")) {
            handleXsiCall();
        } else if (args != null && args.getBoolean("handle_current_call")) {
            setContent(CallChatFragment.newInstance(args.getInt("EXTRA_CALL_ID", -1), args.getBoolean("is_all_focus")));
        } else if (args == null || args.getBoolean("init_chat")) {
            initChat();
        }
    }

    // A closed panel shows no chat, so messages to the chat it showed are marked unread again.
    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatManager.getInstance().setCurrentChat(null);
    }

    // Before the view exists the content is only remembered; onViewCreated adds it.
    private void setContent(ChatFragment fragment) {
        chatFragment = fragment;
        if (getView() == null) {
            return;
        }
        screenSharingView.setVisibility(View.GONE);
        // replace drops any earlier content, and the screen-sharing notice is hidden on each
        // change. State loss is allowed, so this can run after the activity has saved its state.
        getChildFragmentManager().beginTransaction().replace(R.id.communication_content, fragment).commitAllowingStateLoss();
    }

    public void initChat() {
        // The new ChatFragment finds the current chat itself in its onCreate.
        setContent(new ChatFragment());
    }

    public void showCurrentCall(boolean allFocus) {
        // Passes -1 as the call id, the same value a missing EXTRA_CALL_ID gives.
        setContent(CallChatFragment.newInstance(-1, allFocus));
    }

    public void handleXsiCall() {
        // An XSI call always opens with all focus.
        showCurrentCall(true);
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public boolean isChatShowing() {
        // False both when there is no content and when the content has a null target.
        return chatFragment != null && chatFragment.getChatTarget() != null;
    }

    public void showScreenSharing(ChatTarget chatTarget) {
        // A null target shows an empty name in the notice.
        screenSharingView.setText(getString(R.string.screen_sharing_started, chatTarget == null ? "" : chatTarget.getName()));
        screenSharingView.setVisibility(View.VISIBLE);
    }

    public void onChatClosed(ChatTarget chatTarget) {
        // Only hides the content when the closed chat is the one shown. The argument must not be
        // null, since equals is called on it.
        if (chatFragment != null && chatTarget.equals(chatFragment.getChatTarget()) && chatFragment.getView() != null) {
            chatFragment.getView().setVisibility(View.GONE);
        }
    }

    public void refresh() {
        if (chatFragment != null) {
            chatFragment.refresh();
        }
        // The controller is null until onCreateView has run.
        if (toolbarController != null) {
            toolbarController.updateUnreadCount();
        }
        updateHeader();
    }

    // Tablets show what the panel holds in the header of the main toolbar.
    void updateHeader() {
        // Does nothing on phones, in any other activity, or before content is set.
        if (!ClientCommonApplication.getInstance().isTablet() || !(getActivity() instanceof MainActivity) || chatFragment == null) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        ChatTarget chat = chatFragment.getChatTarget();
        // Without a chat the title falls back to the call string. The badge is -1 for anything
        // other than a call, and a zero count gives empty text.
        activity.setHeaderTitle(chat != null ? chat.getName() : getString(R.string.call));
        activity.setHeaderStatus(chat instanceof SingleChat ? ((SingleChat) chat).getBuddy() : null);
        activity.setHeaderBadge(chatFragment instanceof CallChatFragment ? R.drawable.contactcard_call : -1);
        int count = ChatManager.getInstance().getUnreadCount();
        activity.setHeaderCount(count > 0 ? Integer.toString(count) : "");
    }

    // Full screen on a tablet hides the left panel, so this panel fills the screen.
    public boolean isFullScreen() {
        // Requires an attached activity whose layout has left_panel; requireActivity throws
        // otherwise.
        return requireActivity().findViewById(R.id.left_panel).getVisibility() != View.VISIBLE;
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }
}
