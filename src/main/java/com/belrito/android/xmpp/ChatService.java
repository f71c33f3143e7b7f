/*
 * Bridges the app and the XMPP server. Outgoing calls pass the session token to the XmppServer
 * from Provider, and the server answers through this class's XmppServer.Client methods. state goes
 * to 1 on connect and 2 on connected, and back to 0 on failure, loss or disconnect. Server JSON
 * becomes buddies and roster groups in the buddy repository. Roster edits are sent back as JSON
 * and read back at once. Calls to the listener and the connection manager are run on the main
 * thread through onMain. The single listener hears a callback only if it implements that
 * callback's interface.
 */
package com.belrito.android.xmpp;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatRoom;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.chat.GroupChat;
import com.belrito.android.common.listeners.ConferenceListener;
import com.belrito.android.common.listeners.GroupChatListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.common.listeners.RoomListener;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;
import com.belrito.xmpp.android.extended.FavoriteStore;
import com.belrito.xmpp.android.model.RoomEvent;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Provider;
import standin.XmppServer;
import standin.XmppServerConnection;

public class ChatService implements XmppServer.Client {
    /**
     * Number kinds in a fixed order. toContact reads the numbers object by these keys, and toJson
     * pairs index i with the i-th getter list, so this order must match the list in toJson.
     */
    private static final String[] NUMBER_TYPES = {"work", "mobile", "home", "extension", "other", "conference"};
    private final ClientCommonApplication app;
    /**
     * Starts as the shared no-op instance, which removeListener restores when the current listener
     * is removed.
     */
    private RoomInvitationListener listener = NoOpChatListener.getInstance();
    /**
     * 2 means connected and 1 connecting, as isConnected and isConnecting read it; 0 is neither.
     * Volatile because server callbacks and app calls may run on different threads.
     */
    private volatile int state;
    /**
     * Session token passed on every server call. It is cleared by disconnect and by a failed
     * connect, but kept when the connection is lost.
     */
    private volatile String token;
    /**
     * Smack connection used to join a room's multi-user chat; replaced on each connect.
     */
    private volatile Connection connection;

    public ChatService(ClientCommonApplication app) {
        this.app = app;
    }

    /** Runs r now on the main thread, else posts it there. */
    public static void onMain(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread. There, the runnable
        // finishes before onMain returns; from any other thread it runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static XmppServer server() {
        return Provider.get().xmpp;
    }

    public void connect(String jid, String token) {
        // Token and connection are set before state 1 and before the server is asked, so callbacks
        // that arrive during connect find them.
        this.token = token;
        connection = new XmppServerConnection(jid, token);
        state = 1;
        onMain(new Runnable() {
            @Override
            public void run() {
                app.getConnectionManager().onXmppStateChanged();
            }
        });
        // The server answers later through this object's Client methods, such as connected or
        // connectFailed.
        server().connect(jid, token, this);
    }

    public void disconnect() {
        // The server is told with the current token before it is cleared. No listener or
        // connection manager is called here, unlike in connectionLost.
        server().disconnect(token);
        token = null;
        state = 0;
    }

    public boolean isConnected() {
        return state == 2;
    }

    public boolean isConnecting() {
        return state == 1;
    }

    public void setListener(RoomInvitationListener listener) {
        this.listener = listener;
    }

    public void removeListener(RoomInvitationListener listener) {
        if (this.listener == listener) {
            this.listener = NoOpChatListener.getInstance();
        }
    }

    @Override
    public void connected() {
        // Set first, so isConnected and getPendingGuests already answer as connected during the
        // reloads below.
        state = 2;
        reloadBuddies(); // first: the roster's contacts take their buddies' avatars
        reloadRoster();
        // The own avatar is cached as own.png. A missing avatar gives null, which the avatar
        // manager keeps as no avatar.
        app.getAvatarManager().setOwnAvatar(avatarFile("own", server().ownAvatar(token)));
        onMain(new Runnable() {
            @Override
            public void run() {
                OwnPresenceManager presence = app.getOwnPresenceManager();
                // Presence is republished with its current status and location, and its state is
                // raised to at least 1. A state of 0 becomes 1, while 3 stays 3.
                presence.setPresence(Math.max(1, presence.getPresenceState()), presence.getStatusMessage(), presence.getLocation());
                // The chat manager is told XMPP is ready before the connection manager hears of
                // the connection.
                ChatManager.getInstance().onXmppReady();
                app.getConnectionManager().onXmppConnected();
            }
        });
    }

