package com.valrorio.meridian.maprender;

import android.graphics.Matrix;

/**
 * This interface can be used to listen for gestures when a {@link TransformGestureDetector} is used.
 *
 * <p>Note: {@link #onTransformChange(Matrix)} is <b>the most important method</b> of this interface,
 * since it provides you with the transformation to be applied to your map as the gesture continues.
 */
public interface TransformGestureDetector$TransformGestureListener {

    /**
     * Fired when the gesture requires an update to the map's matrix.
     *
     * @param matrix the matrix that should be applied to your map image.
     */
    void onTransformChange(Matrix matrix);

    /**
     * Fired when a 1-finger gesture begins.
     *
     * @param x x-coordinate of the start location, in the map's coordinate space
     * @param y y-coordinate of the start location, in the map's coordinate space
     */
    void onDown(float x, float y);

    /**
     * Fired when a 1-finger tap ends.
     *
     * @param x x-coordinate of the end location, in the map's coordinate space
     * @param y y-coordinate of the end location, in the map's coordinate space
     * @see #onDoubleTap(float, float)
     */
    void onTap(float x, float y);

    /**
     * Fired when a 1-finger tap starts shortly after a previous 1-finger tap.
     */
    void onDoubleTap(float x, float y);

    /**
     * Fired when a 2-finger tap ends.
     *
     * @param x x-coordinate of the gesture's mid-point, in the map's coordinate space
     * @param y y-coordinate of the gesture's mid-point, in the map's coordinate space
     */
    void onTwoFingerTap(float x, float y);

    /**
     * Fired when a 2-finger gesture has been held for {@link TransformGestureDetector$TransformGestureOptions#longPressMin},
     * and its mid-point has not moved.
     *
     * @param x x-coordinate of the gesture's mid-point, in the map's coordinate space
     * @param y y-coordinate of the gesture's mid-point, in the map's coordinate space
     */
    void onTwoFingerLongPress(float x, float y);
}
