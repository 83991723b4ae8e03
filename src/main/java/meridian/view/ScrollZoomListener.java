package meridian.view;

/**
 * Listener for ZoomScrollView gesture notifications
 *
 */

public interface ScrollZoomListener {
	/**
	 * Callbacks fired by ZoomScrollView on scroll, zoom change and the end of a tap.
	 */
	public void onScrolled();
	public void onZoomChanged();
	public void onTouchEnd();
}
