/*
 * Forwards clicks to the map view's listener's onClick, doing nothing while no listener is set.
 */
package meridian.view;

import android.view.View;

final class MapClickListener implements View.OnClickListener {
    final MapView mapView;

    MapClickListener(MapView mapView)
    {
      this.mapView = mapView;
    }

    public final void onClick(View view)
    {
      if (this.mapView.listener != null)
        this.mapView.listener.onClick();
    }
}
