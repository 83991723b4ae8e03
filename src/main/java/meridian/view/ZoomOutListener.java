/*
 * Zoom-out click handler that calls the current zoomListener with false, or does nothing when none
 * is set.
 */
package meridian.view;

import android.view.View;

final class ZoomOutListener implements View.OnClickListener {
	final MapControlsView controls;
	
	ZoomOutListener(MapControlsView controls) {
		this.controls = controls;
	}
	
	@Override
	public final void onClick(View v) {
		if (controls.zoomListener != null) {
			controls.zoomListener.onZoom(false);
		}
	}
}
