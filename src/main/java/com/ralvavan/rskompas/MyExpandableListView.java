/*
 * An ExpandableListView with no extra behaviour; its one constructor lets XML layouts inflate it.
 */
package com.ralvavan.rskompas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The main menu list (activity_main2).
 */
public class MyExpandableListView extends ExpandableListView {

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
