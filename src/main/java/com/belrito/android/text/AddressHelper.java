/*
 * Normalizes chat and call addresses and extracts a phone number from them.
 */
package com.belrito.android.text;

import java.util.Locale;

public final class AddressHelper {
    private AddressHelper() {}

    public static String normalize(String address) {
        if (address == null) {
            return null;
        }
        // Trims and lowercases, then drops one sip: or xmpp: prefix and everything from the first
        // slash on. For example, " SIP:User@Host/phone" gives "user@host", and null gives null.
        String result = address.trim().toLowerCase(Locale.US);
        if (result.startsWith("sip:")) {
            result = result.substring(4);
        } else if (result.startsWith("xmpp:")) {
            result = result.substring(5);
        }
        int slash = result.indexOf('/');
        return slash < 0 ? result : result.substring(0, slash);
    }

    public static String extractNumber(String address) {
        String value = normalize(address);
        if (value == null) {
            return null;
        }
        int at = value.indexOf('@');
        if (at >= 0) {
            value = value.substring(0, at);
        }
        // Only the part before @ counts. Spaces, brackets, dots and dashes are removed, and what
        // remains must be digits with an optional leading plus. For example, "sip:+1 (555)
        // 010-2000@host" gives "+15550102000", while "ann@host" gives null.
        String number = value.replaceAll("[\\s().-]", "");
        return number.matches("\\+?[0-9]+") ? number : null;
    }
}
