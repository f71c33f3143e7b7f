/*
 * Holds one immutable phone number with an optional conference id and security PIN; the
 * one-argument constructor leaves both extras null, so plain numbers and conference numbers share
 * one type.
 */
package com.belrito.xmpp.android.extended;

public class ExtendedContactNumber {
    private final String number;
    private final String conferenceId;
    private final String securityPin;

    public ExtendedContactNumber(String number) {
        this(number, null, null);
    }

    public ExtendedContactNumber(String number, String conferenceId, String securityPin) {
        this.number = number;
        this.conferenceId = conferenceId;
        this.securityPin = securityPin;
    }

    public String getNumber() {
        return number;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getSecurityPin() {
        return securityPin;
    }
}
