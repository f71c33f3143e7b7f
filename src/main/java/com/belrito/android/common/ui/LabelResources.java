/*
 * Maps a phone label's text, compared without case, to a string resource id. It returns 0 when the
 * text is missing or unknown.
 */
package com.belrito.android.common.ui;

import com.belrito.android.xsilibrary.directory.PhoneLabel;
import com.megapathvoice.megapathone.android.R;

import java.util.Locale;

public final class LabelResources {
    private LabelResources() {}

    public static int getStringRes(PhoneLabel label) {
        // Lowercasing with Locale.US keeps the match the same in every device locale. A null text
        // becomes empty and falls to 0, as "Home" does too.
        String text = label.getText() != null ? label.getText().toLowerCase(Locale.US) : "";
        switch (text) {
            case "work":
                return R.string.work_phone;
            case "mobile":
                return R.string.mobile_phone;
            case "extension":
                return R.string.work_extension;
            case "phone":
                return R.string.phone;
            default:
                return 0;
        }
    }
}
