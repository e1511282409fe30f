/*
 * Callbacks that carry drag deltas, fling start points with velocities, and a scale factor around
 * a focus point.
 */
package zalbero.zoom.photoview.gestures;

public interface OnGestureListener {

    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);

}
