/*
 * Copies a TextView's text to the clipboard on long press and shows a short toast. Returning false
 * for empty text leaves the long press unconsumed, so other handling can still run.
 */
package com.movial.android.common.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.megapathvoice.megapathone.android.R;

public class CopyLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        // The view must be a TextView, or this cast throws.
        CharSequence text = ((TextView) view).getText();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }
}
