/*
 * Broadcast receiver that calls setLocation(false) on the map for any intent it receives, whatever
 * its action or extras.
 */
package meridian.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MapReceiver2 extends BroadcastReceiver {

	final SVGMapView map;

	MapReceiver2(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		map.setLocation(false);
	}
}
