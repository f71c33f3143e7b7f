/*
 * Wraps one label string that is fixed at construction and read back unchanged.
 */
package com.belrito.android.xsilibrary.directory;

public class PhoneLabel {
    private final String text;

    public PhoneLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
