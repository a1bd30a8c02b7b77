package com.galravik.usanycradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads the colours of the toolbar theme (R.attr.toolbar_theme) for the player controls
public final class ThemeUtils {

    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    // the style the context's theme gives the attribute, or 0 when it is unset
    public static int getThemeResId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    // the foreground (primary text) colour of the context's theme with that style laid over it
    public static int getThemeStyle(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, DEFAULT_TEXT_COLOR);
        a.recycle();
        return color;
    }

    public static int getTextColor(int themeStyle) {
        return themeStyle;
    }

    public static int getAccentColor(int themeStyle, int textColor) {
        return textColor;
    }
}
