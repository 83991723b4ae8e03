package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A view that handles pinch/zoom and scrolling - can be used as a wrapper for
 * larger content of arbitrary size (see setContentWidth and setContentHeight)
 *
 */

@SuppressWarnings("unused")
public class ZoomScrollView extends FrameLayout {

	public static boolean DEBUG = false;

	private static final String TAG = ZoomScrollView.class.getSimpleName();

	/** Pinch/zoom listener - used for some callbacks */

	private ScrollZoomListener listener;
	public void setScrollZoomViewListener(ScrollZoomListener zoomScrollListener) {
		this.listener = zoomScrollListener;
	}
	public ScrollZoomListener getScrollZoomViewListener() {
		return this.listener;
	}

	/** Minimum zoom factor - defaults to 1f */

	private float minZoom = 1f;
	public float getMinZoom() { return minZoom; }
	public void setMinZoom(float minZoom) {
		// Negative limits become 0; re-applying the current zoom clamps it into the new range.
		this.minZoom = Math.max(minZoom, 0);
		setZoom(zoom);
	}

	/** Maximum zoom factor - defaults to 1f */

	private float maxZoom = 1f;
	public float getMaxZoom() { return maxZoom; }
	public void setMaxZoom(float maxZoom) {
		// Negative limits become 0; re-applying the current zoom clamps it into the new range.
		this.maxZoom = Math.max(maxZoom, 0);
		setZoom(zoom);
	}

	/** Width of the zoomable content */

	private float contentWidth;
	public float getContentWidth() { return contentWidth; }
	public void setContentWidth(float width) {
		contentWidth = width;
		matrixDirty = true;
		this.requestLayout();
	}

	/** Height of the zoomable content */

	private float contentHeight;
	public float getContentHeight() { return contentHeight; }
	public void setContentHeight(float height) {
		contentHeight = height;
		matrixDirty = true;
		this.requestLayout();
	}

	/** Zoom factor. */

	float zoom = 1;
	public float getZoom() {
		return zoom;
	}
	public void setZoom(float zoom) {
		// Clamps first so the scroll range computed next uses the final zoom.
		this.zoom = clampZoom(zoom);
		scrollToClamped(scrollOffsetX, scrollOffsetY);
		matrixDirty = true;
		invalidate();
		if (listener != null) {
			listener.onZoomChanged();
		}
	}
	/**
	 * Checks min first, so if min exceeds max the result is minZoom.
	 */
	final float clampZoom(float zoom) {
		if (zoom < minZoom) {	zoom = minZoom; }
		else if (zoom > maxZoom) { zoom = maxZoom; }
		return zoom;
	}

	/** Scroll settings */

	private Scroller scroller;
	float scrollOffsetX;
	float scrollOffsetY;

	/** View properties */

	private int minFlingVelocity;
	private int maxFlingVelocity;
	private int touchSlop;

	/** Private variables used for touch interaction */

	private MotionEvent prevEvent;
	private MotionEvent downEvent;
	private int pointerId1 = -1;
	private int pointerId2 = -1;
	private boolean tracking;
	private boolean dragging;
	private VelocityTracker velocityTracker;

	/** 2D transform matrix to scroll and zoom */

	private boolean matrixDirty;
	Matrix matrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();

	static float ZOOM_STEP = 1.5f;

	public ZoomScrollView(Context context) {
		// The byte argument only selects the private constructor; its value is not used.
		this(context, (byte) 0);
	}

