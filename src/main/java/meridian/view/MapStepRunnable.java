/*
 * Animates the view's map to a route step's bounds and rotation, then makes that step the map's
 * current step.
 */
package meridian.view;

import meridian.routing.RouteStep2;

public final class MapStepRunnable implements Runnable
{

  final SVGMapView view;
  final RouteStep2 step;
  
  public MapStepRunnable(SVGMapView view, RouteStep2 step)
  {
    this.view = view;
    this.step = step;
  }

  @Override
  public void run()
  {
    view.mapView.zoomToRect(step.getBounds(), step.getRotation());
    view.mapView.setStep(step);
  }

}
