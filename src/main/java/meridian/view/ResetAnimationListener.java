/*
 * Animation listener that calls release on the map view when the animation ends, so the release
 * happens only after it has run; start and repeat are ignored.
 */
package meridian.view;

import android.view.animation.Animation;

final class ResetAnimationListener implements android.view.animation.Animation.AnimationListener
{
  final MapView mapView;

  ResetAnimationListener(MapView mapView)
  {
    this.mapView = mapView;
  }

  public final void onAnimationEnd(Animation animation)
  {
    this.mapView.release();
  }

  public final void onAnimationRepeat(Animation animation)
  {
  }

  public final void onAnimationStart(Animation animation)
  {
  }
}
