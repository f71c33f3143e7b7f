/*
 * One callback for a back press, which returns a boolean to whoever calls it.
 */
package com.belrito.android.common.listeners;

public interface BackPressHandler {
    boolean handleBackPressed();
}
