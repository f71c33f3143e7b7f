/*
 * Static logging facade that forwards everything to AppLog. Method start and method finish both
 * log only the method name at verbose level, so their entries look the same.
 */
package com.belrito.android.util;

import com.belrito.android.logging.AppLog;

public final class Logger {
    private Logger() {}

    public static String getTag(Class<?> type) {
        return AppLog.tagFor(type);
    }

    public static void methodStarted(String tag, String method) {
        AppLog.verbose(tag, method);
    }

    public static void methodFinished(String tag, String method) {
        AppLog.verbose(tag, method);
    }

    public static void debug(String tag, String message) {
        AppLog.debug(tag, message);
    }

    public static void info(String tag, String message) {
        AppLog.info(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        AppLog.error(tag, message, error);
    }
}
