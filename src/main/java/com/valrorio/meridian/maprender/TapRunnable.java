/*
 * Resolves a pending tap once the double-tap window has passed, as a single, two-finger or double
 * tap in map coordinates. A tap within tapTimeMax of a two-finger lift counts as two-finger. It
 * then clears the tap state so the next lift can post another runnable.
 */
package com.valrorio.meridian.maprender;

class TapRunnable implements Runnable {
    final TransformGestureDetector detector;
    final long eventTime;

    TapRunnable(TransformGestureDetector det, long time) {
        detector = det;
        eventTime = time;
    }

    @Override
    public void run() {
        float[] touchPoint = new float[]{detector.tapPoint.x, detector.tapPoint.y};
        detector.getInverseMatrix().mapPoints(touchPoint);
        // doubleTapPending and tapPoint are read when this runs, not when it is posted, so a
        // second touch-down inside the window turns this into a double tap.
        if (!detector.doubleTapPending) {

            if ((eventTime - detector.lastTouchUpTime) < detector.options.tapTimeMax) {
                detector.fireTwoFingerSingleTapOnTiledImageAt(touchPoint[0], touchPoint[1]);

            } else {
                detector.fireSingleTapOnTiledImageAt(touchPoint[0], touchPoint[1]);
            }

        } else {
            // Double taps closer together than doubleTapRepeatDelay are not reported, but their
            // time is still recorded.
            if (detector.lastDoubleTapTime + detector.options.doubleTapRepeatDelay < eventTime) {
                detector.fireDoubleTapOnTiledImageAt(touchPoint[0], touchPoint[1]);
            }
            detector.lastDoubleTapTime = eventTime;
        }
        detector.lastTapTime = 0L;
        detector.tapPending = false;
    }
}
