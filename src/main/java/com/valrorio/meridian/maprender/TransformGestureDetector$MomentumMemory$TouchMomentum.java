/*
 * One velocity sample: pan velocity in pixels per second stored in position, scale and angle rates
 * per second, and the uptime at which the sample was taken.
 */
package com.valrorio.meridian.maprender;

import android.graphics.PointF;

public final class TransformGestureDetector$MomentumMemory$TouchMomentum {

	PointF position = new PointF();
	float scaleDelta;
	float angleDelta;
	long time;

	public TransformGestureDetector$MomentumMemory$TouchMomentum(PointF pos, float scale, float angle, TransformGestureDetector$GestureMode mode, long eventTime) {
		position.set(pos);
		scaleDelta = scale;
		angleDelta = angle;
		time = eventTime;
	}

}
