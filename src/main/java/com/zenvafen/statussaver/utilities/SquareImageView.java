/*
 * An image view that always takes its height from the width the layout gives it.
 */
package com.zenvafen.statussaver.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView as tall as it is wide, for the grid thumbnails.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the height measure exactly like the
        // width, whatever height the grid row offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