	private ZoomScrollView(Context context, byte dummy) {
		super(context, null, 0);
		scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	/**
	 * Distance between the two tracked pointers; both must be present in the event.
	 */
	private final float pinchSpan(MotionEvent event) {
		int index1 = event.findPointerIndex(pointerId1);
		int index2 = event.findPointerIndex(pointerId2);
		float dx = event.getX(index1) - event.getX(index2);
		float dy = event.getY(index1) - event.getY(index2);
		return (float) Math.sqrt(dy * dy + dx * dx);
	}

	/**
	 * Positive when the pointer moved left, so adding it to the scroll offset pans the content
	 * with the finger.
	 */
	private final float deltaX(MotionEvent event, int pointerId) {
		return prevEvent.getX(prevEvent.findPointerIndex(pointerId)) -
			event.getX(event.findPointerIndex(pointerId));
	}

	private final float deltaY(MotionEvent event, int pointerId) {
		return prevEvent.getY(prevEvent.findPointerIndex(pointerId)) -
			event.getY(event.findPointerIndex(pointerId));
	}

	/**
	 * Scaled content size minus the visible area inside the padding, never below 0; 1000px at zoom
	 * 2 in a 600px view gives 1400.
	 */
	private final int getScrollRangeX() {
		return Math.max(
			0,
			(int) (contentWidth * zoom) -
			(getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private final int getScrollRangeY() {
		return Math.max(
			0,
			(int) (contentHeight * zoom) -
			(getHeight() - getPaddingBottom() - getPaddingTop()));
	}

	/**
	 * Rebuilt only when dirty; the scale is applied first, then the content is centered whenever
	 * it is smaller than the view.
	 */
	final void updateMatrix() {
		if (matrixDirty) {
			if (DEBUG) Log.d(TAG, "REBUILD MATRIX at " + getWidth());
			matrix.setScale(zoom, zoom);
			matrix.postTranslate(
				Math.max(0, (getWidth() - contentWidth * zoom) / 2),
				Math.max(0, (getHeight() - contentHeight * zoom) / 2));
			// Kept in sync with the forward matrix for mapping view points back to content.
			matrix.invert(inverseMatrix);
			matrixDirty = false;
		}
	}

	/**
	 * Scrolls view to specified location - clamps values to the content size.
	 * @param x Target X location.
	 * @param y Target Y location.
	 */

	public final void scrollToClamped(float x, float y) {
		// Check limits
		int rangeX = getScrollRangeX();
		int rangeY = getScrollRangeY();
		if (x < 0) {
			x = 0;
		} else if (x > rangeX) {
			x = rangeX;
		}
		if (y < 0) {
			y = 0;
		} else if (y > rangeY) {
			y = rangeY;
		}
		// Apply limits and scroll
		this.scrollOffsetX = x;
		this.scrollOffsetY = y;
		scrollTo((int) x, (int) y);
	}

	/**
	 * Sets the current zoom and scroll state to match or fit the specified
	 * rect.
	 * @param rect Target rect.
	 * @param animated Animate the transition between states.
	 * @param width Available width.
	 * @param height Available height.
	 */

	public final void zoomToRect(
			RectF rect, boolean animated, int width, int height) {

		// Store current state
		float oldZoom = zoom;
		float oldScrollX = scrollOffsetX;
		float oldScrollY = scrollOffsetY;

		// Calculate new zoom
		rect.intersect(0, 0, contentWidth, contentHeight);
		float rectWidth = rect.width();
		float rectHeight = rect.height();
		// Picks the smaller ratio so the whole rect fits; 400x200 into 800x800 gives zoom 2.
		zoom = Math.min(
			width / rectWidth,
			height / rectHeight);
		setZoom(zoom);

		// Re-center center rect
		RectF scaledRect = new RectF(
			rect.left * zoom,
			rect.top * zoom,
			rect.right * zoom,
			rect.bottom * zoom);
		// Offsets the scroll so the scaled rect's center lands at the view center, then clamps it
		// to the range.
		float centerX = scaledRect.left +
			(scaledRect.width() - getWidth()) / 2;
		float centerY = scaledRect.top +
			(scaledRect.height() - getHeight()) / 2;
		scrollToClamped(centerX, centerY);

		// Restore state and animate if necessary
		if (animated) {
			// Store target state
			float newZoom = zoom;
			float newScrollX = scrollOffsetX;
			float newScrollY = scrollOffsetY;
			// Restore original state
			zoom = oldZoom;
			scrollToClamped(oldScrollX, oldScrollY);
			// Stop any running animations and start a new one
			clearAnimation();
			ZoomAnimation animation = new ZoomAnimation(this);
			animation.fromZoom = oldZoom;
			animation.toZoom = newZoom;
			animation.fromScrollX = oldScrollX;
			animation.toScrollX = newScrollX;
			animation.fromScrollY = oldScrollY;
			animation.toScrollY = newScrollY;
			// Duration is in milliseconds, about a third of a second.
			animation.setDuration(333);
			startAnimation(animation);
		}
	}

	/**
	 * Scroller override - processes fling gestures
	 */

	@Override public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int sx = getScrollX();
			int sy = getScrollY();
			int cx = scroller.getCurrX();
			int cy = scroller.getCurrY();
			// Scrolls only when the fling position changed; invalidating keeps the fling advancing
			// each frame.
			if (sx != cx || sy != cy) {
				scrollToClamped(cx, cy);
			}
			postInvalidate();
		}
	}

	/**
	 * Override - draw children with 2d transform.
	 */

	@Override protected void dispatchDraw(Canvas canvas) {
		updateMatrix();
		canvas.save();
		// Children draw through the zoom and centering matrix; the save and restore keep it from
		// affecting anything drawn afterwards.
		canvas.concat(matrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	/**
	 * Override - mark matrix as dirty if view size changes
	 */

	@Override protected void onLayout(
			boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			if (DEBUG) Log.d(TAG, "SCROLLVIEW LAYOUT at " + (right - left));
			matrixDirty = true;
		}
	}

	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Any scroll marks the matrix for rebuilding before the next draw.
		matrixDirty = true;
		if (listener != null) {
			listener.onScrolled();
		}
	}

	/**
	 * Touch input handler.
	 * @return True (we always handle all events)
	 */

	@SuppressLint("NewApi")
	@Override public final boolean onTouchEvent(MotionEvent event) {

		// Ensure velocity tracking
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// Every event is fed in, so the fling velocity on ACTION_UP reflects the whole gesture.
		velocityTracker.addMovement(event);

		// Process normal touches
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			tracking = true;
			dragging = false;
			if (!scroller.isFinished()) {
				// A new touch stops any fling in progress.
				scroller.abortAnimation();
			}
			pointerId1 = event.getPointerId(0);
			if (downEvent != null) {
				downEvent.recycle();
			}
			// A copy is kept because the system recycles the original event; the previous copy is
			// recycled first.
			downEvent = MotionEvent.obtain(event);
		}

		// Process pointer downs
		else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// Only two pointers are tracked; further fingers are ignored, and a second finger
			// starts dragging at once.
			if (tracking && pointerId2 == -1)
			{
				pointerId2 = event.getPointerId(
					(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
					MotionEvent.ACTION_POINTER_ID_SHIFT);
				dragging = true;
			}
		}

		// Process moves
		else if (action == MotionEvent.ACTION_MOVE) {
			if (tracking) {
				// Compute deltas
				float dx = deltaX(event, pointerId1);
				float dy = deltaY(event, pointerId1);

				// Scale gesture
				if (pointerId2 != -1) {
					// Compute scroll delta
					dx = (dx + deltaX(event, pointerId2)) / 2;
					dy = (dy + deltaY(event, pointerId2)) / 2;
					// Compute scale delta
					float span1 = pinchSpan(event);
					float span2 = pinchSpan(prevEvent);
					// Skips scaling while the fingers are within 10px, so tiny or near-zero spans
					// cannot swing the zoom.
					if (span1 > 10) {
						float oldZoom = zoom;
						zoom = clampZoom(span1 / span2 * zoom);
						float zoomDelta = zoom / oldZoom;
						float centerX =
							(event.getX(event.findPointerIndex(pointerId1)) +
							event.getX(event.findPointerIndex(pointerId2))) / 2 +
							scrollOffsetX;
						float centerY =
							(event.getY(event.findPointerIndex(pointerId1)) +
							event.getY(event.findPointerIndex(pointerId2))) / 2 +
							scrollOffsetY;
						// Shifts the scroll so the point under the pinch center stays in place as
						// the zoom changes.
						dx += (centerX * zoomDelta - centerX);
						dy += (zoomDelta * centerY - centerY);
						matrixDirty = true;
						invalidate();
						if (listener != null) {
							listener.onZoomChanged();
						}
					}
				}

				// See if we're starting a drag gesture
				if (!dragging) {
					// A single finger must move beyond the touch slop from the down point before
					// scrolling starts.
					if (Math.abs(downEvent.getX() - event.getX()) > touchSlop ||
						Math.abs(downEvent.getY() - event.getY()) > touchSlop)
					{
						dragging = true;
					}
				}

				// Do scrolling
				if (dragging) {
					scrollToClamped(dx + scrollOffsetX, dy + scrollOffsetY);
				}
			}
		}

		// Process pointer ups
		else if (action == MotionEvent.ACTION_POINTER_UP) {
			if (tracking) {
				int pointerIndex =
					(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
					MotionEvent.ACTION_POINTER_ID_SHIFT;
				// When the first pointer lifts, the second is promoted and any other remaining
				// finger becomes the new second; with no second, that finger becomes the first.
				if (event.getPointerId(pointerIndex) == pointerId1) {
					pointerId1 = pointerId2;
					pointerId2 = -1;
					for (int i = 0; i < event.getPointerCount(); i++) {
						int id = event.getPointerId(i);
						if (id != pointerId1 && i != pointerIndex) {
							pointerId2 = id;
							break;
						}
					}
					if (pointerId1 == -1) {
						pointerId1 = pointerId2;
						pointerId2 = -1;
					}
				} else if (event.getPointerId(pointerIndex) == pointerId2) {
					pointerId2 = -1;
				}
			}
		}

		// Process up
		else if (action == MotionEvent.ACTION_UP) {
			if (tracking) {
				// Velocity is in pixels per second, capped at the system maximum.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocityX = (int) velocityTracker.getXVelocity(pointerId1);
				int velocityY = (int) velocityTracker.getYVelocity(pointerId1);
				if (Math.abs(velocityX) > minFlingVelocity ||
					Math.abs(velocityY) > minFlingVelocity)
				{
					// Negated because scrolling moves opposite to the finger.
					velocityX = -velocityX;
					velocityY = -velocityY;
					scroller.fling(
						getScrollX(), getScrollY(),
						velocityX, velocityY,
						0, getScrollRangeX(),
						0, getScrollRangeY());
					invalidate();
				}
				// onTouchEnd fires only for taps, never at the end of a drag.
				if (this.listener != null && !this.dragging) {
					this.listener.onTouchEnd();
				}
				pointerId2 = -1;
				pointerId1 = -1;
				dragging = false;
				tracking = false;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
			}
		}

		// Process cancel
		else if (action == MotionEvent.ACTION_CANCEL) {
			if (tracking) {
				pointerId2 = -1;
				pointerId1 = -1;
				tracking = false;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
			}
		}

		// Update event history
		if (prevEvent != null) {
			prevEvent.recycle();
		}
		// Stored for the next event's deltas; the previous copy is recycled to return it to the
		// pool.
		prevEvent = MotionEvent.obtain(event);

		// We are eating all touch events
		return true;
	}
}
