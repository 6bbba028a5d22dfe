package com.ralvavan.rskompas;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeLeft / onSwipeRight. The context may be null
 * (GestureDetector then uses the default ViewConfiguration values).
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * True makes onTouch consume every event, so a view that is not clickable (a plain layout)
     * still receives the whole gesture after ACTION_DOWN and the fling can be seen.
     */
    private final boolean consumeTouch;

    public OnSwipeTouchListener(Context context, boolean consumeTouch) {
        this.consumeTouch = consumeTouch;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                // A mostly vertical fling is no swipe.
                if (Math.abs(diffX) <= Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                return diffX > 0 ? onSwipeRight() : onSwipeLeft();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        return consumeTouch || handled;
    }

    /** Finger moved right. Returns whether the swipe was used. */
    public abstract boolean onSwipeRight();

    /** Finger moved left. Returns whether the swipe was used. */
    public abstract boolean onSwipeLeft();
}
