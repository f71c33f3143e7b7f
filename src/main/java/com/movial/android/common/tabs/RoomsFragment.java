/*
 * Shows the user's own room section and a room search, each hidden unless the app config enables
 * it. onCreateView binds two list adapters to the fragment's own guests and rooms lists. The
 * search button refills rooms from the chat service, and refreshRooms reloads the status line and
 * pending guests on the UI thread. Tapping a guest accepts that guest. Tapping a search result, or
 * the join button, goes through join, which sets the current room before asking the chat service
 * to join and restores the old room on refusal.
 */
package com.movial.android.common.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatRoom;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.xmpp.ChatService;
import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * My Room (join, guest link, pending guests to accept) and the room search, as the config enables them.
 */
public class RoomsFragment extends TabFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Backing list of guestAdapter; each change is followed by notifyDataSetChanged so the list
     * view stays in step with it.
     */
    private final ArrayList<String> guests = new ArrayList<>();
    /**
     * Backing list of roomAdapter, holding the last search results; onItemClick positions index
     * straight into it.
     */
    private final ArrayList<ChatRoom> rooms = new ArrayList<>();
    private ArrayAdapter<String> guestAdapter;
    private ArrayAdapter<ChatRoom> roomAdapter;
    private ListView guestList;
    private ListView roomList;
    private EditText searchText;
    private TextView myRoomStatus;

    /**
     * The fragment listens to all three buttons and both lists, so onClick dispatches by view id
     * and onItemClick by parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.tab_rooms, container, false);
        AppConfig config = ClientCommonApplication.getInstance().getConfig();
        root.findViewById(R.id.my_room_section).setVisibility(config.isMyRoomEnabled() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.room_search_section).setVisibility(config.isChatRoomSearchEnabled() ? View.VISIBLE : View.GONE);
        myRoomStatus = (TextView)root.findViewById(R.id.my_room_status);
        root.findViewById(R.id.join_my_room_button).setOnClickListener(this);
        root.findViewById(R.id.guest_link_button).setOnClickListener(this);
        root.findViewById(R.id.search_button).setOnClickListener(this);
        searchText = (EditText)root.findViewById(R.id.search_text);
        guestList = (ListView)root.findViewById(R.id.pending_guests);
        guestAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, guests);
        guestList.setAdapter(guestAdapter);
        guestList.setOnItemClickListener(this);
        roomList = (ListView)root.findViewById(R.id.room_results);
        roomAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rooms);
        roomList.setAdapter(roomAdapter);
        roomList.setOnItemClickListener(this);
        // Must follow the adapter set-up above, because refreshRooms does nothing while
        // guestAdapter is still null.
        refreshRooms();
        return root;
    }

    @Override
    public void onClick(View view)
    {
        // Both values are fetched for every click, whichever button it came from.
        ChatService chatService = ClientCommonApplication.getInstance().getChatService();
        String myRoomId = ClientCommonApplication.getInstance().getConfig().getMyRoomId();
        if (view.getId() == R.id.join_my_room_button) {
            join(myRoomId);
        }
        else if (view.getId() == R.id.guest_link_button) {
            chatService.requestGuestLink(myRoomId);
        }
        else if (view.getId() == R.id.search_button) {
            // Clearing first makes a new search replace the old results rather than add to them;
            // searchRooms runs synchronously on the click's thread.
            rooms.clear();
            rooms.addAll(chatService.searchRooms(searchText.getText().toString()));
            roomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Tells the two lists apart by identity; any other parent is taken to be the room results.
        if (parent == guestList) {
            ClientCommonApplication.getInstance().getChatService().acceptGuest(guests.get(position));
        }
        else {
            join(rooms.get(position).getJid());
        }
    }

    /**
     * Saves the current room id and sets the target before calling joinRoom, so the saved id can
     * be put back if the join is refused.
     */
    private void join(String roomJid)
    {
        String currentRoomId = ChatManager.getInstance().getCurrentRoomId();
        ChatManager.getInstance().setCurrentRoomId(roomJid);
        ProgressActivity.show(getActivity());
        // A refused join leaves the user in the room they were in.
        if (!ClientCommonApplication.getInstance().getChatService().joinRoom(roomJid)) {
            ChatManager.getInstance().setCurrentRoomId(currentRoomId);
        }
    }

    // On a tablet the current room, once joined, shows in the panel beside the tab.
    @Override
    public void onTabShown()
    {
        // findChat can return null here. isAdded keeps getActivity from being used after
        // detachment. The host activity must implement ChatHost for the cast.
        ChatTarget room = ChatManager.getInstance().findChat(ChatManager.getInstance().getCurrentRoomId());
        if ((room != null) && (isAdded()) && (ClientCommonApplication.getInstance().isTablet())) {
            ((ChatHost)getActivity()).openChat(room);
        }
    }

    /**
     * guestList is null until onCreateView has run, so focus is only requested once the view
     * exists.
     */
    public void showPendingGuests()
    {
        refreshRooms();
        if (guestList != null) {
            guestList.requestFocus();
        }
    }

    public void onPendingGuestsChanged()
    {
        refreshRooms();
    }

    /**
     * Posts its work to the UI thread so any thread may call it. The status reads joined with the
     * room's name while in a room, otherwise not-joined when XMPP is connected and
     * chat-unavailable when it is not.
     */
    public void refreshRooms()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (guestAdapter == null) {
                    return;
                }
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                ChatManager chats = ChatManager.getInstance();
                myRoomStatus.setText(chats.isInRoom() ? app.getString(R.string.room_joined, chats.findChat(chats.getCurrentRoomId()).getName())
                        : app.getString(app.isXmppConnected() ? R.string.my_room_not_joined : R.string.chat_unavailable));
                guests.clear();
                guests.addAll(app.getChatService().getPendingGuests());
                guestAdapter.notifyDataSetChanged();
            }
        });
    }
}
