/*
 * Shows a message to the user as a long-duration toast in the given context.
 */
package com.belrito.android.logging;

import android.content.Context;
import android.widget.Toast;

public final class ErrorNotifier {
    private ErrorNotifier() {}

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
