package com.solbedor.gtdsmaacoandroid.component;

/**
 * Swipe and double-tap gestures, as told to a SimpleGestureListener.
 */
public class SwipeGestureFilter {

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
