/*
 * Static shortcuts that draw an initials placeholder into an image view. setPlaceholder uses the
 * placeholder's default color, and setXsiPlaceholder uses its room color instead.
 */
package com.belrito.android.common.imaging.avatar;

import android.widget.ImageView;

import com.belrito.android.common.ui.avatar.AvatarPlaceholder;

public final class AvatarPainter {
    private AvatarPainter() {}

    public static void setPlaceholder(ImageView view, String initials) {
        AvatarPlaceholder.showDefault(view, initials);
    }

    public static void setXsiPlaceholder(ImageView view, String initials) {
        AvatarPlaceholder.showDefault(view, initials, AvatarPlaceholder.ROOM_COLOR);
    }
}
