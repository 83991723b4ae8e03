/*
 * Keeps recent touch velocity samples in a fixed-size ring and averages the ones from the last
 * second into pan, zoom and rotation velocities when a gesture ends. rememberEvent writes the
 * samples, the three getters read them, and forgetEvents empties the ring after each release.
 */
package com.valrorio.meridian.maprender;

import android.graphics.PointF;
import android.os.SystemClock;

public class TransformGestureDetector$MomentumMemory {

    private int nextIndex = 0;
    private final int capacity;

    private TransformGestureDetector$MomentumMemory$TouchMomentum[] momenta;

    public TransformGestureDetector$MomentumMemory(int capacity) {
        this.capacity = capacity;
        this.momenta = new TransformGestureDetector$MomentumMemory$TouchMomentum[this.capacity];
    }

    public final void forgetEvents() {
        for (int i = 0; i < this.momenta.length; ++i) {
            this.momenta[i] = null;
        }
        this.nextIndex = 0;
    }

    public final float getAngleVelocity() {
        float ret = 0.0f;

        int count = 0;

        // Only samples from the last 1000 ms count; uptimeMillis uses the same time base as the
        // MotionEvent times stored in each sample.
        long time = SystemClock.uptimeMillis() - 1000l;

        for (int i = 0; i < momenta.length; ++i) {
            if (momenta[i] != null && momenta[i].time >= time) {
                count++;
                ret += momenta[i].angleDelta;
            }
        }
        // At least three recent samples are needed, otherwise the result is zero.
        return count > 2 ? ret / count : 0.0f;
    }

    public final float getScaleVelocity() {
        float ret = 0.0f;

        int count = 0;

        long time = SystemClock.uptimeMillis() - 1000l;

        for (int i = 0; i < momenta.length; ++i) {
            if (momenta[i] != null && momenta[i].time >= time) {
                count++;
                ret += momenta[i].scaleDelta;
            }
        }
        return count > 2 ? ret / count : 0.0f;
    }

    public final PointF getTouchVelocity() {
        PointF ret = new PointF();

        int count = 0;

        long time = SystemClock.uptimeMillis() - 1000l;

        for (int i = 0; i < momenta.length; ++i) {
            if (momenta[i] != null && momenta[i].time >= time && momenta[i].position != null) {
                count++;
                ret.set(ret.x + momenta[i].position.x, ret.y + momenta[i].position.y);
            }
        }

        if (count > 0) {
            ret.set(ret.x / count, ret.y / count);
        }
        // Needs at least four recent samples. With the capacity of 4 the detector uses, every slot
        // must have been filled within the last second; otherwise it returns null and no fling is
        // added.
        return count > 3 ? ret : null;

    }

    public final void rememberEvent(TransformGestureDetector$MomentumMemory$TouchMomentum mom) {
        momenta[nextIndex] = mom;
        // Once the ring is full this overwrites the oldest slot; with capacity 4 the fifth sample
        // replaces the first.
        nextIndex = (nextIndex + 1) % capacity;
    }

}
