/**
 * Stands in for the provider's XMPP server: roster with groups and favorites, buddies with presence
 * and subscriptions, chat and room messages, rooms, pending guests and guest links. State comes from
 * the sample account and changes only through what the app sends or what a test makes the other
 * party do (the methods under "the other party").
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppServer {
    public interface Client {
        void connected();
        void connectFailed(boolean sessionRefused);
        void messageReceived(String chatId, String from, String text, boolean room);
        void presenceChanged(String jid, int state, String status, String location);
        void guestsChanged(String roomJid);
        void screenSharingStarted(String chatId);
        void roomClosed(String roomJid);
        void connectionLost();
    }

    public static final int JOINED = 0, PRIVATE = 1, FAILED = 2;

    public boolean up = true;
    public boolean holdConnect;
    public JSONObject roster;
    public final Map<String, JSONObject> buddies = new LinkedHashMap<>();
    public final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    public final Set<String> joinedRooms = new HashSet<>();
    public final Map<String, List<String>> sentMessages = new HashMap<>();
    public final Map<String, List<String>> invitations = new HashMap<>();
    public final Map<String, List<String>> pendingGuests = new HashMap<>();
    public final Map<String, List<String>> acceptedGuests = new HashMap<>();
    public final List<String> closedChats = new ArrayList<>();
    private final String roomDomain;
    private final JSONObject user;
    private String token;
    private Client client, heldClient;
    private String heldToken;
    private int createdRooms;

    public XmppServer(JSONObject account) {
        roster = account.optJSONObject("roster");
        JSONArray list = account.optJSONArray("buddies");
        for (int i = 0; list != null && i < list.length(); i++) {
            buddies.put(list.optJSONObject(i).optString("imAddress"), list.optJSONObject(i));
        }
        list = account.optJSONArray("rooms");
        for (int i = 0; list != null && i < list.length(); i++) {
            rooms.put(list.optJSONObject(i).optString("jid"), list.optJSONObject(i));
        }
        roomDomain = "rooms." + account.optJSONObject("config").optString("imDomain");
        user = account.optJSONObject("user");
    }

    // ---- the app's side
    public synchronized void connect(String jid, String token, Client client) {
        if (!up || !Provider.get().signIn.valid(token)) {
            client.connectFailed(up); // up: the token was refused
        } else if (holdConnect) {
            heldClient = client;
            heldToken = token;
        } else {
            this.token = token;
            this.client = client;
            client.connected();
        }
    }

    public synchronized void disconnect(String token) {
        if (token != null && token.equals(this.token)) {
            this.token = null;
            client = null;
            joinedRooms.clear();
        }
    }

    private boolean ok(String token) {
        return up && token != null && token.equals(this.token) && Provider.get().signIn.valid(token);
    }

    public synchronized JSONObject getRoster(String token) {
        return ok(token) ? roster : null;
    }

    public synchronized boolean saveRoster(String token, JSONObject roster) {
        if (ok(token)) {
            this.roster = roster;
        }
        return ok(token);
    }

    /** Adds the contact (id <= 0 gets a new id, into the named group or the first) or replaces it. */
    public synchronized boolean saveContact(String token, JSONObject contact, String groupName) {
        if (!ok(token)) {
            return false;
        }
        JSONArray groups = roster.optJSONArray("groups");
        int maxId = 0;
        boolean replaced = false;
        for (int i = 0; i < groups.length(); i++) {
            JSONArray contacts = groups.optJSONObject(i).optJSONArray("contacts");
            for (int j = 0; j < contacts.length(); j++) {
                int id = contacts.optJSONObject(j).optInt("id");
                maxId = Math.max(maxId, id);
                if (id == contact.optInt("id")) {
                    try {
                        contacts.put(j, contact);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    replaced = true;
                }
            }
        }
        if (!replaced) {
            JSONObject group = groups.optJSONObject(0);
            for (int i = 0; i < groups.length(); i++) {
                if (groups.optJSONObject(i).optString("name").equals(groupName)) {
                    group = groups.optJSONObject(i);
                }
            }
            if (contact.optInt("id") <= 0) {
                put(contact, "id", maxId + 1);
            }
            group.optJSONArray("contacts").put(contact);
        }
        return true;
    }

    public synchronized JSONArray getBuddies(String token) {
        return ok(token) ? new JSONArray(buddies.values()) : null;
    }

    /** The user's own avatar (base64 of an image), as the data file gives it; null when it gives none. */
    public synchronized String ownAvatar(String token) {
        return ok(token) ? user.optString("avatar", null) : null;
    }

    public synchronized boolean addBuddy(String token, String jid, String name, String phone) {
        if (ok(token)) {
            JSONObject buddy = new JSONObject();
            put(buddy, "imAddress", jid);
            put(buddy, "name", name);
            put(buddy, "phone", phone);
            put(buddy, "subscribed", true);
            buddies.put(jid, buddy);
        }
        return ok(token);
    }

    public synchronized boolean removeBuddy(String token, String jid) {
        return ok(token) && buddies.remove(jid) != null;
    }

    public synchronized boolean setSubscribed(String token, String jid, boolean subscribed) {
        if (ok(token) && !buddies.containsKey(jid)) {
            addBuddy(token, jid, null, null);
        }
        return ok(token) && put(buddies.get(jid), "subscribed", subscribed) != null;
    }

    public synchronized boolean setPresence(String token, int state, String status, String location) {
        return ok(token);
    }

    public synchronized boolean sendMessage(String token, String chatId, String text) {
        if (ok(token)) {
            list(sentMessages, chatId).add(text);
        }
        return ok(token);
    }

    public synchronized boolean closeChat(String token, String chatId) {
        return ok(token) && closedChats.add(chatId);
    }

    public synchronized String roomName(String roomJid) {
        JSONObject room = rooms.get(roomJid);
        return room != null && !room.optString("name").isEmpty() ? room.optString("name") : roomJid.split("@")[0];
    }

    /** Creates a room owned by the user and invites the given users; null when refused. */
    public synchronized String createRoom(String token, String name, List<String> invitees) {
        if (!ok(token)) {
            return null;
        }
        String jid = "chat-" + (++createdRooms) + "@" + roomDomain;
        JSONObject room = new JSONObject();
        put(room, "jid", jid);
        put(room, "name", name);
        put(room, "owner", true);
        rooms.put(jid, room);
        for (String invitee : invitees) {
            list(invitations, invitee).add(jid);
        }
        return jid;
    }

    /** Jids of the rooms whose name or jid contains the query, ignoring case. */
    public synchronized List<String> searchRooms(String token, String query) {
        List<String> found = new ArrayList<>();
        String q = query.toLowerCase();
        for (JSONObject room : rooms.values()) {
            if (ok(token) && (room.optString("jid").contains(q) || room.optString("name").toLowerCase().contains(q))) {
                found.add(room.optString("jid"));
            }
        }
        return found;
    }

    /** JOINED, PRIVATE (a private room of someone else) or FAILED (no session or no such room). */
    public synchronized int joinRoom(String token, String roomJid) {
        JSONObject room = rooms.get(roomJid);
        if (!ok(token) || room == null) {
            return FAILED;
        }
        if (room.optBoolean("private") && !room.optBoolean("owner")) {
            return PRIVATE;
        }
        joinedRooms.add(roomJid);
        return JOINED;
    }

    public synchronized boolean leaveRoom(String token, String roomJid) {
        return ok(token) && joinedRooms.remove(roomJid);
    }

    public synchronized boolean isOccupant(String token, String roomJid) {
        return ok(token) && joinedRooms.contains(roomJid);
    }

    /** Delivers a room invitation; only an occupant may invite. */
    public synchronized boolean invite(String token, String roomJid, String invitee) {
        return isOccupant(token, roomJid) && list(invitations, invitee).add(roomJid);
    }

    public synchronized List<String> pendingGuests(String roomJid) {
        return new ArrayList<>(list(pendingGuests, roomJid));
    }

    public synchronized boolean acceptGuest(String token, String roomJid, String guest) {
        return ok(token) && list(pendingGuests, roomJid).remove(guest) && list(acceptedGuests, roomJid).add(guest);
    }

    /** The guest link of a room the user owns, else null. */
    public synchronized String guestLink(String token, String roomJid) {
        JSONObject room = rooms.get(roomJid);
        return ok(token) && room != null && room.optBoolean("owner") ? "https://meet.example.com/guest/" + roomJid.split("@")[0] : null;
    }

    // ---- the other party (tests and runs)
    public synchronized void release() {
        holdConnect = false;
        if (heldClient != null) {
            Client held = heldClient;
            heldClient = null;
            connect(null, heldToken, held);
        }
    }

    /** The server drops the live connection (it goes down or ends the session) and tells the client. */
    public synchronized void dropConnection() {
        Client dropped = client;
        disconnect(token);
        if (dropped != null) {
            dropped.connectionLost();
        }
    }

    public synchronized void buddySendsMessage(String fromJid, String text) {
        if (client != null) {
            client.messageReceived(fromJid, fromJid, text, false);
        }
    }

    public synchronized void buddyChangesPresence(String jid, int state, String status, String location) {
        JSONObject buddy = buddies.get(jid);
        if (buddy != null) {
            put(buddy, "presence", state);
            put(buddy, "status", status);
            put(buddy, "location", location);
        }
        if (client != null) {
            client.presenceChanged(jid, state, status, location);
        }
    }

    public synchronized void guestAsksToEnter(String roomJid, String guest) {
        list(pendingGuests, roomJid).add(guest);
        if (client != null) {
            client.guestsChanged(roomJid);
        }
    }

    public synchronized void screenSharingStarted(String chatId) {
        if (client != null) {
            client.screenSharingStarted(chatId);
        }
    }

    public synchronized void closeRoom(String roomJid) {
        rooms.remove(roomJid);
        joinedRooms.remove(roomJid);
        if (client != null) {
            client.roomClosed(roomJid);
        }
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<>());
        }
        return map.get(key);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
