package meridian.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

public final class Viewport
{
    private PointF translation = new PointF();
    float scale = 1.0f;
    float rotation = 0.0f;
    Matrix matrix = new Matrix();
    RectF viewBounds = new RectF();
    RectF contentBounds = new RectF();
    float flingSpeed = 0.0f;
    float minSpeed = -1.0f;
    PointF lastFocus = new PointF();
    private float targetScale = 0.0f;
    private float startScale = 0.0f;
    public long scaleStartTime = 0L;
    public long scaleEndTime = 0L;
    private PointF panTarget = new PointF();
    private PointF panStart = new PointF();
    public long panStartTime = 0L;
    public long panEndTime = 0L;
    private float rotationTarget = 0.0f;
    private float rotationStart = 0.0f;
    public long rotationStartTime = 0L;
    public long rotationEndTime = 0L;
    // 0: no pointer, 1: one pointer, 2: two pointers
    private int state;
    long lastEventTime;
    private PointF focusStart;
    private PointF focusSnapshot;
    private float initialSpan;
    private float initialAngle;
    private int pointerId1;
    private int pointerId2;
    private PointF pointer1Pos;
    private PointF pointer2Pos;
    private volatile float panVelocityX;
    private volatile float panVelocityY;
    private float edgeVelocityX;
    private float edgeVelocityY;
    private boolean flinging;
    private volatile float scaleVelocity;
    private volatile float rotationVelocity;
    private volatile long lastSampleTime;
    private Handler handler;
    GestureListener listener;
    long lastTapTime;
    long lastTapHandledTime;
    PointF tapPoint;
    private PointF downPos1;
    private PointF downPos2;
    private PointerHistory history;
    private double pinchTravel;
    volatile boolean tapPending;
    volatile boolean doubleTapDetected;
    private long lastFrameTime;
    private Matrix lastMatrix;
    GestureConfig config;
    private float scaleAccum;
    private float rotationAccum;
    private boolean rotationLocked;
    private boolean scaleLocked;
    // scale, rotation and content centre kept across TileView.reinitialize; a scale of 0 or less
    // means nothing is kept
    float pendingScale = -1.0f;
    float pendingRotation = 0.0f;
    final PointF pendingCenter = new PointF();
    
    public Viewport(final GestureListener listener) {
        this.state = 0;
        this.lastEventTime = 0L;
        this.focusStart = new PointF();
        this.focusSnapshot = new PointF();
        this.initialSpan = 0.0f;
        this.initialAngle = 0.0f;
        this.pointerId1 = 0;
        this.pointerId2 = 0;
        this.pointer1Pos = new PointF();
        this.pointer2Pos = new PointF();
        this.panVelocityX = 0.0f;
        this.panVelocityY = 0.0f;
        this.edgeVelocityX = 0.0f;
        this.edgeVelocityY = 0.0f;
        this.flinging = false;
        this.scaleVelocity = 0.0f;
        this.rotationVelocity = 0.0f;
        this.lastSampleTime = 0L;
        this.lastTapTime = 0L;
        this.lastTapHandledTime = 0L;
        this.tapPoint = new PointF();
        this.downPos1 = new PointF();
        this.downPos2 = new PointF();
        this.pinchTravel = 0.0;
        this.tapPending = false;
        this.doubleTapDetected = false;
        this.lastFrameTime = 0L;
        this.lastMatrix = new Matrix();
        this.config = new GestureConfig();
        this.listener = listener;
        this.handler = new Handler();
        this.history = new PointerHistory();
    }
    
    private static float easeOut(final long elapsed, final float start, final float delta, final long duration) {
        final float progress = elapsed / (float)duration;
        return (-delta * progress * (progress - 2.0f) + start);
    }
    
    private void resetVelocity(final int touchState) {
        switch (touchState) {
            case 0:
            case 2:
                this.rotationVelocity = 0.0f;
                this.scaleVelocity = 0.0f;
            case 1:
                this.panVelocityX = 0.0f;
                this.panVelocityY = 0.0f;
                break;
        }
    }
    
