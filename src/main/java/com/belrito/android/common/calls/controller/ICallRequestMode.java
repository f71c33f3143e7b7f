package com.belrito.android.common.calls.controller;

public interface ICallRequestMode {
    boolean isModeChooser();

    /** 1 an XSI call, 2 a SIP call. */
    int getCallType();

    /** 1 new call, 2 transfer, 3 add to conference. */
    int getRequestType();

    int getCallId();
}
