/*
 * Wraps an AlertDialog built through ConfirmDialogBuilder. The builder passes title, message, view
 * and cancelability straight to the platform builder, but holds button texts and listeners until
 * create. create adds each button only when buttons are not hidden and its text id is non-zero,
 * then builds the dialog. show and dismiss delegate to that dialog.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog {
    private final AlertDialog dialog;

    /**
     * Package-private, so code outside this package gets instances only from the builder.
     */
    ConfirmDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class ConfirmDialogBuilder {
        private final AlertDialog.Builder builder;
        /**
         * 0 means no button was set, since Android never assigns resource id 0.
         */
        private int positiveText;
        private int negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean buttonsHidden;

        public ConfirmDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public ConfirmDialogBuilder setTitle(int title) {
            builder.setTitle(title);
            return this;
        }

        public ConfirmDialogBuilder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public ConfirmDialogBuilder setMessage(int message) {
            builder.setMessage(message);
            return this;
        }

        public ConfirmDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public ConfirmDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public ConfirmDialogBuilder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Overrides any buttons set, whether called before or after the button setters.
         */
        public ConfirmDialogBuilder hideButtons() {
            buttonsHidden = true;
            return this;
        }

        /**
         * Calling create again builds another dialog from the same builder, with the buttons
         * applied again.
         */
        public ConfirmDialog create() {
            if (!buttonsHidden && positiveText != 0) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (!buttonsHidden && negativeText != 0) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            return new ConfirmDialog(builder.create());
        }
    }
}
