package com.ralvavan.rskompas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The heart of the menu header and the icons of the menu rows.
 */
public class MyCustomImageView extends ImageView {

    public MyCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
