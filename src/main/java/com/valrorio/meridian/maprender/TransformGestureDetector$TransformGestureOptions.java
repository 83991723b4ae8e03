/*
 * Holds the tuning values the detector reads directly: scale limits, animation duration, limits
 * for pan, zoom and rotation momentum, tap timings and the rotation-delay thresholds. Only the
 * scale limits have accessors, and their setters return this so calls can be chained.
 */
package com.valrorio.meridian.maprender;

public class TransformGestureDetector$TransformGestureOptions {

    protected int zoomToDuration = 900;

    protected float maxScale = 2.0f;
    protected float minScale = 0.5f;

    protected boolean limitZoom = true;
    protected boolean bounceZoom = false;

    protected boolean limitEdges = false;
    protected boolean bounceEdges = true;

    /**
     * Pan speed limits in screen pixels per second; below minVelocity a fling stops.
     */
    protected float maxVelocity = 3000.0f;
    protected float minVelocity = 10.0f;

    protected boolean allowZoomMomentum = false;
    protected float maxScaleVelocity = 500.0f;
    protected float minScaleVelocity = 5.0f;

    protected boolean allowRotationMomentum = false;
    protected float maxRotationVelocity = (float) Math.PI;
    protected float minRotationVelocity = 0.34906584f;

    /**
     * Tap and press timings in milliseconds, compared against MotionEvent times.
     */
    protected long tapTimeMin = 20;
    protected long tapTimeMax = 200;
    protected long longPressMin = 1500;

    protected long doubleTapDelayMax = 200;
    protected long doubleTapRepeatDelay = 1000;

    protected boolean useRotationDelay = true;
    /**
     * A pinch starts rotating only once its summed angle passes this limit in radians before its
     * summed relative scale change passes rotationDelayScaleLimit.
     */
    protected float rotationDelayAngleLimit = (float) Math.toRadians(10f);
    protected float rotationDelayScaleLimit = 0.1f;

    public static TransformGestureDetector$TransformGestureOptions OptionsFactory() {
        TransformGestureDetector$TransformGestureOptions options = new TransformGestureDetector$TransformGestureOptions();

        return options;
    }


    public final float getMaxScale() {
        return maxScale;
    }

    public final float getMinScale() {
        return minScale;
    }

    /**
     * The detector clamps with the maximum first and then the minimum, so if minScale exceeds
     * maxScale, minScale wins.
     */
    public final TransformGestureDetector$TransformGestureOptions setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    public final TransformGestureDetector$TransformGestureOptions setMinScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

}
