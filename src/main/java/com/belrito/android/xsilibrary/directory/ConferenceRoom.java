/*
 * Read-only view over one directory JSON object; getters read the object on demand. get maps a
 * missing or JSON null key to null, which isDirectoryEntry, getDirectoryNumber and the phone label
 * choice depend on.
 */
package com.belrito.android.xsilibrary.directory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.belrito.android.xsilibrary.core.EmailEntry;

/** A directory entry, or a conference room when it has a bridge address. */
public class ConferenceRoom {
    private final JSONObject entry;

    public ConferenceRoom(JSONObject entry) {
        this.entry = entry;
    }

    private String get(String key) {
        return entry.isNull(key) ? null : entry.optString(key);
    }

    public String getDisplayName() {
        return get("displayName");
    }

    public String getNumber() {
        return get("number");
    }

    public String getWorkNumber() {
        return get("workNumber");
    }

    public String getExtension() {
        return get("extension");
    }

    public String getMobileNumber() {
        return get("mobileNumber");
    }

    public String getEmail() {
        return get("email");
    }

    public String getImAddress() {
        return get("imAddress");
    }

    public String getAvatarUri() {
        return get("avatarUri");
    }

    public String getBridgeAddress() {
        return get("bridgeAddress");
    }

    public String getBridgeId() {
        return get("bridgeId");
    }

    /**
     * A missing or JSON null bridge address makes this a plain directory entry.
     */
    public boolean isDirectoryEntry() {
        return getBridgeAddress() == null;
    }

    /** The label of the work number; "phoneLabel" describes "number", so it serves only when that is the work number. */
    public PhoneLabel getPhoneLabel() {
        // number "100" with workNumber "100" and phoneLabel "Desk" gives "Desk"; with workNumber
        // "200" it gives "Work". A null number uses phoneLabel, and a missing phoneLabel falls
        // back to "Work".
        return new PhoneLabel(getNumber() == null || getNumber().equals(getWorkNumber()) ? entry.optString("phoneLabel", "Work") : "Work");
    }

    public DirectoryNumber getDirectoryNumber() {
        // Null when the entry has no number, so callers must check before use.
        return getNumber() == null ? null : new DirectoryNumber(getNumber());
    }

    public ArrayList<EmailEntry> getEmailAddresses() {
        ArrayList<EmailEntry> list = new ArrayList<>();
        JSONArray emails = entry.optJSONArray("emails");
        // A missing emails array gives an empty list; elements that are not strings become their
        // string form.
        for (int i = 0; emails != null && i < emails.length(); i++) {
            list.add(new EmailEntry(emails.optString(i)));
        }
        return list;
    }
}
