/*
 * Keeps the app's chat list, per-chat message history and unread set in one instance tied to the
 * current application object, and tells ChatSessionListener objects of changes on the main thread
 * through ChatService.onMain. Chat ids are matched without regard to case: lookups use
 * equalsIgnoreCase, and the maps and set store lower-cased ids. Single chats are made on demand
 * from a Buddy, while group chats wait in pendingRooms until markJoined moves them into the list.
 * onMessageReceived stores each incoming message, marks its chat unread unless it is the open one,
 * posts a notification and fires updates, and callbacks queued by whenReady run when onXmppReady
 * is called.
 */
package com.belrito.android.common.chat;

import android.content.Intent;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.common.listeners.ChatSessionListener;
import com.belrito.android.common.listeners.ReadyCallback;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.android.xmpp.ChatService;
import com.belrito.xmpp.android.model.RoomEvent;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    private static ChatManager instance;
    private final ClientCommonApplication app;
    /**
     * Copy-on-write, so every loop over it sees a snapshot and does not fail if a chat is added or
     * removed during the loop.
     */
    private final List<ChatTarget> chats = new CopyOnWriteArrayList<>();
    /**
     * Group chats for rooms not yet joined, keyed by lower-cased room JID; markJoined takes them
     * out and adds them to chats.
     */
    private final HashMap<String, GroupChat> pendingRooms = new HashMap<>();
    /**
     * History per chat, keyed by lower-cased id; getMessages, removeChat and reset touch it only
     * while holding this ChatManager's monitor.
     */
    private final HashMap<String, ArrayList<ChatMessage>> messages = new HashMap<>();
    /**
     * Lower-cased ids of chats holding unseen messages; a chat appears at most once however many
     * messages arrive.
     */
    private final HashSet<String> unread = new HashSet<>();
    /**
     * Callbacks held until the chat service connects; guarded by the list's own monitor, not by
     * this object.
     */
    private final List<ReadyCallback> waiting = new ArrayList<>();
    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();
    private ChatTarget currentChat;
    /**
     * Null means getCurrentRoomId falls back to the room id from the config.
     */
    private String currentRoomId;

    private ChatManager(ClientCommonApplication app) {
        this.app = app;
    }

    /**
     * Builds a new instance when the application object has changed, so chats held for an earlier
     * application object are dropped; synchronized so concurrent callers get the same instance.
     */
    public static synchronized ChatManager getInstance() {
        ClientCommonApplication a = ClientCommonApplication.getInstance();
        if (instance == null || instance.app != a) {
            instance = new ChatManager(a);
        }
        return instance;
    }

    public void addListener(ChatSessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChatSessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Linear scan comparing ids while ignoring case; returns null when no chat matches.
     */
    public ChatTarget findChat(String id) {
        for (ChatTarget chat : chats) {
            if (chat.getId().equalsIgnoreCase(id)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Counts chats, not messages, because the set holds each chat id once.
     */
    public int getUnreadCount() {
        return unread.size();
    }

    public boolean isUnread(ChatTarget chat) {
        return unread.contains(chat.getId().toLowerCase());
    }

    public void markUnread(String chatId) {
        unread.add(chatId.toLowerCase());
    }

    /**
     * The read notification fires only when the id was actually in the set, so marking the same
     * chat read twice notifies once.
     */
    public void markRead(ChatTarget chat) {
        if (unread.remove(chat.getId().toLowerCase())) {
            app.getNotificationCenter().fireMessageRead();
        }
    }

    public void refresh() {
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (ChatSessionListener listener : listeners) {
                    listener.onChatsRefreshed();
                }
            }
        });
    }

    /**
     * Returns null while chat is disabled; otherwise reuses the chat whose id matches the buddy's
     * IM address, or creates, stores and announces a new SingleChat.
     */
    public ChatTarget getChatTarget(Buddy buddy) {
        if (!ClientCommonApplication.isChatEnabled()) {
            return null;
        }
        ChatTarget chat = findChat(buddy.getImAddress());
        if (chat == null) {
            chat = new SingleChat(buddy);
            chats.add(chat);
            fireChatListChanged();
        }
        return chat;
    }

    public ChatTarget getCurrentChat() {
        return currentChat;
    }

    /**
     * Opening a chat clears its unread mark; passing null only clears the current chat.
     */
    public void setCurrentChat(ChatTarget chat) {
        currentChat = chat;
        if (chat != null) {
            markRead(chat);
        }
    }

    /**
     * Creates an empty list on first access, so the result is never null; the caller gets the
     * stored list itself, so adding to it changes the history.
     */
    public synchronized ArrayList<ChatMessage> getMessages(ChatTarget chat) {
        String id = chat.getId().toLowerCase();
        if (!messages.containsKey(id)) {
            messages.put(id, new ArrayList<>());
        }
        return messages.get(id);
    }

    /**
     * Removes the chat from the list, its history, its unread mark and, if it is open, the current
     * chat, then tells listeners; matching uses ChatTarget.equals, which ignores case.
     */
    public void removeChat(ChatTarget chat) {
        chats.remove(chat);
        synchronized (this) {
            messages.remove(chat.getId().toLowerCase());
        }
        unread.remove(chat.getId().toLowerCase());
        if (chat.equals(currentChat)) {
            currentChat = null;
        }
        fireChatListChanged();
    }

    public void removeGroupChat(ChatTarget chat) {
        pendingRooms.remove(chat.getId().toLowerCase());
        removeChat(chat);
    }

    /**
     * The chat service is asked to close the chat first; local state is removed only when a chat
     * with that id is listed.
     */
    public void closeChat(String chatId) {
        app.getChatService().closeChat(chatId);
        ChatTarget chat = findChat(chatId);
        if (chat != null) {
            removeChat(chat);
        }
    }

    /**
     * Runs the callback at once when the chat service is connected, else queues it. The check and
     * the add happen under the same lock that onXmppReady uses to drain the queue, and the
     * callback itself runs outside that lock.
     */
    public void whenReady(ReadyCallback callback) {
        synchronized (waiting) {
            if (!app.getChatService().isConnected()) {
                waiting.add(callback);
                return;
            }
        }
        callback.onReady();
    }

    /**
     * Copies and clears the queue under the lock, then runs the callbacks outside it, so a
     * callback that calls whenReady again cannot alter the list being looped over.
     */
    public void onXmppReady() {
        ArrayList<ReadyCallback> ready;
        synchronized (waiting) {
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (ReadyCallback callback : ready) {
            callback.onReady();
        }
    }

    /**
     * The config's room id is used when none has been set, and it may itself be null.
     */
    public String getCurrentRoomId() {
        return currentRoomId != null ? currentRoomId : app.getConfig().getMyRoomId();
    }

    public void setCurrentRoomId(String roomId) {
        currentRoomId = roomId;
    }

    /** Forgets the chats of the previous session. */
    public void reset() {
        // Every chat, history, unread mark and selection is cleared, while queued callbacks and
        // listeners are kept.
        chats.clear();
        pendingRooms.clear();
        synchronized (this) {
            messages.clear();
        }
        unread.clear();
        currentChat = null;
        currentRoomId = null;
        fireChatListChanged();
    }

    /**
     * Returns the joined group chat for the room, else the pending one, else registers a new
     * pending GroupChat whose ChatRoom uses the room JID as both id and name; a non-group chat
     * with the same id is passed over.
     */
    public GroupChat getGroupChat(RoomEvent event) {
        ChatTarget chat = findChat(event.getRoomJid());
        if (chat instanceof GroupChat) {
            return (GroupChat) chat;
        }
        GroupChat pending = pendingRooms.get(event.getRoomJid().toLowerCase());
        return pending != null ? pending : addPendingRoom(new ChatRoom(event.getRoomJid(), event.getRoomJid()));
    }

    /**
     * Builds a new list on each call, holding joined group chats only.
     */
    public ArrayList<GroupChat> getGroupChats() {
        ArrayList<GroupChat> groupChats = new ArrayList<>();
        for (ChatTarget chat : chats) {
            if (chat instanceof GroupChat) {
                groupChats.add((GroupChat) chat);
            }
        }
        return groupChats;
    }

    /**
     * True only when a joined group chat's id matches the current room id, ignoring case; pending
     * rooms do not count, and a null room id never matches.
     */
    public boolean isInRoom() {
        String roomId = getCurrentRoomId();
        for (GroupChat chat : getGroupChats()) {
            if (chat.getId().equalsIgnoreCase(roomId)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<ChatTarget> getChats() {
        return new ArrayList<>(chats);
    }

    /**
     * Replaces any pending chat under the same lower-cased JID.
     */
    public GroupChat addPendingRoom(ChatRoom room) {
        GroupChat chat = new GroupChat(room);
        pendingRooms.put(room.getJid().toLowerCase(), chat);
        return chat;
    }

    /**
     * Listeners hear only when the chat was not yet listed, so joining twice adds it once.
     */
    public void markJoined(GroupChat chat) {
        pendingRooms.remove(chat.getId().toLowerCase());
        if (!chats.contains(chat)) {
            chats.add(chat);
            fireChatListChanged();
        }
    }

    /**
     * For a one-to-one message with no chat yet, the sender is looked up as a buddy or created,
     * and getChatTarget makes the chat; a message for an unknown room, or any new sender while
     * chat is disabled, is dropped.
     */
    public void onMessageReceived(String chatId, String from, String text, boolean room) {
        ChatTarget chat = findChat(chatId);
        if (chat == null && !room) {
            Buddy buddy = app.getBuddyRepository().findBuddy(from);
            chat = getChatTarget(buddy != null ? buddy : BuddyRepository.createBuddy(from));
        }
        if (chat == null) {
            return;
        }
        getMessages(chat).add(new ChatMessage(from, text));
        // Messages for the open chat are neither marked unread nor notified; the notification
        // intent carries the chat id as its extra.
        if (!chat.equals(currentChat)) {
            markUnread(chat.getId());
            app.getNotificationCenter().fireMessageArrived();
            app.getNotificationCenter().post(NotificationCenter.MESSAGE, chat.getName(), text, new Intent("action_xmpp_message")
                    .putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", chat.getId()));
        }
        app.getNotificationCenter().fireChatMessageReceived(chat);
        fireChatUpdated(chat);
    }

    /**
     * Records the message as sent from the user's own IM URI, then hands it to the chat service
     * and tells listeners.
     */
    public void sendMessage(ChatTarget chat, String text) {
        getMessages(chat).add(new ChatMessage(app.getSettings().getImUri(), text));
        app.getChatService().sendMessage(chat, text);
        fireChatUpdated(chat);
    }

    /**
     * Public so GroupChat.onRejoined can notify listeners through it.
     */
    public void fireChatUpdated(ChatTarget chat) {
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (ChatSessionListener listener : listeners) {
                    listener.onChatUpdated(chat);
                }
            }
        });
    }

    private void fireChatListChanged() {
        ChatService.onMain(new Runnable() {
            @Override
            public void run() {
                for (ChatSessionListener listener : listeners) {
                    listener.onChatListChanged();
                }
            }
        });
    }
}
