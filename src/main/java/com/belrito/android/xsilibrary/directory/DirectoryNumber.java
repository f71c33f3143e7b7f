/*
 * Immutable wrapper for one directory phone number string.
 */
package com.belrito.android.xsilibrary.directory;

public class DirectoryNumber {
    private final String value;

    public DirectoryNumber(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
