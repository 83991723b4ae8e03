/*
 * A map view that checks its center and spans on each draw and, when any differ from the last seen
 * values, schedules a places reload for the owning activity half a second later. On the first draw
 * lastCenter is null, so equals fails and a reload is scheduled.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import meridian.model.AppConfig;

/**
 * Map view that refreshes the places shortly after the visible region changes.
 */
final class FeaturedMapView extends MapView {

	final FeaturedPlacesActivity activity;
	private Handler handler;
	private Runnable refreshTask;
	private GeoPoint lastCenter;
	private int lastLatitudeSpan;
	private int lastLongitudeSpan;

	public FeaturedMapView(FeaturedPlacesActivity activity, Context context) {
		super(context, AppConfig.getSourceKey());
		handler = new Handler();
		this.activity = activity;
		refreshTask = new MapRefreshRunnable(this, this.activity);
	}

	@Override
	protected final void dispatchDraw(Canvas canvas) {
		if (!getMapCenter().equals(lastCenter)
				|| getLatitudeSpan() != lastLatitudeSpan
				|| getLongitudeSpan() != lastLongitudeSpan) {
			lastCenter = getMapCenter();
			lastLatitudeSpan = getLatitudeSpan();
			lastLongitudeSpan = getLongitudeSpan();

			// Removing the pending task before posting restarts the 500 ms delay, so a run of pan
			// or zoom frames leads to a single reload.
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 500L);
		}
		super.dispatchDraw(canvas);
	}
}
