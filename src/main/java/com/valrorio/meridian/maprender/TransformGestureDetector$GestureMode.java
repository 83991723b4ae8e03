/*
 * Which pointers the detector tracks: none, the first two, or one.
 */
package com.valrorio.meridian.maprender;

enum TransformGestureDetector$GestureMode {
    NONE,
    MULTI_FINGER,
    ONE_FINGER
}
