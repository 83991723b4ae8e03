/*
 * Animation that rotates the map to a value interpolated linearly from startValue to endValue;
 * e.g. 0 to 90 at time 0.5 rotates to 45.
 */
package meridian.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ValueAnimation extends Animation
{
  float startValue;
  float endValue;
  final MapView mapView;

  ValueAnimation(MapView mapView)
  {
    this.mapView = mapView;
  }

  protected final void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    MapView.rotateTo(this.mapView, this.startValue + interpolatedTime * (this.endValue - this.startValue));
  }
}
