/*
 * Receives the touch events the activity passes to onTouchEvent and lets a GestureDetector
 * classify them. It reports each fling as one of the four swipe constants, and each double tap, to
 * the listener. Without that forwarding, no gesture is ever seen.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Turns the touch events an activity hands it into swipes in four directions and double taps. */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1, SWIPE_DOWN = 2, SWIPE_LEFT = 3, SWIPE_RIGHT = 4;
    private static final int MIN_DISTANCE = 100, MIN_VELOCITY = 100;

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }

    private final GestureDetector detector;
    private final SimpleGestureListener listener;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        this.detector = new GestureDetector(activity, this);
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
        // The larger axis decides the direction, and a tie counts as vertical; dx 150 and dy 40 at
        // velocityX 300 give SWIPE_RIGHT, while a dx of 80 is below MIN_DISTANCE and is dropped.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) return false;
            listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
        } else {
            if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY) return false;
            // Screen y grows downward, so a positive dy means SWIPE_DOWN.
            listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }
}
