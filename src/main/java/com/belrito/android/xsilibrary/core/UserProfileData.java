/*
 * Immutable value holding a user's first, last and display names, IM address and number, all set
 * once by the constructor. Nothing is checked, so any field may be null or empty, and callers must
 * test each one before use.
 */
package com.belrito.android.xsilibrary.core;

public class UserProfileData {
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String imAddress;
    private final String number;

    public UserProfileData(String firstName, String lastName, String displayName, String imAddress, String number) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.imAddress = imAddress;
        this.number = number;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImAddress() {
        return imAddress;
    }

    public String getNumber() {
        return number;
    }
}