    private void updatePointers(final int touchState, final MotionEvent event, final int[] pointerIds) {
        switch (touchState) {
            case 1: {
                this.pointerId1 = pointerIds[0];
                final int index = event.findPointerIndex(this.pointerId1);
                this.pointer1Pos.set(event.getX(index), event.getY(index));
                this.focusStart.set(this.pointer1Pos);
                this.lastSampleTime = event.getEventTime();
                this.pointerId2 = -1;
                break;
            }
            case 2: {
                this.pointerId1 = pointerIds[0];
                this.pointerId2 = pointerIds[1];
                final int index1 = event.findPointerIndex(this.pointerId1);
                final int index2 = event.findPointerIndex(this.pointerId2);
                this.pointer1Pos.set(event.getX(index1), event.getY(index1));
                this.pointer2Pos.set(event.getX(index2), event.getY(index2));
                this.focusStart.set((this.pointer2Pos.x + this.pointer1Pos.x) / 2.0f, (this.pointer2Pos.y + this.pointer1Pos.y) / 2.0f);
                this.focusSnapshot.set(this.focusStart);
                this.initialSpan = (float)Math.sqrt(Math.pow(this.pointer2Pos.x - this.pointer1Pos.x, 2.0) + Math.pow(this.pointer2Pos.y - this.pointer1Pos.y, 2.0));
                this.initialAngle = (float)Math.atan2(this.pointer2Pos.y - this.pointer1Pos.y, this.pointer2Pos.x - this.pointer1Pos.x);
                this.lastSampleTime = event.getEventTime();
                break;
            }
        }
    }
    
