/*
 * Read-only view over one call log JSON object from the XSI server; each getter reads the object
 * when called, so nothing is cached.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Date;

import org.json.JSONObject;

public class CallLogEntry {
    private final JSONObject log;

    public CallLogEntry(JSONObject log) {
        this.log = log;
    }

    /**
     * A missing or JSON null key gives null rather than optString's empty string, so callers can
     * test for absence.
     */
    private String get(String key) {
        return log.isNull(key) ? null : log.optString(key);
    }

    public String getId() {
        return get("id");
    }

    public String getNumber() {
        return get("number");
    }

    public String getName() {
        return get("name");
    }

    /**
     * A missing time gives 0, the epoch; the value is read as milliseconds.
     */
    public Date getDate() {
        return new Date(log.optLong("time"));
    }

    /**
     * Types compare with case; an unknown type makes all three checks false.
     */
    public boolean isMissed() {
        return "missed".equals(get("type"));
    }

    public boolean isReceived() {
        return "received".equals(get("type"));
    }

    public boolean isOutgoing() {
        return "outgoing".equals(get("type"));
    }

    /**
     * A present but empty name or number still counts, since get returns "" for it.
     */
    public boolean isHuntGroupCall() {
        return get("huntGroupName") != null || get("huntGroupNumber") != null;
    }

    public boolean isHuntGroupIncoming() {
        return log.optBoolean("huntGroupIncoming");
    }

    public String getHuntGroupName() {
        return get("huntGroupName");
    }

    public String getHuntGroupNumber() {
        return get("huntGroupNumber");
    }
}
