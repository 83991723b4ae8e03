/*
 * Overlay item that keeps its Site, is titled with the site's name and is placed at the point's x
 * and y used as GeoPoint coordinates.
 */
package meridian.app;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import meridian.model.Site;

@SuppressWarnings("unused")
final class PlaceOverlayItem extends OverlayItem
{
  public Site place;
  
  public PlaceOverlayItem(Site place)
  {
    super(new GeoPoint(place.getPoint().x, place.getPoint().y), place.name, "");
    this.place = place;
  }
}
