/*
 * Contract for a touch handler that reports scaling and forwards events to an OnGestureListener.
 */
package zalbero.zoom.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    @SuppressWarnings("unused")
    public boolean isScaling();

    public boolean onTouchEvent(MotionEvent ev);

    public void setOnGestureListener(OnGestureListener listener);

}
