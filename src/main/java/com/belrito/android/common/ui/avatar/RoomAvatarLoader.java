/*
 * Avatar loader whose placeholder uses the room color instead of the contact color.
 */
package com.belrito.android.common.ui.avatar;

public class RoomAvatarLoader extends AvatarLoader {
    @Override
    protected int placeholderColor() {
        return AvatarPlaceholder.ROOM_COLOR;
    }
}
