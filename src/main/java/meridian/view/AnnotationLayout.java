/*
 * Places each annotation child at the screen point of its map position: the position plus the map
 * padding goes through the zoom view's matrix, is shifted by that view's scroll, then goes through
 * the rotating container's matrix, and the child is laid out centered there.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.Positioned;

final class AnnotationLayout extends ViewGroup
{
  final MapView mapView;

  public AnnotationLayout(MapView mapView, Context context)
  {
    super(context);
    this.mapView = mapView;
  }

  @SuppressLint({"NewApi"})
  protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    if (ZoomScrollView.DEBUG)
      Log.d(MapView.TAG, "ANNOTATIONS LAYOUT AT WIDTH " + (right - left));
    int count = getChildCount();
    for (int j = 0; j < count; j++)
    {
      View child = getChildAt(j);
      // Every child must implement Positioned; any other child view makes this cast throw.
      Positioned positioned = (Positioned)child;
      MapView.tmpPoint[0] = (positioned.getX() + this.mapView.padding);
      MapView.tmpPoint[1] = (positioned.getY() + this.mapView.padding);
      // Map from content coordinates into the zoomed and scrolled view
      ZoomScrollView zoomView = this.mapView.zoomView;
      float[] point = MapView.tmpPoint;
      // Refreshes the zoom matrix first so the mapping uses the current zoom, not a stale one.
      zoomView.updateMatrix();
      zoomView.matrix.mapPoints(point);
      point[0] -= (float) zoomView.getScrollX();
      point[1] -= (float) zoomView.getScrollY();
      this.mapView.rotatingContainer.getMatrix().mapPoints(MapView.tmpPoint);
      // Subtracting the center offset centers the child on the point; e.g. a point at (110, 60)
      // with center (8, 8) gives left 102, top 52.
      int childLeft = (int)(MapView.tmpPoint[0] - positioned.getCenterX());
      int childTop = (int)(MapView.tmpPoint[1] - positioned.getCenterY());
      ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
      child.layout(childLeft, childTop, childLeft + layoutParams.width, childTop + layoutParams.height);
    }
    if (ZoomScrollView.DEBUG)
      Log.d(MapView.TAG, "ANNOTATIONS LAYOUT COMPLETE FOR " + (right - left));
  }
}
