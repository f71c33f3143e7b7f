/*
 * Lists the chats from ChatManager, prefixes unread ones with a dot, opens a tapped chat through
 * the hosting activity, and adds the chats options menu. Every public refresh hook calls reload,
 * which refills the whole list from ChatManager on the UI thread.
 */
package com.movial.android.common.tabs;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.listeners.ChatHost;
import com.megapathvoice.megapathone.android.R;

import java.util.List;

/**
 * The open chats with their unread marks. A tap opens the chat; the menu starts a new single or group chat.
 */
public class ChatsFragment extends ListTabFragment<ChatTarget>
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.chats, menu);
    }

    @Override
    List<ChatTarget> loadItems()
    {
        return ChatManager.getInstance().getChats();
    }

    @Override
    CharSequence getText(ChatTarget chat)
    {
        return ChatManager.getInstance().isUnread(chat) ? "\u25cf " + chat.getName() : chat.getName();
    }

    /**
     * The hosting activity must implement ChatHost, or this cast throws ClassCastException.
     */
    @Override
    void onItemTapped(ChatTarget chat)
    {
        ((ChatHost)getActivity()).openChat(chat);
    }

    public void refreshChats()
    {
        reload();
    }

    public void onGroupChatLeft()
    {
        reload();
    }

    public void onChatUpdated(ChatTarget chatTarget)
    {
        reload();
    }

    public void reloadChats()
    {
        reload();
    }
}
