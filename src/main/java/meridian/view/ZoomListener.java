/*
 * Callback for the zoom buttons: true to zoom in, false to zoom out.
 */
package meridian.view;

public interface ZoomListener {
	public void onZoom(boolean zoomIn);
}
