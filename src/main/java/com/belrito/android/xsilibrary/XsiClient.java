/*
 * Server requests go through send, which opens a session with the connection manager's current
 * token and turns IOException into XsiException. Directory, call log, delete and voicemail count
 * methods swallow that exception and return an empty list, false or -1 instead. Lookups, call pull
 * and parked call retrieval pass it to the caller. subscribe registers a listener that copies
 * message-waiting counts into the application.
 */
package com.belrito.android.xsilibrary;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

import standin.Provider;
import standin.XsiServer;

/** Client of the provider's XSI server (directory, call logs, voicemail, call pull and park). */
public class XsiClient {
    /**
     * One call against an open session, so send alone supplies the session and handles IOException
     * for every request.
     */
    private interface Request<T> {
        T send(XsiServer server) throws IOException;
    }

    /**
     * Holds no state, so one instance serves both lookups and getDirectory.
     */
    private static final Request<JSONArray> DIRECTORY = new Request<JSONArray>() {
        @Override
        public JSONArray send(XsiServer server) throws IOException {
            return server.directory();
        }
    };

    /**
     * A fresh session is requested per call with the token current at that moment; the
     * XsiException carries only the IOException's message.
     */
    private static <T> T send(Request<T> request) throws XsiException {
        try {
            return request.send(Provider.get().xsi.session(ClientCommonApplication.getInstance().getConnectionManager().getToken()));
        } catch (IOException e) {
            throw new XsiException(e.getMessage());
        }
    }

    public ConferenceRoom lookupContact(String imAddress) throws XsiException {
        return find("imAddress", imAddress);
    }

    public ConferenceRoom lookupConferenceRoom(String bridgeAddress) throws XsiException {
        return find("bridgeAddress", bridgeAddress);
    }

    /**
     * Fetches the whole directory and scans it in order, comparing without case and returning the
     * first match. A null value matches nothing; a missing key reads as an empty string, so it
     * matches only an empty value. No match gives null.
     */
    private ConferenceRoom find(String key, String value) throws XsiException {
        JSONArray entries = send(DIRECTORY);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (value != null && value.equalsIgnoreCase(entry.optString(key))) {
                return new ConferenceRoom(entry);
            }
        }
        return null;
    }

    /**
     * A failed request gives the same empty list as an empty directory, so callers cannot tell the
     * two apart.
     */
    public ArrayList<ConferenceRoom> getDirectory() {
        ArrayList<ConferenceRoom> list = new ArrayList<>();
        try {
            JSONArray entries = send(DIRECTORY);
            for (int i = 0; i < entries.length(); i++) {
                list.add(new ConferenceRoom(entries.optJSONObject(i)));
            }
        } catch (XsiException e) {
            // an unreachable server gives an empty directory
        }
        return list;
    }

    public ArrayList<CallLogEntry> getCallLogs(final boolean enhanced) {
        ArrayList<CallLogEntry> list = new ArrayList<>();
        try {
            // enhanced is final so the anonymous request can capture it and pass it on to the
            // server.
            JSONArray logs = send(new Request<JSONArray>() {
                @Override
                public JSONArray send(XsiServer server) throws IOException {
                    return server.callLogs(enhanced);
                }
            });
            for (int i = 0; i < logs.length(); i++) {
                list.add(new CallLogEntry(logs.optJSONObject(i)));
            }
        } catch (XsiException e) {
            // an unreachable server gives no call logs
        }
        return list;
    }

    /**
     * False covers both a server that reports failure and one that cannot be reached.
     */
    public boolean deleteCallLog(final CallLogEntry entry) {
        try {
            return send(new Request<Boolean>() {
                @Override
                public Boolean send(XsiServer server) throws IOException {
                    return server.deleteCallLog(entry.getId());
                }
            });
        } catch (XsiException e) {
            return false;
        }
    }

    /** -1 when the server cannot be reached. */
    public int getVoicemailCount() {
        try {
            return send(new Request<Integer>() {
                @Override
                public Integer send(XsiServer server) throws IOException {
                    return server.voicemailCount();
                }
            });
        } catch (XsiException e) {
            return -1;
        }
    }

    /** The server's message-waiting notices set the app's voicemail count, which updates the badges. */
    public void subscribe() {
        Provider.get().xsi.setListener(new XsiServer.Listener() {
            @Override
            public void onMessageWaiting(int voicemails) {
                ClientCommonApplication.getInstance().setVoicemailCount(voicemails);
            }
        });
    }

    /** The call handed to this device ({"id", "number", "name", "xsi"}), or null when there is none. */
    public JSONObject pullCall() throws XsiException {
        // Unlike the list methods, a failure here is thrown to the caller rather than hidden.
        return send(new Request<JSONObject>() {
            @Override
            public JSONObject send(XsiServer server) throws IOException {
                return server.pullCall();
            }
        });
    }

    /**
     * Like pullCall, an unreachable server throws XsiException instead of giving a default.
     */
    public JSONObject retrieveParkedCall() throws XsiException {
        return send(new Request<JSONObject>() {
            @Override
            public JSONObject send(XsiServer server) throws IOException {
                return server.retrieveParkedCall();
            }
        });
    }
}
