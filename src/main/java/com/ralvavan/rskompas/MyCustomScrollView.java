package com.ralvavan.rskompas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the content page (activity_stranka).
 */
public class MyCustomScrollView extends ScrollView {

    public MyCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
