/*
 * A checked exception that carries only a message, passed straight to Exception.
 */
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {
    public XsiException(String message) {
        super(message);
    }
}
