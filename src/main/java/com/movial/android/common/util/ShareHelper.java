/*
 * Static helpers that hide the soft keyboard, read a dimension in pixels, share the app's share
 * text through a chooser, and open an SMS composer addressed to one or more numbers.
 */
package com.movial.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.config.AccessControl;
import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;
import java.util.Collections;

public final class ShareHelper {
    private ShareHelper() {}

    /**
     * A null view is ignored; otherwise the keyboard is hidden for that view's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getDimension(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, AccessControl.getShareText());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.drawer_share)));
    }

    /**
     * An empty list does nothing. The numbers go into one smsto URI separated by ";", e.g. 123 and
     * 456 give "smsto:123;456". name becomes the chooser title and may be null.
     */
    public static void sendSms(Context context, ArrayList<String> numbers, String name) {
        if (numbers.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        context.startActivity(Intent.createChooser(intent, name));
    }

    public static void sendSmsTo(Context context, String number) {
        // Wraps the single number in a mutable ArrayList to match sendSms's parameter type, with
        // no chooser title.
        sendSms(context, new ArrayList<>(Collections.singletonList(number)), null);
    }
}
