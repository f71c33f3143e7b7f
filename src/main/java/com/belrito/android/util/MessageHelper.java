/*
 * Shows a message as a short-duration toast in the given context.
 */
package com.belrito.android.util;

import android.content.Context;
import android.widget.Toast;

public final class MessageHelper {
    private MessageHelper() {}

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
