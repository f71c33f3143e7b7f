/*
 * Draws a square bitmap with a filled circle in the given color, adds the initials centered in
 * white when there are any, and sets the bitmap on the view. The two-argument form uses the
 * contact color.
 */
package com.belrito.android.common.ui.avatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public final class AvatarPlaceholder {
    public static final int CONTACT_COLOR = 0xFF1565C0;
    public static final int ROOM_COLOR = 0xFF00897B;
    private static final int SIZE = 96;

    private AvatarPlaceholder() {}

    public static void showDefault(ImageView view, String initials) {
        showDefault(view, initials, CONTACT_COLOR);
    }

    public static void showDefault(ImageView view, String initials, int color) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        if (initials != null && !initials.isEmpty()) {
            paint.setColor(Color.WHITE);
            // Text height is 40 percent of the bitmap side: 38.4 px for a SIZE of 96.
            paint.setTextSize(SIZE * 0.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline is moved down by half the sum of descent and ascent (ascent is
            // negative). This puts the text's vertical middle on the circle's center.
            canvas.drawText(initials, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        view.setImageBitmap(bitmap);
    }
}
