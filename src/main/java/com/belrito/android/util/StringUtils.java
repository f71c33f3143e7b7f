/*
 * Null-or-empty check for strings.
 */
package com.belrito.android.util;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
