/*
 * Holds an AlertDialog builder subclass that adds nothing; the outer class cannot be instantiated.
 */
package com.belrito.android.common.activity;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class Dialogs {
    private Dialogs() {}

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
