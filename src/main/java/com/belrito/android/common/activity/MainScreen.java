/*
 * Callbacks a main screen gets to rebuild its tabs and refresh its options menu.
 */
package com.belrito.android.common.activity;

public interface MainScreen {
    void onTabsChanged();
    void refreshOptionsMenu();
}
