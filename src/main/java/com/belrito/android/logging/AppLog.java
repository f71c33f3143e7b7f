/*
 * Thin static wrapper over the Android log. A class's simple name serves as the tag, and each
 * level forwards the tag and message unchanged.
 */
package com.belrito.android.logging;

import android.util.Log;

public final class AppLog {
    private AppLog() {}

    public static String tagFor(Class<?> type) {
        return type.getSimpleName();
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
