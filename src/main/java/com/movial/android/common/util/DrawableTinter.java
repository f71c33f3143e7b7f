/*
 * Produces tinted drawables from resources and presence indicators for a buddy. The indicator is a
 * text label plus a filled oval. Both tint methods mutate the loaded drawable before tinting. A
 * presence state passes through index() into two parallel arrays, so unknown states fall back to
 * entry 0.
 */
package com.movial.android.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.ui.DisplayMetricsHelper;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class DrawableTinter {
    /**
     * Indexed by the same presence state as PRESENCE_TEXTS, so both arrays must keep the same
     * length and order; index() checks bounds against this array only.
     */
    private static final int[] PRESENCE_COLORS = { 0xFF9E9E9E, 0xFF43A047, 0xFFFFB300, 0xFFE53935 };
    private static final int[] PRESENCE_TEXTS = { R.string.presence_offline, R.string.presence_available,
            R.string.presence_away, R.string.presence_busy };

    private DrawableTinter() {}

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Context context = ClientCommonApplication.getInstance();
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    public static Drawable getButtonDrawable(int drawableRes, int colorRes) {
        Context context = ClientCommonApplication.getInstance();
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTintList(ContextCompat.getColorStateList(context, colorRes));
        return drawable;
    }

    /**
     * Returns false without touching the view when buddy is null. A non-empty status message wins
     * over the presence text. A null icon clears any start drawable.
     */
    public static boolean showPresenceStatus(Buddy buddy, TextView view, int variant, boolean withIcon) {
        if (buddy == null) {
            return false;
        }
        int state = buddy.getPresenceState();
        String status = buddy.getStatusMessage();
        view.setText(TextUtils.isEmpty(status) ? getPresenceText(view.getContext(), state) : status);
        view.setCompoundDrawablesWithIntrinsicBounds(withIcon ? getPresenceIcon(state, variant) : null, null, null, null);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    public static CharSequence getPresenceText(Context context, int state) {
        return context.getString(PRESENCE_TEXTS[index(state)]);
    }

    public static Drawable getPresenceIcon(int state, int variant) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(PRESENCE_COLORS[index(state)]);
        // Variant 1 gives a 10dp dot and any other variant 12dp, converted to pixels for the
        // current screen.
        int size = new DisplayMetricsHelper(ClientCommonApplication.getInstance()).dpToPx(variant == 1 ? 10 : 12);
        dot.setSize(size, size);
        return dot;
    }

    /**
     * For example, state 2 stays 2, while -1 or 7 become 0.
     */
    private static int index(int state) {
        return state >= 0 && state < PRESENCE_COLORS.length ? state : 0;
    }
}
