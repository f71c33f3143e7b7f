/*
 * Pairs an address with a parameter string, both fixed at construction and returned unchanged.
 */
package com.belrito.android.common.features;

public class UrlSchemeCall {
    private final String address;
    private final String parameters;

    public UrlSchemeCall(String address, String parameters) {
        this.address = address;
        this.parameters = parameters;
    }

    public String getAddress() {
        return address;
    }

    public String getParameters() {
        return parameters;
    }
}
