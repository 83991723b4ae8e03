/*
 * When run, reports a two-finger long press only if the current two-finger midpoint, which is
 * rebaselined on every move, still lies within 20 pixels of the midpoint of the two down points.
 * The point is reported in map coordinates through the inverse matrix.
 */
package com.valrorio.meridian.maprender;

class LongPressRunnable implements Runnable
{
    final TransformGestureDetector detector;

    LongPressRunnable(TransformGestureDetector det)
    {
        detector = det;
    }

    @Override
    public void run()
    {
        detector.gestureDistance = Math.sqrt(Math.pow(detector.midPoint.x - detector.focusOrigin.x, 2) + Math.pow(detector.midPoint.y - detector.focusOrigin.y, 2));
        if (detector.gestureDistance < 20) {
            float[] touchPoint = new float[] { detector.focusOrigin.x, detector.focusOrigin.y };
            detector.getInverseMatrix().mapPoints(touchPoint);
            detector.fireDoubleLongPressOnTiledImageAt(touchPoint[0], touchPoint[1]);
        }
    }
}
