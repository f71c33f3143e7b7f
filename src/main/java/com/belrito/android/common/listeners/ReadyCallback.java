/*
 * One parameterless callback, onReady, which returns nothing.
 */
package com.belrito.android.common.listeners;

public interface ReadyCallback {
    void onReady();
}
