/*
 * Queues dialog requests from intents and shows them one at a time as non-cancelable alerts,
 * finishing itself once the queue is empty. Both onCreate and onNewIntent enqueue. onResume starts
 * showing only when no dialog is up, and each OK tap clears the current dialog and shows the next.
 * The queue is static, so it outlives the activity instance, and hasPendingDialog exposes its
 * state.
 */
package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;

// Shows the requested alert dialogs one after another; requests not shown yet stay pending.
public class DialogActivity extends AppCompatActivity {
    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    public static final String ANYWHERE_DIALOG = "ANYWHERE DIALOG";
    public static final String WELCOME_DIALOG = "WELCOME_DIALOG";

    /**
     * Holds only the two known dialog types, in arrival order.
     */
    private static final ArrayList<String> pending = new ArrayList<>();
    private AlertDialog dialog;

    public static boolean hasPendingDialog() {
        return !pending.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        request(intent);
    }

    private static void request(Intent intent) {
        String type = intent.getStringExtra(EXTRA_DIALOG_TYPE);
        // Intents with another action, or with a type that is neither known dialog type, are
        // dropped.
        if (ACTION_SHOW_ALERT_DIALOG.equals(intent.getAction())
                && (ANYWHERE_DIALOG.equals(type) || WELCOME_DIALOG.equals(type))) {
            pending.add(type);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping while a dialog is up keeps a later resume from stacking a second dialog.
        if (dialog == null) {
            showNext();
        }
    }

    private void showNext() {
        if (pending.isEmpty()) {
            // An empty queue closes the activity, also when it was started without a valid
            // request.
            finish();
            return;
        }
        // The type is removed before showing, so the dialog on screen no longer counts as pending;
        // any type other than welcome gets the anywhere texts.
        boolean welcome = WELCOME_DIALOG.equals(pending.remove(0));
        dialog = new AlertDialog.Builder(this)
                .setTitle(welcome ? R.string.welcome_dialog_title : R.string.anywhere_dialog_title)
                .setMessage(welcome ? R.string.welcome_dialog_text : R.string.anywhere_dialog_text)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cleared first, so that showNext either sets the field to the next dialog
                        // or finishes.
                        dialog = null;
                        showNext();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog window from outliving its activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
