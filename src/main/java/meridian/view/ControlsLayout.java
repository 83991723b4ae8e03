/*
 * Relative layout for map controls that keeps a back-reference to its MapView and a public enabled
 * flag.
 */
package meridian.view;

import android.content.Context;
import android.widget.RelativeLayout;

final class ControlsLayout extends RelativeLayout
{
  final MapView mapView;
  public boolean enabled = true;

  public ControlsLayout(MapView mapView, Context context)
  {
    super(context);
    this.mapView = mapView;
  }
}
