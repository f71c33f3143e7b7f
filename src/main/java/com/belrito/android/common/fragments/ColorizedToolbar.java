/*
 * A toolbar that, on applyTheme, paints its background in the primary color and tints its title
 * and overflow icon with the menu button color.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.megapathvoice.megapathone.android.R;

public class ColorizedToolbar extends Toolbar {
    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyTheme() {
        int color = ContextCompat.getColor(getContext(), R.color.PrimaryMenuButton);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        setTitleTextColor(color);
        Drawable overflow = getOverflowIcon();
        if (overflow != null) {
            // mutate keeps the tint from reaching other drawables that share this icon's state.
            overflow.mutate().setTint(color);
        }
    }
}
