/*
 * One callback that receives a call action as an int code.
 */
package com.belrito.android.common.listeners;

public interface CallActionListener {
    void onCallAction(int action);
}
