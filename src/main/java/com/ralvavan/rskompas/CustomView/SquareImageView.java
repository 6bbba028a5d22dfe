/*
 * An ImageView whose height always equals its measured width, so it is drawn as a square whatever
 * height its parent offers.
 */
package com.ralvavan.rskompas.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context aContext) {
        super(aContext);
    }

    public SquareImageView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }

    public SquareImageView(Context aContext, AttributeSet attrs, int defStyle) {
        super(aContext, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // ImageView measures first; the height the parent allowed is then dropped, so a view
        // measured 300 pixels wide becomes 300 by 300 even where the parent offered only 200 in
        // height.
        int measuredWidth 	= getMeasuredWidth();
        int measuredHeight 	= measuredWidth;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
