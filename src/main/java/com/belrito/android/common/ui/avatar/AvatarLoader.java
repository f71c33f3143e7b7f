/*
 * Shows an avatar address in an image view. File addresses are decoded from disk, and content and
 * resource addresses are set as URIs. Anything else, null included, gets an initials placeholder
 * in the color placeholderColor gives.
 */
package com.belrito.android.common.ui.avatar;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

public class AvatarLoader {
    public void loadAvatar(String url, ImageView view, String initials) {
        Uri uri = url != null ? Uri.parse(url) : null;
        String scheme = uri != null ? uri.getScheme() : null;
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            view.setImageURI(uri);
        } else {
            AvatarPlaceholder.showDefault(view, initials, placeholderColor());
        }
    }

    /**
     * Subclasses override this to change only the fallback color.
     */
    protected int placeholderColor() {
        return AvatarPlaceholder.CONTACT_COLOR;
    }
}
