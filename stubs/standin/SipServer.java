/**
 * Stands in for the provider's SIP registrar and proxy: registration, calls placed, answered,
 * held, transferred, added to a conference and ended. A test plays the other party.
 * Call states: 0 ringing, 1 answered, 2 held, 3 ended. It records what each placed call dialled, and
 * the XSI server logs the call, as the provider does.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SipServer {
    public interface Client {
        void onCallState(int callId, int state);

        void onIncomingCall(int callId, String number, String name);

        void onMissedCall(JSONObject log);
    }

    public boolean up = true;
    public boolean refuseRegistration;
    public boolean incomingCallsBlocked;
    /** Call id -> number it was transferred to. */
    public final Map<Integer, String> transfers = new HashMap<>();
    /** Call id -> numbers added to its conference. */
    public final Map<Integer, ArrayList<String>> conferences = new HashMap<>();
    /** Call id -> what the app dialled. */
    public final Map<Integer, Dialled> dialled = new HashMap<>();
    private final JSONObject account;
    private final Map<Integer, Integer> states = new HashMap<>();
    private Client client;
    private int nextId = 1;

    /** The number, the video flag and the bridge id that a dial string gives after the number (",,id#"). */
    public static class Dialled {
        public final String number;
        public final boolean video;
        public final String bridge;

        Dialled(String dialString, boolean video) {
            String[] parts = dialString.split(",,", 2);
            number = parts[0];
            this.video = video;
            bridge = parts.length > 1 ? parts[1].replace("#", "") : null;
        }
    }

    public SipServer(JSONObject account) {
        this.account = account;
    }

    /** The registration's answer ({"incomingCallsBlocked"}), or null when refused (also for an invalid session token). */
    public JSONObject register(String token, Client client) {
        if (!up || refuseRegistration || !Provider.get().signIn.valid(token)) {
            return null;
        }
        this.client = client;
        return new JSONObject(Collections.singletonMap("incomingCallsBlocked", incomingCallsBlocked));
    }

    public void unregister() {
        client = null;
    }

    /** The new call's id, or -1 when not registered, unreachable or given no number. */
    public int placeCall(String number, boolean video) {
        if (!up || client == null || number.isEmpty()) {
            return -1;
        }
        boolean voicemail = number.equals(account.optJSONObject("config").optString("voicemailNumber"));
        if (voicemail) {
            Provider.get().xsi.listenToVoicemails();
        }
        states.put(nextId, voicemail ? 1 : 0);
        Dialled call = new Dialled(number, video);
        dialled.put(nextId, call);
        Provider.get().xsi.addCallLog("outgoing", call.number, null);
        return nextId++;
    }

    /** A call the XSI server moves to this device, already answered. */
    int handOver(String number) {
        states.put(nextId, 1);
        return nextId++;
    }

    public int getState(int callId) {
        Integer state = states.get(callId);
        return state == null ? 3 : state;
    }

    public void end(int callId) {
        states.remove(callId);
    }

    public void hold(int callId) {
        if (getState(callId) == 1) {
            states.put(callId, 2);
        }
    }

    /** Takes a held call off hold; false when it was not held. */
    public boolean resume(int callId) {
        if (getState(callId) != 2) {
            return false;
        }
        states.put(callId, 1);
        return true;
    }

    public boolean transfer(int callId, String number) {
        if (states.remove(callId) == null) {
            return false;
        }
        transfers.put(callId, number);
        return true;
    }

    public boolean addToConference(int callId, String number) {
        if (getState(callId) == 3) {
            return false;
        }
        if (!conferences.containsKey(callId)) {
            conferences.put(callId, new ArrayList<>());
        }
        conferences.get(callId).add(number);
        return true;
    }

    // The other party, for runs and tests.

    public void answer(int callId) {
        if (getState(callId) == 0) {
            states.put(callId, 1);
            client.onCallState(callId, 1);
        }
    }

    public void hangUp(int callId) {
        if (states.remove(callId) != null && client != null) {
            client.onCallState(callId, 3);
        }
    }

    /** The new call's id, or -1 when it could not reach the app and was logged as missed. */
    public int incomingCall(String fromNumber, String name) {
        if (client == null || incomingCallsBlocked) {
            missCall(fromNumber, name);
            return -1;
        }
        int callId = nextId++;
        states.put(callId, 0);
        client.onIncomingCall(callId, fromNumber, name);
        return callId;
    }

    public void missCall(String fromNumber, String name) {
        JSONObject log = Provider.get().xsi.addCallLog("missed", fromNumber, name);
        if (client != null) {
            client.onMissedCall(log);
        }
    }
}
