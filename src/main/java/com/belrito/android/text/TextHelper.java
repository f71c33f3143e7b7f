/*
 * Null-or-empty check for any char sequence, not only strings.
 */
package com.belrito.android.text;

public final class TextHelper {
    private TextHelper() {}

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
