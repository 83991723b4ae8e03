/*
 * Zoom-in click handler that calls the current zoomListener with true, or does nothing when none
 * is set.
 */
package meridian.view;

import android.view.View;

final class ZoomInListener implements View.OnClickListener {
	final MapControlsView controls;
	
	ZoomInListener(MapControlsView controls) {
		this.controls = controls;
	}
	
	@Override
	public final void onClick(View v) {
		if (controls.zoomListener != null) {
			controls.zoomListener.onZoom(true);
		}
	}
}
