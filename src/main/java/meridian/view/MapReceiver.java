/*
 * Broadcast receiver that refreshes the map view's overlays on any intent it receives; the intent
 * contents are ignored.
 */
package meridian.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MapReceiver extends BroadcastReceiver {
    final MapView mapView;

    MapReceiver(MapView mapView)
    {
        this.mapView = mapView;
    }

    public final void onReceive(Context context, Intent intent)
    {
        this.mapView.updateOverlays();
    }
}
