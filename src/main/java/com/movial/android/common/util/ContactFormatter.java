/*
 * Static helpers that turn profiles, contacts, directory rooms and call log entries into display
 * names and up to two initials. They can also copy directory numbers and email into an extended
 * contact. Names fall back step by step. A profile uses its display name, otherwise first and last
 * name joined. A call log entry uses its name, otherwise its number, otherwise the withheld-number
 * text. mergeDirectoryData applies shouldMerge to each number kind and its own test to email, and
 * reports whether anything changed.
 */
package com.movial.android.common.util;

import android.text.TextUtils;

import com.belrito.android.common.fragments.ContactViewModel;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Locale;

public final class ContactFormatter {
    private ContactFormatter() {}

    /**
     * Example: empty display name, first name "Ana" and last name null give "Ana".
     */
    public static String getDisplayName(UserProfileData profile) {
        if (!TextUtils.isEmpty(profile.getDisplayName())) {
            return profile.getDisplayName();
        }
        return join(profile.getFirstName(), profile.getLastName());
    }

    public static String getDisplayName(ExtendedContact contact) {
        return contact.getDisplayName();
    }

    public static String getDisplayName(ConferenceRoom room) {
        return room.getDisplayName();
    }

    /**
     * Dispatches on the runtime type of the wrapped object; null or any other type yields an empty
     * string.
     */
    public static String getDisplayName(ContactViewModel model) {
        Object contact = model.getContact();
        if (contact instanceof Contact) {
            return ((Contact) contact).getDisplayName();
        }
        if (contact instanceof ConferenceRoom) {
            return getDisplayName((ConferenceRoom) contact);
        }
        return contact instanceof CallLogEntry ? getCallLogName((CallLogEntry) contact) : "";
    }

    /**
     * An entry with neither name nor number shows the withheld_number string.
     */
    public static String getCallLogName(CallLogEntry entry) {
        if (!TextUtils.isEmpty(entry.getName())) {
            return entry.getName();
        }
        return TextUtils.isEmpty(entry.getNumber())
                ? ClientCommonApplication.getInstance().getString(R.string.withheld_number) : entry.getNumber();
    }

    public static String getContactName(Contact contact) {
        return contact.getDisplayName();
    }

    public static String getInitials(ContactViewModel model) {
        return getInitials(getDisplayName(model));
    }

    public static String getRoomInitials(ConferenceRoom room) {
        return getInitials(room.getDisplayName());
    }

    /**
     * A null entry returns false and leaves the contact untouched. With overwrite false, only
     * empty fields are filled. With overwrite true, a differing directory value replaces the
     * contact's value.
     */
    public static boolean mergeDirectoryData(boolean overwrite, ExtendedContact contact, ConferenceRoom entry) {
        if (entry == null) {
            return false;
        }
        boolean changed = false;
        if (shouldMerge(overwrite, contact.getWorkNumbers(), entry.getWorkNumber())) {
            contact.setWorkNumber(new ExtendedContactNumber(entry.getWorkNumber()));
            changed = true;
        }
        if (shouldMerge(overwrite, contact.getExtensionNumbers(), entry.getExtension())) {
            contact.setExtensionNumber(new ExtendedContactNumber(entry.getExtension()));
            changed = true;
        }
        if (shouldMerge(overwrite, contact.getMobileNumbers(), entry.getMobileNumber())) {
            contact.setMobileNumber(new ExtendedContactNumber(entry.getMobileNumber()));
            changed = true;
        }
        String email = entry.getEmail();
        // Email follows the same rule as the numbers: a non-empty value that differs is written
        // when overwriting or when the contact has no email yet.
        if (!TextUtils.isEmpty(email) && !email.equals(contact.getEmail()) && (overwrite || TextUtils.isEmpty(contact.getEmail()))) {
            contact.setEmail(email);
            changed = true;
        }
        return changed;
    }

    /**
     * An empty directory value never merges and an empty current list always does. Otherwise only
     * the first current number is compared, and only when overwriting.
     */
    private static boolean shouldMerge(boolean overwrite, ArrayList<ExtendedContactNumber> current, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (current.isEmpty()) {
            return true;
        }
        return overwrite && !value.equals(current.get(0).getNumber());
    }

    /**
     * Null parts become empty, and trim drops the joining space when one side is missing; both
     * null give "".
     */
    private static String join(String first, String last) {
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    /**
     * Takes the first character of the first two words that begin with a letter and skips the
     * others, then upper-cases in the default locale. For example, "mary 2nd jones smith" gives
     * "MJ". A null or blank name gives "".
     */
    public static String getInitials(String name) {
        StringBuilder result = new StringBuilder();
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (result.length() < 2 && !word.isEmpty() && Character.isLetter(word.charAt(0))) {
                    result.append(word.charAt(0));
                }
            }
        }
        return result.toString().toUpperCase(Locale.getDefault());
    }
}