    private void handleGesture(final MotionEvent event, final boolean release) {
        float dt = 0.0f;
        if (this.lastSampleTime > 0L) {
            dt = (event.getEventTime() - this.lastSampleTime) / 1000.0f;
        }
        if (dt > 0.0f) {
            final int index1 = event.findPointerIndex(this.pointerId1);
            final int index2 = event.findPointerIndex(this.pointerId2);
            if (index1 != -1 && index2 != -1) {
                final PointF p1 = new PointF(event.getX(index1), event.getY(index1));
                final PointF p2 = new PointF(event.getX(index2), event.getY(index2));
                final PointF focusVelocity = new PointF((p2.x + p1.x) / 2.0f, (p2.y + p1.y) / 2.0f);
                focusVelocity.set((this.focusStart.x - focusVelocity.x) / dt, (this.focusStart.y - focusVelocity.y) / dt);
                this.history.addSample(new PointerSample(focusVelocity, ((float)Math.sqrt(Math.pow(p2.x - p1.x, 2.0) + Math.pow(p2.y - p1.y, 2.0)) - this.initialSpan) / dt, ((float)Math.atan2(p2.y - p1.y, p2.x - p1.x) - this.initialAngle) / dt, event.getEventTime()));
            }
            else if (index1 != -1) {
                final PointF pointVelocity = new PointF(event.getX(index1), event.getY(index1));
                pointVelocity.set((this.focusStart.x - pointVelocity.x) / dt, (this.focusStart.y - pointVelocity.y) / dt);
                this.history.addSample(new PointerSample(pointVelocity, 0.0f, 0.0f, event.getEventTime()));
            }
        }
        switch (this.state) {
            case 2: {
                final int index1 = event.findPointerIndex(this.pointerId1);
                final int index2 = event.findPointerIndex(this.pointerId2);
                try {
                    this.pointer1Pos.set(event.getX(index1), event.getY(index1));
                    this.pointer2Pos.set(event.getX(index2), event.getY(index2));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                if (release) {
                    final PointF averagePosition = this.history.averagePosition();
                    if (averagePosition != null) {
                        this.panVelocityX += averagePosition.x;
                        this.panVelocityY += averagePosition.y;
                    }
                    this.scaleVelocity += this.history.averageSpan();
                    this.rotationVelocity += this.history.averageAngle();
                    this.history.clear();
                    break;
                }
                this.panVelocityX = 0.0f;
                this.panVelocityY = 0.0f;
                this.rotationVelocity = 0.0f;
                this.scaleVelocity = 0.0f;
                final float midX = (this.pointer2Pos.x + this.pointer1Pos.x) / 2.0f;
                final float midY = (this.pointer2Pos.y + this.pointer1Pos.y) / 2.0f;
                final float dx = midX - this.focusStart.x;
                final float dy = midY - this.focusStart.y;
                float spanRatio = (float)Math.sqrt(Math.pow(this.pointer2Pos.x - this.pointer1Pos.x, 2.0) + Math.pow(this.pointer2Pos.y - this.pointer1Pos.y, 2.0)) / this.initialSpan;
                if (this.config.transformEnabled && !this.rotationLocked) {
                    this.scaleAccum += ((spanRatio >= 1.0f) ? (spanRatio - 1.0f) : (-(1.0f / spanRatio - 1.0f)));
                    if (Math.abs(this.scaleAccum) > this.config.scaleSlop) {
                        this.scaleLocked = true;
                    }
                }
                float angleDelta = (float)Math.atan2(this.pointer2Pos.y - this.pointer1Pos.y, this.pointer2Pos.x - this.pointer1Pos.x) - this.initialAngle;
                if (this.config.transformEnabled && !this.scaleLocked) {
                    this.rotationAccum += angleDelta;
                    if (Math.abs(this.rotationAccum) > this.config.rotationSlop) {
                        this.rotationLocked = true;
                    }
                }
                final Matrix matrix = new Matrix();
                if (this.config.scaleEnabled) {
                    if (this.scale * spanRatio > this.config.maxScale) {
                        spanRatio = this.config.maxScale / this.scale;
                    }
                    else if (this.scale * spanRatio < this.config.minScale) {
                        spanRatio = this.config.minScale / this.scale;
                    }
                }
                matrix.setScale(spanRatio, spanRatio, midX, midY);
                if (!this.config.transformEnabled || (this.config.transformEnabled && this.rotationLocked)) {
                    matrix.postRotate((float)(180.0f * angleDelta / 3.141592653589793), midX, midY);
                }
                matrix.postTranslate(dx, dy);
                final float[] array = { this.translation.x, this.translation.y };
                matrix.mapPoints(array);
                this.scale *= spanRatio;
                if (!this.config.transformEnabled || (this.config.transformEnabled && this.rotationLocked)) {
                    this.rotation += angleDelta;
                }
                this.translation.x = array[0];
                this.translation.y = array[1];
                break;
            }
            case 1: {
                final int index = event.findPointerIndex(this.pointerId1);
                this.pointer1Pos.set(event.getX(index), event.getY(index));
                if (release) {
                    final PointF averagePosition = this.history.averagePosition();
                    if (averagePosition != null) {
                        this.panVelocityX += averagePosition.x;
                        this.panVelocityY += averagePosition.y;
                    }
                    this.history.clear();
                    break;
                }
                this.panVelocityX = 0.0f;
                this.panVelocityY = 0.0f;
                this.translation.x += this.pointer1Pos.x - this.focusStart.x;
                this.translation.y += this.pointer1Pos.y - this.focusStart.y;
                break;
            }
        }
        this.applyMatrix();
    }
    
    private Matrix applyMatrix() {
        if (this.config.scaleEnabled) {
            this.scale = Math.max(Math.min(this.scale, this.config.maxScale), this.config.minScale);
        }
        this.matrix.setScale(this.scale, this.scale);
        this.matrix.postRotate((float)(this.rotation * 180.0f / 3.141592653589793));
        this.matrix.postTranslate(this.translation.x, this.translation.y);
        final Matrix matrix = this.matrix;
        if (!this.lastMatrix.equals(matrix)) {
            this.lastMatrix.set(matrix);
        }
        return this.matrix;
    }
    
    final Matrix inverseMatrix() {
        final Matrix matrix = new Matrix();
        this.matrix.invert(matrix);
        return matrix;
    }
    
    public final void zoomTo(final float target) {
        this.zoomTo(target, 0);
    }
    
    public final void zoomTo(float max, final int duration) {
        max = Math.max(Math.min(max, this.config.maxScale), this.config.minScale);
        if (this.scale != max) {
            if (duration <= 0) {
                this.targetScale = 0.0f;
                this.scaleStartTime = 0L;
                this.startScale = 0.0f;
                this.scaleEndTime = 0L;
                this.scale = max;
                this.applyMatrix();
            }
            else {
                this.startScale = this.scale;
                this.targetScale = max;
                this.scaleStartTime = System.currentTimeMillis();
                this.scaleEndTime = this.scaleStartTime + duration;
            }
        }
    }
    
    public final void rotateTo(final float angle, final boolean animate) {
        this.rotateTo(angle, animate ? this.config.maxDuration : 0);
    }
    
    public final void rotateTo(float angle, final int duration) {
        if (Math.abs(this.rotation) > 6.283185307179586) {
            this.rotation %= 6.283185307179586;
        }
        if (this.rotation < 0.0f) {
            this.rotation += 6.283185307179586;
        }
        if (Math.abs(angle) > 6.283185307179586) {
            angle %= 6.283185307179586;
        }
        if (angle < 0.0f) {
            angle += 6.283185307179586;
        }
        if (angle != this.rotation && angle != this.rotation) {
            if (duration <= 0) {
                this.rotationTarget = 0.0f;
                this.rotationStartTime = 0L;
                this.rotationStart = 0.0f;
                this.rotationEndTime = 0L;
                this.rotation = angle;
                this.applyMatrix();
            }
            else {
                this.rotationStart = this.rotation;
                if (Math.abs(this.rotation - angle) > 3.141592653589793) {
                    this.rotationStart = angle;
                }
                this.rotationTarget = angle;
                this.rotationStartTime = System.currentTimeMillis();
                this.rotationEndTime = this.rotationStartTime + duration;
            }
        }
    }
    
    public final void panTo(final PointF point, final int duration) {
        if (point != null) {
            if (duration <= 0) {
                this.panTarget.x = 0.0f;
                this.panTarget.y = 0.0f;
                this.panStart.x = 0.0f;
                this.panStart.y = 0.0f;
                this.panStartTime = 0L;
                this.panEndTime = 0L;
                final float[] array = { point.x, point.y };
                this.matrix.mapPoints(array);
                this.translation.x += -array[0] + this.viewBounds.centerX();
                this.translation.y += -array[1] + this.viewBounds.centerY();
                this.applyMatrix();
            }
            else {
                final float[] center = { this.viewBounds.centerX(), this.viewBounds.centerY() };
                this.inverseMatrix().mapPoints(center);
                this.panTarget.x = point.x;
                this.panTarget.y = point.y;
                this.panStart.x = center[0];
                this.panStart.y = center[1];
                this.panStartTime = System.currentTimeMillis();
                this.panEndTime = this.panStartTime + duration;
            }
        }
    }
    
    public final void copyViewBounds(final RectF outRect) {
        outRect.set(this.viewBounds);
    }
    
    public final void copyContentBounds(final RectF outRect) {
        outRect.set(this.contentBounds);
    }
    
    public final boolean onTouchEvent(final MotionEvent event, final boolean applyGestures) {
        final int actionIndex = (event.getAction() & 0xFF00) >> 8;
        switch (event.getAction() & 0xFF) {
            case 0:
            case 5: {
                switch (event.getPointerCount()) {
                    case 1: {
                        this.state = 1;
                        if (this.lastTapTime > 0L && this.lastTapTime > event.getEventTime() - this.config.doubleTapTimeout) {
                            this.doubleTapDetected = true;
                        }
                        else {
                            this.doubleTapDetected = false;
                        }
                        this.downPos1.set(event.getX(actionIndex), event.getY(actionIndex));
                        final float[] array = { this.downPos1.x, this.downPos1.y };
                        this.inverseMatrix().mapPoints(array);
                        if (this.listener != null) {
                            this.listener.onDown(array[0], array[1]);
                        }
                        this.resetVelocity(this.state);
                        this.updatePointers(this.state, event, new int[] { event.getPointerId(actionIndex) });
                        break;
                    }
                    case 2: {
                        if (applyGestures) {
                            this.handleGesture(event, false);
                        }
                        this.state = 2;
                        this.downPos2.set(event.getX(actionIndex), event.getY(actionIndex));
                        this.resetVelocity(this.state);
                        this.updatePointers(this.state, event, new int[] { this.pointerId1, event.getPointerId(actionIndex) });
                        break;
                    }
                    default: {
                        if (applyGestures) {
                            this.handleGesture(event, false);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (applyGestures) {
                    this.handleGesture(event, false);
                }
                this.state = 0;
                this.updatePointers(this.state, event, null);
                break;
            }
            case 1:
            case 6: {
                switch (this.state) {
                    case 1: {
                        final long pressDuration = event.getEventTime() - event.getDownTime();
                        final float x = event.getX(event.findPointerIndex(this.pointerId1));
                        final float y = event.getY(event.findPointerIndex(this.pointerId1));
                        final double distance = Math.sqrt(Math.pow(x - this.downPos1.x, 2.0) + Math.pow(y - this.downPos1.y, 2.0));
                        this.lastTapTime = 0L;
                        if (pressDuration > this.config.tapTimeout && pressDuration < this.config.longPressTimeout && (distance < 10.0 || (event.getEventTime() - this.lastEventTime < this.config.longPressTimeout && this.pinchTravel < 20.0))) {
                            this.lastTapTime = event.getEventTime();
                            if (event.getEventTime() - this.lastEventTime < this.config.longPressTimeout) {
                                this.tapPoint.set(this.focusSnapshot);
                            }
                            else {
                                this.tapPoint.set(x, y);
                            }
                            if (!this.tapPending) {
                                this.tapPending = true;
                                this.handler.postDelayed(new TapRunnable(this, event.getEventTime()), this.config.doubleTapTimeout);
                            }
                        }
                        if (applyGestures) {
                            this.handleGesture(event, true);
                        }
                        this.state = 0;
                        this.updatePointers(this.state, event, null);
                        break;
                    }
                    case 2: {
                        if (event.findPointerIndex(this.pointerId1) == actionIndex || event.findPointerIndex(this.pointerId2) == actionIndex) {
                            this.rotationLocked = false;
                            this.scaleLocked = false;
                            final float rotationAccum = 0.0f;
                            this.scaleAccum = rotationAccum;
                            this.rotationAccum = rotationAccum;
                            if (applyGestures) {
                                this.handleGesture(event, true);
                            }
                            this.lastEventTime = event.getEventTime();
                            final float x1 = event.getX(event.findPointerIndex(this.pointerId1));
                            final float y1 = event.getY(event.findPointerIndex(this.pointerId1));
                            final float x2 = event.getX(event.findPointerIndex(this.pointerId2));
                            final float y2 = event.getY(event.findPointerIndex(this.pointerId2));
                            this.pinchTravel = (Math.sqrt(Math.pow(x1 - this.downPos1.x, 2.0) + Math.pow(y1 - this.downPos1.y, 2.0)) + Math.sqrt(Math.pow(x2 - this.downPos2.x, 2.0) + Math.pow(y2 - this.downPos2.y, 2.0))) / 2.0;
                            this.state = 1;
                            this.updatePointers(this.state, event, new int[] { (event.getPointerId(actionIndex) == this.pointerId1) ? this.pointerId2 : this.pointerId1 });
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (applyGestures) {
                    this.handleGesture(event, false);
                }
                this.updatePointers(this.state, event, new int[] { this.pointerId1, this.pointerId2 });
                break;
            }
        }
        return true;
    }
    
    public final void update() {
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = this.lastSampleTime;
        }
        final float elapsed = (SystemClock.uptimeMillis() - this.lastFrameTime) / 1000.0f;
        final float[] array = { 0.0f, 0.0f };
        final Matrix matrix = new Matrix();
        switch (this.state) {
            case 0: {
                final float panSpeed = (float)Math.sqrt(this.panVelocityX * this.panVelocityX + this.panVelocityY * this.panVelocityY);
                if (this.config.flingEnabled && !this.flinging) {
                    matrix.set(this.matrix);
                    final RectF contentRect = new RectF(this.contentBounds);
                    matrix.mapRect(contentRect);
                    final float edgeSpeed = (float)Math.sqrt(this.edgeVelocityX * this.edgeVelocityX + this.edgeVelocityY * this.edgeVelocityY);
                    final RectF innerRect = new RectF(this.viewBounds);
                    innerRect.inset(innerRect.width() * 0.4f, innerRect.height() * 0.4f);
                    if (!contentRect.contains(innerRect)) {
                        array[0] = contentRect.centerX() - this.viewBounds.centerX();
                        array[1] = contentRect.centerY() - this.viewBounds.centerY();
                        final float length = (float)Math.sqrt(array[0] * array[0] + array[1] * array[1]);
                        array[0] /= length;
                        array[1] /= length;
                        // true when the edge velocity no longer points along the content offset
                        boolean directionChanged;
                        if (this.edgeVelocityX == 0.0f && this.edgeVelocityY == 0.0f) {
                            directionChanged = false;
                        }
                        else {
                            char offsetDirection;
                            if (Math.abs(array[0]) > Math.abs(array[1])) {
                                if (array[0] > 0.0f) {
                                    offsetDirection = '\u0001';
                                }
                                else {
                                    offsetDirection = '\u0003';
                                }
                            }
                            else if (array[1] > 0.0f) {
                                offsetDirection = '\u0002';
                            }
                            else {
                                offsetDirection = '\0';
                            }
                            char velocityDirection;
                            if (Math.abs(this.edgeVelocityX) > Math.abs(this.edgeVelocityY)) {
                                if (this.edgeVelocityX > 0.0f) {
                                    velocityDirection = '\u0001';
                                }
                                else {
                                    velocityDirection = '\u0003';
                                }
                            }
                            else if (this.edgeVelocityY > 0.0f) {
                                velocityDirection = '\u0002';
                            }
                            else {
                                velocityDirection = '\0';
                            }
                            directionChanged = (offsetDirection != velocityDirection);
                        }
                        if (directionChanged) {
                            this.flinging = true;
                            this.edgeVelocityX = 0.0f;
                            this.edgeVelocityY = 0.0f;
                        }
                        else {
                            if (Float.isNaN(array[0])) {
                                array[0] = 0.0f;
                                array[1] = 0.0f;
                            }
                            if (panSpeed > 0.0f && panSpeed < this.config.maxFlingDistance / 4.0f) {
                                this.edgeVelocityX = array[0] * panSpeed;
                                this.edgeVelocityY = array[1] * panSpeed;
                            }
                            else {
                                this.edgeVelocityX = array[0] * this.config.maxFlingDistance / 4.0f;
                                this.edgeVelocityY = array[1] * this.config.maxFlingDistance / 4.0f;
                            }
                        }
                        this.panVelocityX = 0.0f;
                        this.panVelocityY = 0.0f;
                    }
                    else if (edgeSpeed < this.config.maxPanDistance * 4.0f) {
                        this.panVelocityX += this.edgeVelocityX;
                        this.panVelocityY += this.edgeVelocityY;
                        this.edgeVelocityX = 0.0f;
                        this.edgeVelocityY = 0.0f;
                    }
                    else {
                        final double remaining = edgeSpeed - Math.min(this.config.maxFlingDistance * 0.8f * elapsed, edgeSpeed);
                        this.edgeVelocityX *= remaining / edgeSpeed;
                        this.edgeVelocityY *= remaining / edgeSpeed;
                    }
                }
                if (this.panVelocityX != 0.0f || this.panVelocityY != 0.0f) {
                    float speed = (float)Math.sqrt(this.panVelocityX * this.panVelocityX + this.panVelocityY * this.panVelocityY);
                    if (speed > this.config.maxFlingDistance) {
                        this.panVelocityX = this.panVelocityX * this.config.maxFlingDistance / speed;
                        this.panVelocityY = this.panVelocityY * this.config.maxFlingDistance / speed;
                        speed = this.config.maxFlingDistance;
                    }
                    else if (speed < this.config.maxPanDistance) {
                        this.panVelocityX = 0.0f;
                        this.panVelocityY = 0.0f;
                        speed = 0.0f;
                    }
                    if (speed > 0.0f) {
                        final double remaining = speed - Math.min(this.config.maxFlingDistance * 0.8f * elapsed, speed);
                        this.panVelocityX *= remaining / speed;
                        this.panVelocityY *= remaining / speed;
                    }
                }
                this.translation.x -= this.panVelocityX * elapsed + this.edgeVelocityX * elapsed;
                this.translation.y -= this.panVelocityY * elapsed + this.edgeVelocityY * elapsed;
            }
            case 1: {
                float rotationDelta = 0.0f;
                final float focusX = this.focusStart.x;
                final float focusY = this.focusStart.y;
                float scaleFactor = 1.0f;
                if (this.state == 1) {
                    this.flinging = false;
                }
                if (this.config.doubleTapEnabled) {
                    if (this.scaleVelocity != 0.0f) {
                        final float maxScaleVelocity = this.config.animationDuration / 2.0f;
                        final float minScaleVelocity = this.config.tapSlop / 2.0f;
                        if (Math.abs(this.scaleVelocity) > maxScaleVelocity) {
                            this.scaleVelocity = ((this.scaleVelocity > 0.0f) ? maxScaleVelocity : (-maxScaleVelocity));
                        }
                        else if (Math.abs(this.scaleVelocity) < minScaleVelocity) {
                            this.scaleVelocity = 0.0f;
                        }
                        if (Math.abs(this.scaleVelocity) > 0.0f) {
                            final float abs = Math.abs(this.scaleVelocity);
                            this.scaleVelocity = (abs - Math.min(maxScaleVelocity * 0.8f * elapsed, abs)) / abs * this.scaleVelocity;
                            scaleFactor = Math.abs((this.scaleVelocity * elapsed + 200.0f) / 200.0f);
                        }
                        else {
                            scaleFactor = Math.abs((this.scaleVelocity * elapsed + 200.0f) / 200.0f);
                        }
                    }
                    if (this.config.rotateEnabled && (this.scale < this.config.minScale || this.scale > this.config.maxScale)) {
                        if (Math.abs(this.scaleVelocity) > 0.0f) {
                            this.scaleVelocity = ((this.scale < this.config.minScale) ? 300 : -300) * 200 / 100;
                        }
                        else {
                            this.scaleVelocity = ((this.scale < this.config.minScale) ? 300 : -300) * 200 / 100;
                        }
                        scaleFactor = Math.abs((this.scaleVelocity * elapsed + 200.0f) / 200.0f);
                    }
                }
                if (this.config.longPressEnabled && this.rotationVelocity != 0.0f) {
                    if (Math.abs(this.rotationVelocity) > this.config.maxRotation) {
                        this.rotationVelocity = ((this.rotationVelocity > 0.0f) ? this.config.maxRotation : (-this.config.maxRotation));
                    }
                    else if (Math.abs(this.rotationVelocity) < this.config.rotationThreshold) {
                        this.rotationVelocity = 0.0f;
                    }
                    if (Math.abs(this.rotationVelocity) > 0.0f) {
                        final float abs = Math.abs(this.rotationVelocity);
                        this.rotationVelocity = (abs - Math.min(this.config.maxRotation * 0.8f * elapsed, abs)) / abs * this.rotationVelocity;
                    }
                    rotationDelta = this.rotationVelocity * elapsed;
                }
                if (this.config.scaleEnabled) {
                    if (this.scale * scaleFactor > this.config.maxScale) {
                        scaleFactor = this.config.maxScale / this.scale;
                    }
                    else if (this.scale * scaleFactor < this.config.minScale) {
                        scaleFactor = this.config.minScale / this.scale;
                    }
                }
                matrix.setScale(scaleFactor, scaleFactor, focusX, focusY);
                matrix.postRotate((float)(180.0f * rotationDelta / 3.141592653589793), focusX, focusY);
                array[0] = this.translation.x;
                array[1] = this.translation.y;
                matrix.mapPoints(array);
                this.scale *= scaleFactor;
                this.rotation += rotationDelta;
                this.translation.x = array[0];
                this.translation.y = array[1];
            }
            default: {
                this.lastFrameTime = SystemClock.uptimeMillis();
                this.applyMatrix();
                final long currentTimeMillis = System.currentTimeMillis();
                float scaleStep;
                if (this.scaleStartTime != 0L && currentTimeMillis > this.scaleEndTime) {
                    scaleStep = this.targetScale / this.scale;
                    this.scaleStartTime = 0L;
                }
                else if (this.scaleStartTime != 0L && currentTimeMillis < this.scaleEndTime) {
                    scaleStep = easeOut(currentTimeMillis - this.scaleStartTime, this.startScale, this.targetScale - this.startScale, this.scaleEndTime - this.scaleStartTime) / this.scale;
                }
                else {
                    scaleStep = 1.0f;
                }
                float rotationStep;
                if (this.rotationStartTime != 0L && currentTimeMillis > this.rotationEndTime) {
                    rotationStep = this.rotationTarget - this.rotation;
                    this.rotationStartTime = 0L;
                }
                else if (this.rotationStartTime != 0L && currentTimeMillis < this.rotationEndTime) {
                    rotationStep = easeOut(currentTimeMillis - this.rotationStartTime, this.rotationStart, this.rotationTarget - this.rotationStart, this.rotationEndTime - this.rotationStartTime) - this.rotation;
                }
                else {
                    rotationStep = 0.0f;
                }
                if (this.panStartTime != 0L && currentTimeMillis > this.panEndTime) {
                    array[0] = this.panTarget.x;
                    array[1] = this.panTarget.y;
                    this.matrix.mapPoints(array);
                    this.translation.x += -array[0] + this.viewBounds.centerX();
                    this.translation.y += -array[1] + this.viewBounds.centerY();
                    this.panStartTime = 0L;
                }
                else if (this.panStartTime != 0L && currentTimeMillis < this.panEndTime) {
                    final float panX = easeOut(currentTimeMillis - this.panStartTime, this.panStart.x, this.panTarget.x - this.panStart.x, this.panEndTime - this.panStartTime);
                    final float panY = easeOut(currentTimeMillis - this.panStartTime, this.panStart.y, this.panTarget.y - this.panStart.y, this.panEndTime - this.panStartTime);
                    array[0] = panX;
                    array[1] = panY;
                    this.matrix.mapPoints(array);
                    this.translation.x += -array[0] + this.viewBounds.centerX();
                    this.translation.y += -array[1] + this.viewBounds.centerY();
                }
                matrix.setScale(scaleStep, scaleStep, this.viewBounds.centerX(), this.viewBounds.centerY());
                matrix.postRotate((float)(180.0f * rotationStep / 3.141592653589793), this.viewBounds.centerX(), this.viewBounds.centerY());
                array[0] = this.translation.x;
                array[1] = this.translation.y;
                matrix.mapPoints(array);
                this.scale *= scaleStep;
                this.rotation += rotationStep;
                this.translation.x = array[0];
                this.translation.y = array[1];
                this.applyMatrix();
                break;
            }
            case 2: {
                this.lastFrameTime = 0L;
                this.flinging = false;
                break;
            }
        }
    }
}
