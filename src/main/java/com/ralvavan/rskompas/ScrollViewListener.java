/*
 * Callback interface that receives a MyCustomScrollView with its new and previous scroll offsets.
 */
package com.ralvavan.rskompas;

public interface ScrollViewListener {
    void onScrollChanged(MyCustomScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
