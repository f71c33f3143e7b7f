/*
 * One callback asking to send an email to the given address.
 */
package com.belrito.android.common.view.contactcard;

public interface EmailActionListener {
    void sendEmail(String address);
}