    @Override
    public void connectFailed(boolean sessionRefused) {
        // Both token and state are reset, so isConnected and isConnecting read false afterwards.
        state = 0;
        token = null;
        onMain(new Runnable() {
            @Override
            public void run() {
                // A refused session is reported as an ended session; any other failure is reported
                // as an XMPP failure.
                if (sessionRefused) {
                    app.getConnectionManager().onSessionEnded();
                } else {
                    app.getConnectionManager().onXmppFailed();
                }
            }
        });
    }

    @Override
    public void connectionLost() {
        // Only the state drops to 0 here; the token is kept, unlike in connectFailed and
        // disconnect.
        state = 0;
        onMain(new Runnable() {
            @Override
            public void run() {
                app.getConnectionManager().onXmppStateChanged();
            }
        });
    }

    @Override
    public void messageReceived(String chatId, String from, String text, boolean room) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The message reaches the chat manager unchanged on the main thread; room tells a
                // group message from a one-to-one message.
                ChatManager.getInstance().onMessageReceived(chatId, from, text, room);
            }
        });
    }

    @Override
    public void presenceChanged(String jid, int presence, String status, String location) {
        // The repository is updated on the calling thread before the main-thread lookup is queued.
        app.getBuddyRepository().updatePresence(jid, presence, status, location);
        onMain(new Runnable() {
            @Override
            public void run() {
                Buddy buddy = app.getBuddyRepository().findBuddy(jid);
                // Only a listener that is also a roster listener hears of it, and a jid with no
                // buddy notifies nobody.
                if (buddy != null && listener instanceof RosterListener) {
                    ((RosterListener) listener).onContactUpdated(buddy);
                }
            }
        });
    }

    @Override
    public void guestsChanged(String roomJid) {
        // The list comes from the user's own room in the config, not from roomJid, and is empty
        // while not connected.
        List<String> guests = getPendingGuests();
        if (!guests.isEmpty()) {
            // Posts or replaces the single guests notification, titled with the pending-guests
            // string and showing the last guest. For example, guests [a, b] show b. Its tap intent
            // carries the action view_pending_list to MainActivity.
            app.getNotificationCenter().post(NotificationCenter.GUESTS, app.getString(R.string.pending_guests),
                    guests.get(guests.size() - 1), new Intent("view_pending_list"));
        } else {
            // With no guest left, the notification is removed.
            app.getNotificationCenter().cancel(NotificationCenter.GUESTS);
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                // No instanceof check is needed, as this method belongs to the listener's declared
                // type.
                listener.onPendingGuestsChanged();
            }
        });
    }

    @Override
    public void screenSharingStarted(String chatId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // An id with no known chat is ignored.
                ChatTarget chat = ChatManager.getInstance().findChat(chatId);
                if (chat != null && listener instanceof ConferenceListener) {
                    ((ConferenceListener) listener).onScreenSharingInfoReceived(chat);
                }
            }
        });
    }

    @Override
    public void roomClosed(String roomJid) {
        onMain(new Runnable() {
            @Override
            public void run() {
                ChatTarget chat = ChatManager.getInstance().findChat(roomJid);
                // Only group chats are handled; a one-to-one chat or an unknown jid is left alone.
                // The chat is removed before the listener is told.
                if (chat instanceof GroupChat) {
                    ChatManager.getInstance().removeGroupChat(chat);
                    if (listener instanceof GroupChatListener) {
                        ((GroupChatListener) listener).onGroupChatClosed((GroupChat) chat);
                    }
                }
            }
        });
    }

    public void createGroupChat(String name, ArrayList<String> jids) {
        // A null room jid from the server counts as a non-private join failure; otherwise the new
        // room is joined at once.
        String roomJid = server().createRoom(token, name, jids);
        if (roomJid == null) {
            joinFailed(false);
        } else {
            joinRoom(roomJid);
        }
    }

    /** Whether the server let the user in; listeners hear either way. */
    public boolean joinRoom(String roomJid) {
        // The room is added as pending before the server is asked, so the chat manager knows it
        // whatever the answer.
        ChatManager.getInstance().addPendingRoom(new ChatRoom(roomJid, server().roomName(roomJid)));
        int answer = server().joinRoom(token, roomJid);
        // Any answer other than JOINED fails. PRIVATE is reported as a private-room failure, and
        // every other answer as non-private.
        if (answer != XmppServer.JOINED) {
            joinFailed(answer == XmppServer.PRIVATE);
            return false;
        }
        // Once the server admits the user, the Smack multi-user chat joins with the connection's
        // user as nickname. An XMPP error there is reported as a non-private failure.
        MultiUserChat multiUserChat = new MultiUserChat(connection, roomJid);
        try {
            multiUserChat.join(connection.getUser());
        } catch (XMPPException e) {
            joinFailed(false);
            return false;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                ChatManager chats = ChatManager.getInstance();
                RoomEvent event = new RoomEvent(roomJid);
                // The group chat is fetched by the room event and given the joined multi-user
                // chat, which leaveRoom later leaves through.
                GroupChat chat = chats.getGroupChat(event);
                chat.getRoom().setMultiUserChat(multiUserChat);
                if (listener instanceof RoomListener) {
                    ((RoomListener) listener).onRoomJoined(event);
                }
                // The chat is marked joined only after the listener has heard of the join.
                chats.markJoined(chat);
            }
        });
        // True means both joins succeeded. When called off the main thread, the main-thread steps
        // may still be pending.
        return true;
    }

    /**
     * Reports the failure on the main thread, and only to a listener that is a group chat
     * listener.
     */
    private void joinFailed(boolean privateRoom) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof GroupChatListener) {
                    ((GroupChatListener) listener).onGroupChatJoinFailed(privateRoom);
                }
            }
        });
    }

    /** Leaves through the room's multi-user chat when there is one, else at the server. */
    public void leaveRoom(String roomJid) {
        ChatTarget chat = ChatManager.getInstance().findChat(roomJid);
        // A non-group chat, an unknown id, or a group chat with no multi-user chat set falls to
        // the server call instead.
        MultiUserChat multiUserChat = chat instanceof GroupChat ? ((GroupChat) chat).getRoom().getMultiUserChat() : null;
        if (multiUserChat != null) {
            multiUserChat.leave();
        } else {
            server().leaveRoom(token, roomJid);
        }
    }

    public void closeChat(String chatId) {
        server().closeChat(token, chatId);
    }

    public void sendMessage(ChatTarget chat, String text) {
        server().sendMessage(token, chat.getId(), text);
    }

    public void setOwnPresence(int presence, String status, String location) {
        server().setPresence(token, presence, status, location);
    }

    public List<ChatRoom> searchRooms(String query) {
        List<ChatRoom> rooms = new ArrayList<>();
        // Each found jid costs one more server call for its name.
        for (String jid : server().searchRooms(token, query)) {
            rooms.add(new ChatRoom(jid, server().roomName(jid)));
        }
        return rooms;
    }

    public List<String> getPendingGuests() {
        // Returns an empty list while not connected, without asking the server.
        return isConnected() ? server().pendingGuests(app.getConfig().getMyRoomId()) : new ArrayList<>();
    }

    public void acceptGuest(String guest) {
        server().acceptGuest(token, app.getConfig().getMyRoomId(), guest);
        // Reruns guestsChanged, so the notification and the listener are updated for the accepted
        // guest at once.
        guestsChanged(app.getConfig().getMyRoomId());
    }

    public void requestGuestLink(String roomId) {
        // Link and name are fetched on the calling thread; only the listener call moves to the
        // main thread.
        String link = server().guestLink(token, roomId);
        String name = server().roomName(roomId);
        onMain(new Runnable() {
            @Override
            public void run() {
                // Only a guest link listener hears of it. The result code is 0 when the server
                // gave a link and 1 when it gave null.
                if (listener instanceof GuestLinkListener) {
                    ((GuestLinkListener) listener).onGuestLinkReceived(link, roomId, name, link != null ? 0 : 1);
                }
            }
        });
    }

    public void addBuddy(Buddy buddy) {
        // Sends the buddy's IM address, display name and phone number, then reloads the whole
        // buddy list.
        server().addBuddy(token, buddy.getImAddress(), buddy.getDisplayName(), buddy.getPhoneNumber());
        reloadBuddies();
    }

    public void removeBuddy(String jid) {
        server().removeBuddy(token, jid);
        // The deletion notice carries a new buddy built from the jid, not the buddy held in the
        // repository.
        contactDeleted(BuddyRepository.createBuddy(jid));
    }

    public void subscribe(String jid) {
        // Subscribing and unsubscribing both reload the whole buddy list afterwards.
        server().setSubscribed(token, jid, true);
        reloadBuddies();
    }

    public void unsubscribe(String jid) {
        server().setSubscribed(token, jid, false);
        reloadBuddies();
    }

    public void saveRoster(ContactGroup group, ContactRoster roster) {
        // Saves the whole roster, as saveFavorites also does.
        save(roster);
    }

    public void saveFavorites(FavoriteStore store, ContactRoster roster) {
        save(roster);
    }

    public void deleteContact(ExtendedContact contact, ContactRoster roster) {
        // The roster as passed is saved and read back before the listener hears of the deletion.
        save(roster);
        contactDeleted(contact);
    }

    /** Adds the contact (id <= 0) or replaces the one with its id, then reloads the roster. */
    public void saveContact(ExtendedContact contact) {
        // Only this contact is sent, with its group name; the whole roster is then read back.
        server().saveContact(token, toJson(contact), contact.getGroupName());
        reloadRoster();
    }

    private void contactDeleted(Contact contact) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof RosterListener) {
                    ((RosterListener) listener).onContactDeleted(contact);
                }
            }
        });
    }

    private void save(ContactRoster roster) {
        // Builds {groups: [{id, name, contacts: [...]}], favorites: [ids]} from the roster's
        // groups and favorite ids.
        ArrayList<Object> groups = new ArrayList<>();
        for (ContactGroup group : roster.getGroups()) {
            ArrayList<Object> contacts = new ArrayList<>();
            for (ExtendedContact contact : group.getContacts()) {
                contacts.add(toJson(contact));
            }
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("id", group.getId());
            g.put("name", group.getName());
            g.put("contacts", new JSONArray(contacts));
            groups.add(new JSONObject(g));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("groups", new JSONArray(groups));
        r.put("favorites", new JSONArray(roster.getFavoriteStore().getIds()));
        server().saveRoster(token, new JSONObject(r));
        // After sending, the roster is read back, so local groups are rebuilt from the server's
        // answer and not from the objects passed in.
        reloadRoster();
    }

    private void reloadRoster() {
        JSONObject json = server().getRoster(token);
        // A null answer leaves the current roster and favorites untouched and notifies nobody.
        if (json == null) {
            return;
        }
        ContactRoster roster = app.getBuddyRepository().getRoster();
        FavoriteStore favorites = roster.getFavoriteStore();
        // Favorites are cleared and refilled in place on the roster's own store, so anything
        // holding that store sees the new ids.
        favorites.getIds().clear();
        JSONArray ids = json.optJSONArray("favorites");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // optInt gives 0 for an entry that is not a number.
            favorites.getIds().add(ids.optInt(i));
        }
        ArrayList<ContactGroup> groups = new ArrayList<>();
        JSONArray groupsJson = json.optJSONArray("groups");
        for (int i = 0; groupsJson != null && i < groupsJson.length(); i++) {
            JSONObject g = groupsJson.optJSONObject(i);
            // A group without an id gets 0, and one without a name gets an empty string.
            ContactGroup group = new ContactGroup(g.optInt("id"), g.optString("name"));
            JSONArray contacts = g.optJSONArray("contacts");
            for (int j = 0; contacts != null && j < contacts.length(); j++) {
                ExtendedContact contact = toContact(contacts.optJSONObject(j));
                // Each contact takes the group's name and its favorite mark from the ids just
                // loaded. It also takes the avatar of the buddy found by its first IM address; a
                // contact with no IM address or no matching buddy gets a null avatar.
                contact.setGroupName(group.getName());
                contact.setFavorite(favorites.isFavorite(contact.getContactId()));
                Buddy buddy = contact.getImAddresses().isEmpty() ? null : app.getBuddyRepository().findBuddy(contact.getImAddresses().get(0));
                contact.setAvatarUrl(buddy != null ? buddy.getAvatarUrl() : null);
                group.getContacts().add(contact);
            }
            groups.add(group);
        }
        // The new groups replace the roster's groups in one call; the repository and the roster
        // listener are told afterwards.
        roster.setRoster(groups);
        app.getBuddyRepository().notifyChanged();
        onMain(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof RosterListener) {
                    ((RosterListener) listener).onContactsRefreshed();
                }
            }
        });
    }

    private void reloadBuddies() {
        // A null answer keeps the current buddies.
        JSONArray json = server().getBuddies(token);
        if (json == null) {
            return;
        }
        ArrayList<Buddy> buddies = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject b = json.optJSONObject(i);
            // Missing text fields become null through the null defaults. subscribed defaults to
            // false, so a buddy without it is marked unsubscribed, and presence defaults to 0.
            Buddy buddy = new Buddy(b.optString("imAddress"));
            buddy.setName(b.optString("name", null));
            buddy.setPhoneNumber(b.optString("phone", null));
            buddy.setRoomAddress(b.optString("roomAddress", null));
            buddy.setUnsubscribed(!b.optBoolean("subscribed"));
            buddy.setPresence(b.optInt("presence"), b.optString("status", null), b.optString("location", null));
            // Each buddy's avatar is cached in a file named after its IM address.
            buddy.setAvatarUrl(avatarFile(buddy.getImAddress(), b.optString("avatar", null)));
            buddies.add(buddy);
        }
        // The whole list replaces the repository's buddies at once.
        app.getBuddyRepository().setBuddies(buddies);
    }

    /** Keeps an avatar that the server sent (base64 of an image) in a file; its address, or null without one. */
    private String avatarFile(String name, String base64) {
        if (base64 == null) {
            return null;
        }
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException e) {
            // A write failure gives null, the same as having no avatar.
            return null;
        }
        // The address uses the file scheme, which AvatarLoader decodes from disk.
        return Uri.fromFile(file).toString();
    }

    private static ExtendedContact toContact(JSONObject o) {
        ExtendedContact c = new ExtendedContact();
        c.setContactId(o.optInt("id"));
        c.setFirstName(o.optString("firstName", null));
        c.setLastName(o.optString("lastName", null));
        c.setNickname(o.optString("nickname", null));
        c.setCompany(o.optString("company", null));
        c.setDepartment(o.optString("department", null));
        c.setJobTitle(o.optString("jobTitle", null));
        c.setEmail(o.optString("email", null));
        // type defaults to contact when absent.
        c.setType(o.optString("type", "contact"));
        JSONArray addresses = o.optJSONArray("imAddresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            c.addImAddress(addresses.optString(i));
        }
        JSONObject numbers = o.optJSONObject("numbers");
        // A missing numbers object, or a missing kind within it, adds no numbers.
        for (int t = 0; numbers != null && t < NUMBER_TYPES.length; t++) {
            JSONArray list = numbers.optJSONArray(NUMBER_TYPES[t]);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                // An entry may be a plain string, read as a number only, or an object with number,
                // conference id and security pin. For example, {"conference": [{"number": "100",
                // "conferenceId": "7"}]} gives one conference number with id 7 and no pin.
                c.addNumber(NUMBER_TYPES[t], n == null ? new ExtendedContactNumber(list.optString(i))
                        : new ExtendedContactNumber(n.optString("number"), n.optString("conferenceId", null), n.optString("securityPin", null)));
            }
        }
        return c;
    }

    private static JSONObject toJson(ExtendedContact c) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The id is always written; the text fields are written only when non-null, so a null
        // field is absent rather than JSON null.
        m.put("id", c.getContactId());
        String[] keys = {"firstName", "lastName", "nickname", "company", "department", "jobTitle", "email", "type"};
        String[] values = {c.getFirstName(), c.getLastName(), c.getNickname(), c.getCompany(), c.getDepartment(), c.getJobTitle(), c.getEmail(), c.getType()};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                m.put(keys[i], values[i]);
            }
        }
        m.put("imAddresses", new JSONArray(c.getImAddresses()));
        // Same order as NUMBER_TYPES, so index i pairs each list with its key.
        List<List<ExtendedContactNumber>> lists = Arrays.asList(c.getWorkNumbers(), c.getMobileNumbers(), c.getHomeNumbers(),
                c.getExtensionNumbers(), c.getOtherNumbers(), c.getConferenceNumbers());
        Map<String, Object> numbers = new LinkedHashMap<>();
        for (int i = 0; i < NUMBER_TYPES.length; i++) {
            ArrayList<Object> list = new ArrayList<>();
            for (ExtendedContactNumber n : lists.get(i)) {
                // A number without a conference id is written as a plain string. One with an id
                // becomes an object that carries the pin only when set, matching what toContact
                // reads.
                if (n.getConferenceId() == null) {
                    list.add(n.getNumber());
                } else {
                    Map<String, Object> conference = new LinkedHashMap<>();
                    conference.put("number", n.getNumber());
                    conference.put("conferenceId", n.getConferenceId());
                    if (n.getSecurityPin() != null) {
                        conference.put("securityPin", n.getSecurityPin());
                    }
                    list.add(new JSONObject(conference));
                }
            }
            // Every kind is written, an empty one as an empty array.
            numbers.put(NUMBER_TYPES[i], new JSONArray(list));
        }
        m.put("numbers", new JSONObject(numbers));
        return new JSONObject(m);
    }
}
