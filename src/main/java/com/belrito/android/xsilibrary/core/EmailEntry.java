/*
 * Immutable holder for one email address string.
 */
package com.belrito.android.xsilibrary.core;

public class EmailEntry {
    private final String address;

    public EmailEntry(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
