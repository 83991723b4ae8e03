/*
 * Forwards clicks to the SVGMapView's listener and ignores them while no listener is set.
 */
package meridian.view;

import android.view.View;

final class ResponderClickListener implements View.OnClickListener
{
  final SVGMapView view;

  ResponderClickListener(SVGMapView view)
  {
    this.view = view;
  }

  @Override
  public final void onClick(View v)
  {
    if(this.view.listener != null)
    {
      this.view.listener.onClick();
    }
  }
  
}
