/**
 * Stands in for the provider's XSI server: directory entries and conference rooms, call logs,
 * voicemail count and message-waiting notices, call pull and call park retrieve. State comes from
 * the sample account and from what the app or a test (playing the other party) does.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XsiServer {
    public interface Listener {
        void onMessageWaiting(int voicemails);
    }

    public boolean up = true;
    private final JSONObject account;
    private final JSONArray directory = new JSONArray();
    private final ArrayList<JSONObject> callLogs = new ArrayList<>();
    private int voicemails;
    private int addedLogs;
    private JSONObject callElsewhere;
    private JSONObject parkedCall;
    private Listener listener;

    public XsiServer(JSONObject account) {
        this.account = account;
        for (String key : new String[] {"directory", "conferenceRooms"}) {
            JSONArray entries = account.optJSONArray(key);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                directory.put(entries.optJSONObject(i));
            }
        }
        JSONArray logs = account.optJSONArray("callLogs");
        for (int i = 0; logs != null && i < logs.length(); i++) {
            JSONObject log = copy(logs.optJSONObject(i));
            put(log, "time", System.currentTimeMillis() - log.optLong("minutesAgo") * 60000L);
            callLogs.add(log);
        }
        voicemails = account.optInt("voicemails");
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void check() throws IOException {
        if (!up) {
            throw new IOException("XSI server unreachable");
        }
    }

    /** The server as a request of the app's session reaches it: a signed-out app gets no answer. */
    public XsiServer session(String token) throws IOException {
        if (!Provider.get().signIn.valid(token)) {
            throw new IOException("XSI session refused");
        }
        return this;
    }

    public JSONArray directory() throws IOException {
        check();
        return directory;
    }

    /** Newest first; the basic format has no hunt-group fields. */
    public JSONArray callLogs(boolean enhanced) throws IOException {
        check();
        ArrayList<JSONObject> sorted = new ArrayList<>(callLogs);
        sorted.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        JSONArray result = new JSONArray();
        for (JSONObject log : sorted) {
            JSONObject entry = copy(log);
            if (!enhanced) {
                entry.remove("huntGroupName");
                entry.remove("huntGroupNumber");
                entry.remove("huntGroupIncoming");
            }
            result.put(entry);
        }
        return result;
    }

    public boolean deleteCallLog(String id) throws IOException {
        check();
        for (Iterator<JSONObject> it = callLogs.iterator(); it.hasNext(); ) {
            if (it.next().optString("id").equals(id)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int voicemailCount() throws IOException {
        check();
        return voicemails;
    }

    public JSONObject pullCall() throws IOException {
        check();
        JSONObject call = handOver(callElsewhere);
        callElsewhere = null;
        return call;
    }

    public JSONObject retrieveParkedCall() throws IOException {
        check();
        JSONObject call = handOver(parkedCall);
        parkedCall = null;
        return call;
    }

    private JSONObject handOver(JSONObject call) {
        if (call == null) {
            return null;
        }
        put(call, "id", Provider.get().sip.handOver(call.optString("number")));
        return put(call, "xsi", true);
    }

    // The other party and the user's other devices, for runs and tests.

    public JSONObject addCallLog(String type, String number, String name) {
        JSONObject log = new JSONObject();
        put(log, "id", "added-" + (++addedLogs));
        put(log, "type", type);
        put(log, "number", number);
        put(log, "name", name);
        put(log, "time", System.currentTimeMillis());
        callLogs.add(log);
        return copy(log);
    }

    public void leaveVoicemail() {
        voicemails++;
        messageWaiting();
    }

    public void listenToVoicemails() {
        voicemails = 0;
        messageWaiting();
    }

    private void messageWaiting() {
        if (listener != null) {
            listener.onMessageWaiting(voicemails);
        }
    }

    /** The user is on a call with number on another device; the app can pull it. */
    public void callOnOtherDevice(String number, String name) {
        callElsewhere = put(put(new JSONObject(), "number", number), "name", name);
    }

    /** A call for the user is parked; the app can retrieve it. */
    public void parkCall(String number, String name) {
        parkedCall = put(put(new JSONObject(), "number", number), "name", name);
    }
}
