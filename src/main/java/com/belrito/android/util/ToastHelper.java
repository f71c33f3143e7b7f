/*
 * Announces the title to accessibility services through the given view, and does nothing when
 * either one is null.
 */
package com.belrito.android.util;

import android.content.Context;
import android.view.View;

public final class ToastHelper {
    private ToastHelper() {}

    public static void show(Context context, View view, CharSequence title) {
        if (view != null && title != null) {
            view.announceForAccessibility(title);
        }
    }
}
