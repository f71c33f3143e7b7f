/*
 * Shows a spinner screen between static show and hide calls. Two static fields reconcile a hide
 * that can land before onCreate: hide, run on the main thread, finishes the recorded instance or
 * else sets a flag that onCreate consumes by finishing at once.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

// A full-screen spinner shown while work runs; hide() may come from any thread, even before creation.
public class ProgressActivity extends AppCompatActivity {
    private static ProgressActivity shown;
    private static boolean hideRequested;

    public static void show(Activity activity) {
        // Clears a pending hide left from an earlier show so it cannot close this new screen.
        hideRequested = false;
        activity.startActivity(new Intent(activity, ProgressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    public static void hide(Context context) {
        // Posting to the main looper keeps reads and writes of the static fields on the thread
        // that runs onCreate and onDestroy.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shown != null) {
                    shown.finish();
                    shown = null;
                } else {
                    hideRequested = true;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_screen);
        if (hideRequested) {
            hideRequested = false;
            finish();
        } else {
            shown = this;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }
}
