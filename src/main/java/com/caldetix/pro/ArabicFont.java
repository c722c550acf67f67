package com.caldetix.pro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's text font. No font file ships with the app, so this is the system sans-serif.
 */
public final class ArabicFont {
    private ArabicFont() {}

    public static Typeface normal(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface bold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /** Sets the font on every TextView of the tree, keeping each view's bold or italic style. */
    public static void apply(View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            Typeface current = text.getTypeface();
            text.setTypeface(normal(root.getContext()), current == null ? Typeface.NORMAL : current.getStyle());
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
}
