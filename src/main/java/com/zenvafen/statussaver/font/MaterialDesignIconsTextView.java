/*
 * Text view that draws its text with an icon font read from the app's assets, so icon code points
 * in the text appear as glyphs.
 */
package com.zenvafen.statussaver.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MaterialDesignIconsTextView extends AppCompatTextView {
    /**
     * Shared by every instance and never reset. It stays null until the first view is built
     * outside edit mode.
     */
    private static Typeface iconTypeface;

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialDesignIconsTextView(Context context,
                                       AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Layout editor previews return here, keeping the default typeface and skipping the asset
        // read.
        if (isInEditMode()) {
            return;
        }

        // The typeface is cached in a static field so it is only created once.
        loadTypeface();
    }

    private void loadTypeface() {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/MaterialDesignIcons.ttf");
        }

        setTypeface(iconTypeface);
    }
}
