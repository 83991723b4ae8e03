/*
 * Turns Android touch events into panning, pinch-zoom and rotation of a map. It keeps scale,
 * rotation and offset (the screen position of the map origin) and rebuilds a map-to-screen matrix,
 * which is sent to the listener whenever it changes. onTouchEvent applies finger movement
 * directly, and on release it averages recent samples into velocities. Each call to
 * dampenAndApplyMotion advances by the time since the previous call: it decays those velocities,
 * bounces the map back toward the screen center and steps the animations started by the adjust
 * methods. Taps and two-finger long presses are decided by runnables posted to a Handler, which
 * read this class's fields when they run.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.log.MeridianLogger$Feature;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransformGestureDetector {
    private static final MeridianLogger LOGGER = MeridianLogger.forTag("TransformGestureDetector").andFeature(MeridianLogger$Feature.MAPS);

    private TransformGestureDetector$TransformGestureListener listener;
    private Handler handler;

    /**
     * offset is where the map origin lands on screen, because buildMatrix translates last; scale
     * and rotation (in radians) act about that origin.
     */
    private PointF offset = new PointF();
    private float scale = 1.0f;
    private float rotation = 0.0f;
    private Matrix matrix = new Matrix();

    private RectF screenRect = new RectF();
    private RectF viewRect = new RectF();

    /**
     * onTouchEvent holds this lock for the whole event, while dampenAndApplyMotion only tries it,
     * so a frame step is skipped rather than blocked.
     */
    private final Lock lock = new ReentrantLock();

    private float savedRotation = 0.0f;
    /**
     * A savedScale of zero or below means nothing is saved.
     */
    private float savedScale = -1.0f;
    private PointF savedOffset = new PointF();

    /**
     * For each animation, a start time of zero means it is idle. These times come from
     * System.currentTimeMillis, unlike the touch times, which are uptime.
     */
    private float scaleAnimTarget = 0.0f;
    private float scaleAnimStart = 0.0f;
    private long scaleAnimStartTime = 0L, scaleAnimEndTime = 0L;

    private PointF offsetAnimTarget = new PointF();
    private PointF offsetAnimStart = new PointF();
    private long offsetAnimStartTime = 0L, offsetAnimEndTime = 0L;

    private float rotationAnimTarget = 0.0f;
    private float rotationAnimStart = 0.0f;
    private long rotationAnimStartTime = 0L, rotationAnimEndTime = 0L;

    private TransformGestureDetector$GestureMode gestureMode = TransformGestureDetector$GestureMode.NONE;

    /**
     * Event time of the last two-finger lift. A one-finger tap that ends within tapTimeMax of it
     * is treated as a two-finger tap.
     */
    long lastTouchUpTime = 0L;

    /**
     * focusStart is the touch baseline (the single finger, or the two-finger midpoint) and
     * setPointers resets it on every event, so applyTouch measures per-event deltas. focusOrigin
     * copies it only for two fingers and is read by the tap and long-press runnables.
     */
    private PointF focusStart = new PointF();
    PointF focusOrigin = new PointF();

    /**
     * Distance and atan2 angle between the two tracked fingers at the last baseline.
     */
    private float initialDistance = 0.0f;
    private float initialAngle = 0.0f;

    /**
     * Rotation-delay state, reset when a tracked finger of a pinch lifts.
     */
    private float accumulatedAngleDelta;
    private float accumulatedScaleDelta;
    private boolean angleDelayPassed;
    private boolean scaleDelayPassed;

    /**
     * secondaryPointerId is -1 while only one finger is tracked.
     */
    private int primaryPointerId = 0;
    private int secondaryPointerId = 0;

    private PointF primaryPoint = new PointF();
    private PointF secondaryPoint = new PointF();

    /**
     * Pan velocity in pixels per second, scale velocity fed into a zoom factor, and rotation
     * velocity in radians per second. They are set on release from the momentum samples and
     * decayed in dampenAndApplyMotion.
     */
    private volatile float velocityX = 0.0f;
    private volatile float velocityY = 0.0f;
    private float bounceVelocityX = 0.0f;
    private float bounceVelocityY = 0.0f;
    /**
     * Set once a bounce changes direction. Bouncing then stays off until a one-finger or
     * two-finger gesture reaches dampenAndApplyMotion.
     */
    private boolean bouncing = false;

    private volatile float scaleVelocity = 0.0f;
    private volatile float rotationVelocity = 0.0f;

    /**
     * Uptime of the last baseline. It is also the start of the first frame step whenever
     * lastMomentumTime is zero.
     */
    private volatile long gestureStartTime = 0L;

    /**
     * lastTapTime is nonzero only from a recognized tap until its TapRunnable runs; a touch-down
     * inside that window sets doubleTapPending.
     */
    long lastTapTime = 0L;
    long lastDoubleTapTime = 0L;
    PointF tapPoint = new PointF();
    private PointF downPoint = new PointF();
    private PointF secondDownPoint = new PointF();
    /**
     * midPoint is the midpoint of the two down points and is compared with focusOrigin by the
     * long-press check. gestureDistance holds the average finger movement at the last pinch lift,
     * or the distance found by that check.
     */
    PointF midPoint = new PointF();
    double gestureDistance = 0f;

    /**
     * tapPending stops a second TapRunnable from being posted while one is still waiting.
     */
    volatile boolean tapPending = false;
    volatile boolean doubleTapPending = false;
    private Runnable longPressRunnable = new LongPressRunnable(this);

    /**
     * The last matrix sent to the listener, so an unchanged matrix is not sent again.
     */
    private long lastMomentumTime = 0l;
    private Matrix lastMatrix = new Matrix();

    TransformGestureDetector$TransformGestureOptions options;

    private TransformGestureDetector$MomentumMemory momentumMemory;

    public TransformGestureDetector(TransformGestureDetector$TransformGestureListener listener) {
        this(listener, null);
    }

    public TransformGestureDetector(TransformGestureDetector$TransformGestureListener listener, TransformGestureDetector$TransformGestureOptions options) {
        setOptions(options);
        this.listener = listener;
        // new Handler() binds to the calling thread's Looper, so construction needs a thread that
        // has one; the tap and long-press runnables then run on that thread. The momentum memory
        // keeps four samples.
        this.handler = new Handler();
        this.momentumMemory = new TransformGestureDetector$MomentumMemory(4);
    }

    // Quadratic ease-out: t elapsed time, b start value, c total change, d duration.
    private float easeOut(long t, float b, float c, long d)
    {
        // With f = t/d the result is b + c·f·(2 − f): at f = 0.5 it has covered 75% of c, and at f
        // = 1 it reaches b + c. d is an animation duration, which the adjust methods only set when
        // it is positive.
        float f = (float) t / d;
        return (-c*f*(f - 2f)) + b;
    }

    /**
     * With limitZoom the stored scale itself is clamped here; with the defaults, 2.4 becomes 2.0.
     * The matrix scales and rotates (radians converted to degrees) about the map origin, then
     * moves that origin to offset. It is copied into matrix, which the inverse mappings and adjust
     * methods read.
     */
    private Matrix buildMatrix() {
        if (options.limitZoom) {
            scale = Math.max(Math.min(scale, options.maxScale), options.minScale);
        }
        Matrix ret = new Matrix();

        ret.setScale(scale, scale);
        ret.postRotate((float) (rotation * 180f / Math.PI));
        ret.postTranslate(offset.x, offset.y);

        matrix.set(ret);
        fireMatrixChanged(ret);
        return ret;
    }

    /**
     * Applies movement without turning samples into velocity; the live branches also zero the
     * velocities.
     */
    private void applyTouchMomentum(MotionEvent event) {
        applyTouch(event, false);
    }

    /**
     * Runs once per event. It first records a velocity sample, then either applies the live
     * transform or, with generateMomentum, converts the stored samples into velocities. It
     * finishes by rebuilding the matrix, unless a tracked pointer is missing from the event.
     */
    private void applyTouch(MotionEvent event, boolean generateMomentum) {
        float timeDelta = 0;
        // Deltas are divided by the seconds since the last baseline. If gestureStartTime is unset
        // or no time has passed, no sample is taken, which also avoids dividing by zero.
        if (this.gestureStartTime > 0) {
            timeDelta = (float) (event.getEventTime() - gestureStartTime) / 1000.0f;
        }
        if (timeDelta > 0) {
            int primaryPointer = event.findPointerIndex(primaryPointerId);
            int secondaryPointer = event.findPointerIndex(secondaryPointerId);
            if (primaryPointer != -1 && secondaryPointer != -1) {
                PointF newFingerOne = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                PointF newFingerTwo = new PointF(event.getX(secondaryPointer), event.getY(secondaryPointer));

                PointF touchMid = new PointF((newFingerTwo.x + newFingerOne.x) / 2, (newFingerTwo.y + newFingerOne.y) / 2);

                // Velocity is baseline minus current position. A finger moving 30 px right in 0.01
                // s gives -3000 px/s; dampenAndApplyMotion subtracts velocity from offset, so the
                // map then moves right.
                touchMid.set((focusStart.x - touchMid.x) / timeDelta, (focusStart.y - touchMid.y) / timeDelta);

                // Change in finger spread (pixels per second) and in finger angle (radians per
                // second), both measured since the baseline.
                float scaleDelta = ((float) Math.sqrt(Math.pow(newFingerTwo.x - newFingerOne.x, 2.0) + Math.pow(newFingerTwo.y - newFingerOne.y, 2.0)) - initialDistance) / timeDelta;

                float angleDelta = ((float) (Math.atan2(newFingerTwo.y-newFingerOne.y, newFingerTwo.x-newFingerOne.x)) - initialAngle) / timeDelta;

                momentumMemory.rememberEvent(new TransformGestureDetector$MomentumMemory$TouchMomentum(touchMid, scaleDelta, angleDelta, gestureMode, event.getEventTime()));
            }  else if (primaryPointer != -1) {
                PointF newFingerOne = new PointF(event.getX(primaryPointer), event.getY(primaryPointer));
                PointF touchMid = newFingerOne;

                touchMid.set((focusStart.x - touchMid.x) / timeDelta, (focusStart.y - touchMid.y) / timeDelta);

                momentumMemory.rememberEvent(new TransformGestureDetector$MomentumMemory$TouchMomentum(touchMid, 0f, 0f, gestureMode, event.getEventTime()));
            }
        }
        PointF touchVelocity;
        switch (gestureMode) {
            case MULTI_FINGER: {
                int primaryPointer = event.findPointerIndex(primaryPointerId);
                int secondaryPointer = event.findPointerIndex(secondaryPointerId);
                if (primaryPointer >= 0 && secondaryPointer >= 0) {
                    primaryPoint.set(event.getX(primaryPointer), event.getY(primaryPointer));
                    secondaryPoint.set(event.getX(secondaryPointer), event.getY(secondaryPointer));

                    // On release the averaged samples are added to the current velocities and the
                    // memory is emptied, so the next gesture starts with no samples.
                    if (generateMomentum) {
                        touchVelocity = momentumMemory.getTouchVelocity();
                        if (touchVelocity != null) {
                            velocityX += touchVelocity.x;
                            velocityY += touchVelocity.y;
                        }
                        scaleVelocity += momentumMemory.getScaleVelocity();
                        rotationVelocity += momentumMemory.getAngleVelocity();
                        momentumMemory.forgetEvents();
                        break;
                    }

                    // Live movement cancels any fling, zoom or spin momentum.
                    velocityX = 0.0f;
                    velocityY = 0.0f;
                    rotationVelocity = 0.0f;
                    scaleVelocity = 0.0f;

                    // The pan follows the midpoint, and the zoom is the ratio of the finger
                    // spreads since the previous event.
                    float newMidX = (secondaryPoint.x + primaryPoint.x) / 2, newMidY = (secondaryPoint.y + primaryPoint.y) / 2;

                    float midDeltaX = newMidX - focusStart.x,
                            midDeltaY = newMidY - focusStart.y;

                    float newDistance = (float) Math.sqrt(Math.pow(secondaryPoint.x - primaryPoint.x, 2) + Math.pow(secondaryPoint.y - primaryPoint.y, 2));
                    float zoomDeltaFactor = newDistance / initialDistance;
                    // Whichever passes its limit first, the summed scale change or the summed
                    // angle, stops the other from accumulating. Rotation is applied only after
                    // angleDelayPassed, so a pinch that zooms first does not rotate until a finger
                    // lifts.
                    if (options.useRotationDelay && !angleDelayPassed) {
                        // Converts the factor into a symmetric relative change: 1.25 gives 0.25,
                        // and 0.8 gives -(1.25 − 1) = -0.25, so pinching in and out count equally.
                        float scaledScaleDelta = zoomDeltaFactor - 1.0f;
                        if (zoomDeltaFactor < 1.0f) {
                            scaledScaleDelta = -((1.0f / zoomDeltaFactor) - 1.0f);
                        }
                        accumulatedScaleDelta += scaledScaleDelta;
                        if (Math.abs(accumulatedScaleDelta) > options.rotationDelayScaleLimit) {
                            scaleDelayPassed = true;
                        }
                    }
                    float newAngle = (float) Math.atan2(secondaryPoint.y - primaryPoint.y, secondaryPoint.x - primaryPoint.x);

                    float rotationDelta = newAngle - initialAngle;
                    if (options.useRotationDelay && !scaleDelayPassed) {
                        accumulatedAngleDelta += rotationDelta;
                        if (Math.abs(accumulatedAngleDelta) > options.rotationDelayAngleLimit) {
                            angleDelayPassed = true;
                        }
                    }

                    Matrix ret = new Matrix();

                    // Shrinks the factor so the scale stays in range. For example, scale 1.8 with
                    // factor 1.25 would give 2.25, so the factor becomes 2.0/1.8 ≈ 1.11.
                    if (options.limitZoom) {
                        float newZoom = scale * zoomDeltaFactor;

                        if (newZoom > options.maxScale) {
                            zoomDeltaFactor = options.maxScale / scale;
                        } else if (newZoom < options.minScale) {
                            zoomDeltaFactor = options.minScale / scale;
                        }
                    }


                    // The incremental screen-space step: zoom and turn about the new midpoint,
                    // then move by the midpoint's shift. The map origin is then carried along by
                    // mapping offset through this step.
                    ret.setScale(zoomDeltaFactor, zoomDeltaFactor, newMidX, newMidY);
                    if (!options.useRotationDelay
                            || (options.useRotationDelay
                            && angleDelayPassed))
                    {
                        ret.postRotate((float) (rotationDelta * 180f / Math.PI), newMidX, newMidY);
                    }
                    ret.postTranslate(midDeltaX, midDeltaY);

                    float[] points = new float[] { offset.x, offset.y };

                    ret.mapPoints(points);
                    scale *= zoomDeltaFactor;
                    if (!options.useRotationDelay
                            || (options.useRotationDelay
                            && angleDelayPassed))
                    {
                        rotation += rotationDelta;
                    }
                    offset.x = points[0];
                    offset.y = points[1];

                } else {
                    // A tracked pointer is missing from this event, so nothing is applied or
                    // rebuilt.
                    return;
                }
            } break;
            case ONE_FINGER: {
                int primaryPointer = event.findPointerIndex(primaryPointerId);
                if (primaryPointer >= 0) {
                    primaryPoint.set(event.getX(primaryPointer), event.getY(primaryPointer));
                } else {
                    return;
                }
                if (generateMomentum) {
                    touchVelocity = momentumMemory.getTouchVelocity();
                    if (touchVelocity != null) {
                        velocityX += touchVelocity.x;
                        velocityY += touchVelocity.y;
                    }
                    momentumMemory.forgetEvents();
                    break;
                }

                velocityX = 0.0f;
                velocityY = 0.0f;

                // Pans by the finger's movement since the previous event.
                offset.x += primaryPoint.x - focusStart.x;
                offset.y += primaryPoint.y - focusStart.y;
            } break;
            default: break;
        }

        buildMatrix();
    }

    // Mark: - Transform Handlers

    private void resetMotion(TransformGestureDetector$GestureMode newMode) {
        // The cases fall through. NONE and MULTI_FINGER clear the spin, zoom and bounce velocities
        // and then the pan velocity. ONE_FINGER clears only the pan velocity, so zoom or rotation
        // momentum keeps running under one finger.
        switch (newMode) {
            case NONE:
            case MULTI_FINGER: {
                rotationVelocity = 0.0f;
                scaleVelocity = 0.0f;
                bounceVelocityX = 0.0f;
                bounceVelocityY = 0.0f;
            }
            case ONE_FINGER: {
                velocityX = 0.0f;
                velocityY = 0.0f;
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sets the baselines that applyTouch measures from; it is called on every move, so each event
     * is measured from the previous one. Both ids must be present in the event, because a missing
     * id gives index -1. NONE changes nothing, so ids may then be null.
     */
    private void setPointers(TransformGestureDetector$GestureMode newMode, MotionEvent event, int[] ids) {
        switch (newMode) {
            case MULTI_FINGER: {
                primaryPointerId = ids[0];
                secondaryPointerId = ids[1];

                int primaryPointer = event.findPointerIndex(primaryPointerId),
                        secondaryPointer = event.findPointerIndex(secondaryPointerId);

                primaryPoint.set(event.getX(primaryPointer), event.getY(primaryPointer));
                secondaryPoint.set(event.getX(secondaryPointer), event.getY(secondaryPointer));

                focusStart.set((secondaryPoint.x + primaryPoint.x) / 2, (secondaryPoint.y + primaryPoint.y) / 2);
                focusOrigin.set(focusStart);

                initialDistance = (float) Math.sqrt(Math.pow(secondaryPoint.x - primaryPoint.x, 2) + Math.pow(secondaryPoint.y - primaryPoint.y, 2));
                initialAngle = (float) Math.atan2(secondaryPoint.y - primaryPoint.y, secondaryPoint.x - primaryPoint.x);
                gestureStartTime = event.getEventTime();
            } break;
            case ONE_FINGER: {
                int primaryPointer = event.findPointerIndex(ids[0]);
                primaryPointerId = ids[0];
                primaryPoint.set(event.getX(primaryPointer), event.getY(primaryPointer));
                focusStart.set(primaryPoint);
                gestureStartTime = event.getEventTime();
                // -1 makes applyTouch find no second pointer and take the one-finger sample path.
                secondaryPointerId = -1;
            } break;
            default:
                break;
        }
    }

    /**
     * Maps screen points to map coordinates. If the matrix cannot be inverted, Matrix.invert
     * leaves ret as the identity.
     */
    final Matrix getInverseMatrix() {
        Matrix ret = new Matrix();
        matrix.invert(ret);

        return ret;
    }

    // Mark: Map Transform Controls

    public void adjustCenter(PointF newOffset) {
        this.adjustCenter(newOffset, true);
    }

    /**
     * newOffset is a map point to bring to the screen center, and null is ignored. A duration of
     * zero or less moves it at once and cancels any pan animation. Otherwise dampenAndApplyMotion
     * eases from the map point now at the center to newOffset over duration ms.
     */
    public void adjustCenter(PointF newOffset, int duration) {
        if (newOffset != null) {

            if (duration <= 0) {
                resetMotion(TransformGestureDetector$GestureMode.NONE);
                offsetAnimTarget.x = 0;
                offsetAnimTarget.y = 0;
                offsetAnimStart.x = 0;
                offsetAnimStart.y = 0;
                offsetAnimStartTime = 0;
                offsetAnimEndTime = 0;

                // Shifts offset by the screen center minus the point's screen position; a point
                // drawn at (700, 300) on a 1000×1000 screen shifts offset by (-200, +200).
                float[] point = new float[] { newOffset.x, newOffset.y };
                matrix.mapPoints(point);

                this.offset.x += (-point[0]) + this.screenRect.centerX();
                this.offset.y += (-point[1]) + this.screenRect.centerY();

                buildMatrix();
            } else {
                float[] center = new float[] { this.screenRect.centerX(), this.screenRect.centerY() };
                Matrix inverse = getInverseMatrix();
                inverse.mapPoints(center);

                offsetAnimTarget.x = newOffset.x;
                offsetAnimTarget.y = newOffset.y;
                offsetAnimStart.x = center[0];
                offsetAnimStart.y = center[1];
                // Wall-clock start time; the animation only advances when dampenAndApplyMotion
                // runs.
                offsetAnimStartTime = System.currentTimeMillis();
                offsetAnimEndTime = offsetAnimStartTime + duration;
            }
        }
    }

    public void adjustCenter(PointF newOffset, boolean animate) {
        this.adjustCenter(newOffset, animate ? options.zoomToDuration : 0);
    }

    public void adjustRotation(float newRotation) {
        this.adjustRotation(newRotation, true);
    }

    /**
     * Both angles are first normalized to [0, 2π). The remainder keeps its sign, so -1 becomes 2π
     * − 1 ≈ 5.28 after the addition. An equal target returns early and leaves any running rotation
     * animation as it is.
     */
    public void adjustRotation(float newRotation, int duration) {
        if (Math.abs(this.rotation) > (Math.PI * 2)) {
            this.rotation = (float) (this.rotation % (Math.PI * 2));
            //reset rotation
        }
        if (this.rotation < 0) {
            this.rotation += (Math.PI * 2);
            //adjust rotation
        }

        if (Math.abs(newRotation) > (Math.PI * 2)) {
            newRotation = (float) (newRotation % (Math.PI * 2));
            //reset rotation
        }
        if (newRotation < 0) {
            newRotation += (Math.PI * 2);
            //adjust rotation
        }

        if (newRotation == this.rotation) {
            return;
        }

        if (newRotation == this.rotation) {
            return;
        }

        if (duration <= 0) {
            this.rotationAnimTarget = 0;
            this.rotationAnimStart = 0;
            this.rotationAnimStartTime = 0;
            this.rotationAnimEndTime = 0;

            this.rotation = newRotation;
            buildMatrix();
        } else {
            this.rotationAnimStart = this.rotation;

            // Takes the shorter way round. From 0.2 to 6.0 the gap is 5.8 > π, so the target
            // becomes 6.0 − 2π ≈ -0.28, and the map turns 0.48 rad back instead of 5.8 forward.
            if (Math.abs(this.rotation - newRotation) > Math.PI) {
                newRotation += (newRotation > this.rotation ? -2 : 2f) * Math.PI;
            }

            this.rotationAnimTarget = newRotation;
            this.rotationAnimStartTime = System.currentTimeMillis();
            this.rotationAnimEndTime = this.rotationAnimStartTime + duration;

        }
    }

    public void adjustRotation(float newRotation, boolean animate) {
        adjustRotation(newRotation, animate ? options.zoomToDuration : 0);
    }

    public void adjustScale(float newScale) {
        this.adjustScale(newScale, true);
    }

    public void adjustScale(float newScale, int duration) {
        // The scale is clamped to the limits even when limitZoom is off. A request for the current
        // scale does nothing, and so does not cancel a running animation either.
        newScale = Math.max(Math.min(newScale, options.maxScale), options.minScale);
        if (this.scale != newScale) {
            if (duration <= 0) {
                this.scaleAnimTarget = 0;
                this.scaleAnimStart = 0;
                this.scaleAnimStartTime = 0;
                this.scaleAnimEndTime = 0;

                this.scale = newScale;
                buildMatrix();
            } else {
                this.scaleAnimStart = this.scale;
                this.scaleAnimTarget = newScale;
                this.scaleAnimStartTime = System.currentTimeMillis();
                this.scaleAnimEndTime = this.scaleAnimStartTime + duration;
            }

        }
    }

    public void adjustScale(float newScale, boolean animate) {
        adjustScale(newScale, animate ? options.zoomToDuration : 0);
    }

    /**
     * Advances momentum, edge bounce and animations by the time since the previous call, then
     * rebuilds the matrix. It does nothing if touch handling holds the lock or either rect is
     * empty. During a two-finger gesture it only resets its clock.
     */
    public void dampenAndApplyMotion() {
        if (lock.tryLock()) {
            try {
                if (this.viewRect.isEmpty() || this.screenRect.isEmpty()) {
                    return;
                }

                if (lastMomentumTime == 0L) {
                    lastMomentumTime = gestureStartTime;
                }

                // Seconds since the previous step; the first step after a reset measures from the
                // gesture baseline.
                float timeDelta = (float) (SystemClock.uptimeMillis() - lastMomentumTime) / 1000.0f;
                Matrix ret = new Matrix();

                float[] tmpPoint = new float[2];

                switch (gestureMode) {
                    // Fling and edge bounce run only when no finger is down. This case then falls
                    // through into the zoom and rotation momentum below.
                    case NONE: {
                        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                        if (options.bounceEdges && !bouncing) {
                            // The map's bounds in screen space, checked against the middle 20% of
                            // the screen. A 1000×2000 screen is inset by 400 and 800 px per side,
                            // leaving a 200×400 box around the center.
                            RectF edgestRect = new RectF(viewRect);
                            ret.set(matrix);

                            ret.mapRect(edgestRect);
                            float bouncVel = (float) Math.sqrt(bounceVelocityX * bounceVelocityX + bounceVelocityY * bounceVelocityY);

                            RectF center = new RectF(screenRect);
                            center.inset(center.width() * 0.4f, center.height() * 0.4f);

                            if (!edgestRect.contains(center)) {
                                // Unit vector from the screen center to the map's center. A zero
                                // length gives NaN, which the else branch replaces with zero.
                                float x = edgestRect.centerX() - this.screenRect.centerX(),
                                    y = edgestRect.centerY() - this.screenRect.centerY();

                                float len = (float) Math.sqrt(x * x + y * y);

                                x /= len;
                                y /= len;

                                // Dominant direction: 0 up, 1 right, 2 down, 3 left
                                int newDir = 0;
                                // Reduces this direction and the current bounce to one of four
                                // directions, so a change of direction can be detected.
                                if (Math.abs(x) > Math.abs(y)) {
                                    newDir = x > 0 ? 1 : 3;
                                } else {
                                    newDir = y > 0 ? 2 : 0;
                                }
                                int oldDir = 0;
                                if (Math.abs(bounceVelocityX) > Math.abs(bounceVelocityY)) {
                                    oldDir = bounceVelocityX > 0 ? 1 : 3;
                                } else {
                                    oldDir = bounceVelocityY > 0 ? 2 : 0;
                                }

                                // If a running bounce now points a different way, bouncing is set
                                // and the bounce velocity is cleared.
                                if ((bounceVelocityX != 0 || bounceVelocityY != 0) && (newDir != oldDir)) {
                                    bouncing = true;
                                    bounceVelocityX = bounceVelocityY = 0;
                                } else {
                                    if (Float.isNaN(x)) {
                                        x = y = 0;
                                    }

                                    // The bounce speed is the fling speed when that is positive
                                    // and below a quarter of maxVelocity (750 px/s by default),
                                    // otherwise it is that quarter; the fling itself stops. Since
                                    // offset is reduced by the bounce velocity, a map centered to
                                    // the right of the screen center moves left.
                                    if (velocity > 0.0f && velocity < options.maxVelocity / 4.0f) {
                                        bounceVelocityX = x * velocity;
                                        bounceVelocityY = y * velocity;
                                    } else {
                                        bounceVelocityX = x * options.maxVelocity / 4.0f;
                                        bounceVelocityY = y * options.maxVelocity / 4.0f;
                                    }
                                }
                                velocityX = 0.0f;
                                velocityY = 0.0f;

                            } else if (bouncVel > 0.0f) {
                                // Once the map covers the center box, the bounce slows by
                                // 0.8·maxVelocity per second. Below 4·minVelocity (40 px/s by
                                // default), whatever is left is handed over to the fling velocity.
                                if (bouncVel < options.minVelocity * 4.0f) {
                                    velocityX += bounceVelocityX;
                                    velocityY += bounceVelocityY;

                                    bounceVelocityX = bounceVelocityY = 0.0f;
                                } else {
                                    double newBounceVel = bouncVel - Math.min(0.8f * options.maxVelocity * timeDelta, bouncVel);
                                    bounceVelocityX *= newBounceVel / bouncVel;
                                    bounceVelocityY *= newBounceVel / bouncVel;
                                }

                            }
                        } else {
                            bounceVelocityX = bounceVelocityY = 0.0f;
                        }

                        if (velocityX != 0.0f || velocityY != 0.0f) {
                            float velocityM = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

                            // Caps the fling at maxVelocity while keeping its direction, stops it
                            // below minVelocity, then slows it by 0.8·maxVelocity per second. With
                            // the defaults, 1000 px/s over 0.016 s loses 38.4 and becomes 961.6.
                            if (velocityM > options.maxVelocity) {
                                velocityX = velocityX * options.maxVelocity / velocityM;
                                velocityY = velocityY * options.maxVelocity / velocityM;
                                velocityM = options.maxVelocity;
                            } else if (velocityM < options.minVelocity) {
                                velocityX = velocityY = 0.0f;
                                velocityM = 0.0f;
                            }

                            if (velocityM > 0.0f) {
                                double newVel = velocityM - Math.min(0.8f * options.maxVelocity * timeDelta, velocityM);
                                velocityX *= newVel / velocityM;
                                velocityY *= newVel / velocityM;
                            }
                        }


                        // Velocities are subtracted, which matches the sign of the samples taken
                        // in applyTouch.
                        offset.x -= (velocityX * timeDelta + bounceVelocityX * timeDelta);
                        offset.y -= (velocityY * timeDelta + bounceVelocityY * timeDelta);
                    }

                    case ONE_FINGER: {
                        // Zoom and spin momentum pivot on the last touch baseline.
                        float midPointX = focusStart.x, midPointY = focusStart.y;
                        float zoomDelta = 1.0f;
                        float rotateDelta = 0.0f;

                        // A one-finger gesture clears bouncing, so a new bounce can start after
                        // it.
                        if (gestureMode == TransformGestureDetector$GestureMode.ONE_FINGER) {
                            bouncing = false;
                        }

                        if (options.allowZoomMomentum) {
                            if (scaleVelocity != 0.0f) {
                                // The scale momentum limits are half the option values. The zoom
                                // factor is |(v·dt + 200)/200|; for example, v = 100 over 0.02 s
                                // gives 1.01.
                                float maxV = options.maxScaleVelocity / 2.0f;
                                float minV = options.minScaleVelocity / 2.0f;
                                if (Math.abs(scaleVelocity) > maxV) {
                                    scaleVelocity = (scaleVelocity > 0.0f) ? maxV : -maxV;
                                } else if (Math.abs(scaleVelocity) < minV) {
                                    scaleVelocity = 0.0f;
                                }

                                if (Math.abs(scaleVelocity) > 0.0f) {
                                    float val = Math.abs(scaleVelocity);
                                    float diff = Math.min(0.8f * maxV * timeDelta, val);
                                    scaleVelocity = (val - diff) / val * scaleVelocity;
                                }


                                zoomDelta = Math.abs((scaleVelocity * timeDelta + 200.0f) / 200.0f);
                            }

                            // Scale can only be outside the limits when limitZoom is off, because
                            // buildMatrix and adjustScale clamp it otherwise. In that case a speed
                            // of 600 pushes it back toward the range.
                            if (options.bounceZoom) {
                                if (scale < options.minScale || scale > options.maxScale) {
                                    if (Math.abs(scaleVelocity) > 0.0f) {
                                        scaleVelocity = (scale < options.minScale ? 300 : -300) * 200 / 100;
                                    } else {
                                        scaleVelocity = (scale < options.minScale ? 300 : -300) * 200 / 100;
                                    }

                                    zoomDelta = Math.abs((scaleVelocity * timeDelta + 200.0f) / 200.0f);
                                }
                            }
                        }
                        // Uses the same clamp, stop and 0.8·max-per-second slowdown as the fling,
                        // in radians per second.
                        if (options.allowRotationMomentum && rotationVelocity != 0.0f) {
                            if (Math.abs(rotationVelocity) > options.maxRotationVelocity) {
                                rotationVelocity = rotationVelocity > 0.0f ? options.maxRotationVelocity : -options.maxRotationVelocity;
                            } else if (Math.abs(rotationVelocity) < options.minRotationVelocity) {
                                rotationVelocity = 0.0f;
                            }

                            if (Math.abs(rotationVelocity) > 0.0f) {
                                float val = Math.abs(rotationVelocity);
                                float diff = Math.min(0.8f * options.maxRotationVelocity * timeDelta, val);
                                rotationVelocity = (val - diff) / val * rotationVelocity;
                            }


                            rotateDelta = rotationVelocity * timeDelta;
                        }
                        // Shrinks the step so the scale stays in range, as on the pinch path.
                        if (options.limitZoom) {
                            float newZoom = scale * zoomDelta;

                            if (newZoom > options.maxScale) {
                                zoomDelta = options.maxScale / scale;
                            } else if (newZoom < options.minScale) {
                                zoomDelta = options.minScale / scale;
                            }
                        }

                        ret.setScale(zoomDelta, zoomDelta, midPointX, midPointY);
                        ret.postRotate((float) (rotateDelta * 180f / Math.PI), midPointX, midPointY);

                        tmpPoint[0] = offset.x;
                        tmpPoint[1] = offset.y;
                        ret.mapPoints(tmpPoint);

                        scale *= zoomDelta;
                        rotation += rotateDelta;
                        offset.x = tmpPoint[0];
                        offset.y = tmpPoint[1];
                    } break;
                    case MULTI_FINGER: {
                        // While two fingers drive the transform, no animation advances, and the
                        // step clock restarts on the next call.
                        lastMomentumTime = 0L;
                        bouncing = false;
                        return;
                    }
                    default: break;
                }

                // The step time is marked before the animation stage, which uses wall-clock time
                // instead.
                lastMomentumTime = SystemClock.uptimeMillis();

                buildMatrix();

                // Animations move scale and rotation to the eased value by applying the difference
                // about the screen center; once past the end time they jump to the target and go
                // idle. For a scale animation from 1.0 to 2.0 over 900 ms, at 450 ms the eased
                // value is 1.75, so sF = 1.75/scale.
                long time = System.currentTimeMillis();
                float sF = 1.0f;
                if (scaleAnimStartTime != 0L && time > scaleAnimEndTime) {
                    sF = scaleAnimTarget / scale;
                    this.scaleAnimStartTime = 0l;
                } else if (scaleAnimStartTime != 0L && time < scaleAnimEndTime) {
                    sF = easeOut(time - scaleAnimStartTime,
                            this.scaleAnimStart,
                            (this.scaleAnimTarget - this.scaleAnimStart),
                            this.scaleAnimEndTime - this.scaleAnimStartTime) / scale;
                }

                float rT = 0.0f;
                if (rotationAnimStartTime != 0L && time > rotationAnimEndTime) {
                    rT = this.rotationAnimTarget - this.rotation;
                    rotationAnimStartTime = 0l;
                } else if (rotationAnimStartTime != 0L && time < rotationAnimEndTime) {
                    rT = easeOut(time - rotationAnimStartTime,
                            this.rotationAnimStart,
                            (this.rotationAnimTarget - this.rotationAnimStart),
                            this.rotationAnimEndTime - this.rotationAnimStartTime) - this.rotation;
                }

                // Shifts offset so the eased map point lands at the screen center, using matrix as
                // rebuilt just above. The scale and turn below pivot on the screen center, so that
                // point stays centered.
                if (offsetAnimStartTime != 0L && time > offsetAnimEndTime) {

                    tmpPoint[0] = offsetAnimTarget.x;
                    tmpPoint[1] = offsetAnimTarget.y;

                    this.matrix.mapPoints(tmpPoint);

                    this.offset.x += (-tmpPoint[0]) + this.screenRect.centerX();
                    this.offset.y += (-tmpPoint[1]) + this.screenRect.centerY();

                    offsetAnimStartTime = 0L;
                } else if (offsetAnimStartTime != 0L && time < offsetAnimEndTime) {

                    float tX = easeOut(time - offsetAnimStartTime,
                            this.offsetAnimStart.x,
                            (this.offsetAnimTarget.x - this.offsetAnimStart.x),
                            this.offsetAnimEndTime - this.offsetAnimStartTime);

                    float tY = easeOut(time - offsetAnimStartTime,
                            this.offsetAnimStart.y,
                            (this.offsetAnimTarget.y - this.offsetAnimStart.y),
                            this.offsetAnimEndTime - this.offsetAnimStartTime);

                    tmpPoint[0] = tX;
                    tmpPoint[1] = tY;

                    this.matrix.mapPoints(tmpPoint);

                    this.offset.x += (-tmpPoint[0]) + this.screenRect.centerX();
                    this.offset.y += (-tmpPoint[1]) + this.screenRect.centerY();
                }

                // setScale replaces ret's earlier contents, so the momentum step is not applied a
                // second time.
                ret.setScale(sF, sF, this.screenRect.centerX(), this.screenRect.centerY());
                ret.postRotate((float) (rT * 180f / Math.PI), this.screenRect.centerX(), this.screenRect.centerY());

                tmpPoint[0] = this.offset.x;
                tmpPoint[1] = this.offset.y;
                ret.mapPoints(tmpPoint);

                scale *= sF;

                rotation += rT;
                offset.x = tmpPoint[0];
                offset.y = tmpPoint[1];

                buildMatrix();
            } finally {
                lock.unlock();
            }
        }
    }

    // Mark: - Getters

    public final PointF getCurrentOffset() {
        return new PointF(offset.x, offset.y);
    }

    public final float getCurrentRotation() {
        return rotation;
    }

    public final float getCurrentScale() {
        return scale;
    }

    /**
     * Builds and returns a new matrix; with limitZoom this also clamps the stored scale.
     */
    public Matrix getMapToScreenMatrix() {
        return buildMatrix();
    }

    public TransformGestureDetector$TransformGestureOptions getOptions() {
        return options;
    }

    public final void getScreenRect(RectF outScreenRect) {
        outScreenRect.set(screenRect);
    }

    public final void getViewRect(RectF outViewRect) {
        outViewRect.set(viewRect);
    }

    /**
     * True while any animation has a nonzero end time. Only the immediate (duration ≤ 0) branches
     * of the adjust methods reset the end times to zero.
     */
    public boolean isAnimating() {
        return (this.scaleAnimEndTime != 0 || this.offsetAnimEndTime != 0 || this.rotationAnimEndTime != 0);
    }

    // Mark: - Fire Methods

    protected final void fireDoubleLongPressOnTiledImageAt(float x, float y) {
        if (this.listener != null) {
            listener.onTwoFingerLongPress(x, y);
        }
    }

    protected final void fireDoubleTapOnTiledImageAt(float x, float y) {
        if (this.listener != null) {
            listener.onDoubleTap(x, y);
        }
    }

    /**
     * Sends a matrix only if it differs from the last one sent, and keeps a copy of it for the
     * next comparison.
     */
    protected final void fireMatrixChanged(Matrix newMatrix) {
        if (!lastMatrix.equals(newMatrix)) {
            lastMatrix.set(newMatrix);
            if (this.listener != null) {
                listener.onTransformChange(newMatrix);
            }
        }
    }

    protected final void fireOnDownAt(float x, float y) {
        if (listener != null) {
            listener.onDown(x, y);
        }
    }

    protected final void fireSingleTapOnTiledImageAt(float x, float y) {
        if (this.listener != null) {
            listener.onTap(x, y);
        }
    }

    protected final void fireTwoFingerSingleTapOnTiledImageAt(float x, float y) {
        if (this.listener != null) {
            listener.onTwoFingerTap(x, y);
        }
    }

    // Mark: - Main methods

    public boolean onTouchEvent(MotionEvent event, boolean forRender) {
        // Classifies each event while holding the lock and always returns true. With forRender
        // false, gesture and tap tracking continue but the map is not moved.
        try {
            lock.lock();
            // For POINTER_DOWN and POINTER_UP, this is the index of the pointer that changed; for
            // other actions the index bits are zero.
            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    switch (event.getPointerCount()) {
                        case 1:
                            this.gestureMode = TransformGestureDetector$GestureMode.ONE_FINGER;
                            // A touch-down within doubleTapDelayMax of a recognized tap marks a
                            // double tap; lastTapTime is zero once that tap's runnable has run.
                            this.doubleTapPending = (lastTapTime > 0L) && (lastTapTime > event.getEventTime() - options.doubleTapDelayMax);
                            this.downPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                            float[] touchPoint = new float[] { this.downPoint.x, this.downPoint.y };
                            this.getInverseMatrix().mapPoints(touchPoint);
                            this.fireOnDownAt(touchPoint[0], touchPoint[1]);
                            resetMotion(gestureMode);
                            setPointers(gestureMode, event, new int[] { event.getPointerId(pointerIndex)});
                            break;
                        case 2:
                            // Applies the first finger's movement up to this event, before the
                            // baselines switch to two fingers.
                            if (forRender) {
                                applyTouchMomentum(event);
                            }
                            gestureMode = TransformGestureDetector$GestureMode.MULTI_FINGER;
                            resetMotion(gestureMode);
                            // Keeps the first finger as primary and makes the new one secondary.
                            setPointers(gestureMode, event, new int[] { primaryPointerId, event.getPointerId(pointerIndex)});
                            this.secondDownPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                            this.midPoint.set((downPoint.x + secondDownPoint.x)/2, (downPoint.y + secondDownPoint.y)/2);

                            // getDownTime is the first finger's down time, so the long press is
                            // armed only if the second finger lands within tapTimeMax of the
                            // first. It fires after longPressMin unless a tracked finger lifts
                            // first.
                            if (event.getEventTime() - event.getDownTime() < options.tapTimeMax) {
                                this.handler.postDelayed(longPressRunnable, options.longPressMin);
                            }
                            break;
                        default:
                            // A third or later finger only applies movement; the first two stay
                            // tracked.
                            if (forRender) {
                                applyTouchMomentum(event);
                            }
                            break;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (forRender) {
                        applyTouchMomentum(event);
                    }
                    // Baselines are reset even when forRender is false, so movement from such
                    // events is never applied later.
                    setPointers(this.gestureMode, event, new int[] {primaryPointerId, secondaryPointerId});
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    switch (gestureMode) {
                        case MULTI_FINGER: {
                            // Lifting a finger that is not tracked changes nothing.
                            if (event.findPointerIndex(this.primaryPointerId) != pointerIndex && event.findPointerIndex(this.secondaryPointerId) != pointerIndex) {
                                return true;
                            }


                            angleDelayPassed = false;
                            scaleDelayPassed = false;
                            accumulatedAngleDelta = 0.0f;
                            accumulatedScaleDelta = 0.0f;

                            handler.removeCallbacks(this.longPressRunnable);
                            if (forRender) {
                                // Turns the pinch's samples into fling, zoom and spin velocities.
                                applyTouch(event, true);
                            }

                            lastTouchUpTime = event.getEventTime();

                            // A POINTER_UP event still contains the lifting pointer, so both
                            // positions can be read.
                            float pX = event.getX(event.findPointerIndex(primaryPointerId)),
                            pY = event.getY(event.findPointerIndex(primaryPointerId));
                            float sX = event.getX(event.findPointerIndex(secondaryPointerId)),
                            sY = event.getY(event.findPointerIndex(secondaryPointerId));

                            // Average distance each finger moved from its down point; the
                            // one-finger tap test below reads it.
                            double primaryDistance = Math.sqrt(Math.pow(pX - downPoint.x, 2) + Math.pow(pY - downPoint.y, 2));
                            double secondaryDistance = Math.sqrt(Math.pow(sX - secondDownPoint.x, 2) + Math.pow(sY - secondDownPoint.y, 2));
                            gestureDistance = (primaryDistance + secondaryDistance) / 2;

                            gestureMode = TransformGestureDetector$GestureMode.ONE_FINGER;
                            // The gesture continues as a one-finger gesture with whichever tracked
                            // finger remains.
                            setPointers(gestureMode, event, new int[] { event.getPointerId(pointerIndex) == this.primaryPointerId ? this.secondaryPointerId : this.primaryPointerId});

                        } break;
                        case ONE_FINGER: {
                            long time = event.getEventTime() - event.getDownTime();
                            float mX = event.getX(event.findPointerIndex(primaryPointerId)),
                            mY = event.getY(event.findPointerIndex(primaryPointerId));
                            double dist = Math.sqrt(Math.pow(mX - downPoint.x, 2) + Math.pow(mY - downPoint.y, 2));

                            lastTapTime = 0l;
                            // A tap lasts longer than tapTimeMin and shorter than tapTimeMax (20
                            // to 200 ms by default). It must also either have moved less than 10
                            // px, or end a two-finger touch that was lifted within tapTimeMax and
                            // whose fingers moved less than 20 px on average.
                            if ((time > options.tapTimeMin) && (time < options.tapTimeMax) && ((dist < 10) || ((event.getEventTime() - lastTouchUpTime) < options.tapTimeMax && (gestureDistance < 20)))) {
                                lastTapTime = event.getEventTime();

                                // For a two-finger tap the reported point is the pinch midpoint,
                                // not the position of the last finger.
                                if ((event.getEventTime() - lastTouchUpTime) < options.tapTimeMax) {
                                    //previous gesture is multi-finger tap
                                    tapPoint.set(focusOrigin);

                                } else {
                                    tapPoint.set(mX, mY);
                                }

                                if (!tapPending) {
                                    tapPending = true;
                                    long uptime = event.getEventTime();
                                    // Posted after doubleTapDelayMax so that a following
                                    // touch-down can turn it into a double tap.
                                    handler.postDelayed(new TapRunnable(this, uptime), options.doubleTapDelayMax);
                                }
                            }

                            if (forRender) {
                                // On the last finger's lift the samples become fling velocity,
                                // which dampenAndApplyMotion then carries on.
                                applyTouch(event, true);
                            }

                            gestureMode = TransformGestureDetector$GestureMode.NONE;

                            setPointers(gestureMode, event, null);
                        } break;
                        default:
                            break;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel applies the last movement and leaves no fling.
                    if (forRender) {
                        applyTouchMomentum(event);
                    }
                    gestureMode = TransformGestureDetector$GestureMode.NONE;
                    setPointers(gestureMode, event, null);
                    break;
                default:
                    break;
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Applies a saved view once both rects are non-empty, then clears it so it is applied only
     * once. Rotation and scale are set before the center, because adjustCenter maps through the
     * current matrix.
     */
    public void restoreState() {
        if (savedScale <= 0.0f) {
            return;
        }

        RectF view = new RectF();
        RectF screen = new RectF();

        getViewRect(view);
        getScreenRect(screen);

        if (screen.width() <= 0 || screen.height() <= 0 || view.width() <= 0 || view.height() <= 0) {
            return;
        }

        adjustRotation(savedRotation, false);

        // Inverts saveState using the screen's shorter side. With a 2000×2000 view, a saved value
        // of 1.0 on a 2000×1000 screen gives 1000·1.0/2000 = 0.5.
        if (screen.width() <= screen.height()) {
            adjustScale((screen.width() * savedScale) / (view.width()), false);
        } else {
            adjustScale((screen.height() * savedScale) / (view.height()), false);
        }

        adjustCenter(savedOffset, false);

        savedScale = -1;
        savedRotation = 0f;
        savedOffset.set(0f, 0f);
    }

    /**
     * Saves the rotation, a scale independent of screen size, and the map point at the screen
     * center. The rotation is saved even when a rect is empty, but the scale is then left
     * unchanged.
     */
    public void saveState() {
        savedRotation = getCurrentRotation();
        RectF view = new RectF();
        RectF screen = new RectF();

        getViewRect(view);
        getScreenRect(screen);

        if (screen.width() <= 0 || screen.height() <= 0 || view.width() <= 0 || view.height() <= 0) {
            return;
        }

        // The scale times the view size, divided by the shorter screen side. A 2000×2000 view at
        // scale 0.5 on a 1000×2000 screen saves 2000·0.5/1000 = 1.0.
        if (screen.width() <= screen.height()) {
            savedScale = (view.width() * getCurrentScale()) / (screen.width());
        } else {
            savedScale = (view.height() * getCurrentScale()) / (screen.height());
        }
        float[] center = new float[] { this.screenRect.centerX(), this.screenRect.centerY() };
        Matrix inverse = getInverseMatrix();
        inverse.mapPoints(center);

        savedOffset.set(center[0], center[1]);
    }

    /**
     * A null argument installs the default options.
     */
    public void setOptions(TransformGestureDetector$TransformGestureOptions options) {
        if (options != null) {
            this.options = options;
        } else {
            this.options = TransformGestureDetector$TransformGestureOptions.OptionsFactory();
        }
    }

    // Mark: - Setters

    public final void setScreenRect(RectF newScreenRect) {
        // The rect is copied. Its center is the pivot for animations and the target that
        // adjustCenter brings points to.
        this.screenRect.set(newScreenRect);
    }

    public final void setViewRect(RectF newViewRect) {
        this.viewRect.set(newViewRect);
    }
}
