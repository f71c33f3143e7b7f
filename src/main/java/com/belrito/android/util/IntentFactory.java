/*
 * Builds an explicit intent for the target class in the given context.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;

public final class IntentFactory {
    private IntentFactory() {}

    public static Intent create(Context context, Class<?> target) {
        return new Intent(context, target);
    }
}
