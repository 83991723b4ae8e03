/*
 * Loads the placemarks of the MapInfo passed as the first parameter off the main thread; the
 * result returns on the main thread to MapView, and a null list only clears the pending task.
 */
package meridian.view;

import android.os.AsyncTask;

import java.util.List;

import meridian.model.MapInfo;
import meridian.model.Placemark2;

final class LoadPlacesTask extends AsyncTask
{
  private String mapId;
  final MapView mapView;

  LoadPlacesTask(MapView mapView)
  {
    this.mapView = mapView;
  }

  protected final Object doInBackground(Object[] params)
  {
    MapInfo mapInfo = (MapInfo) params[0];
    this.mapId = mapInfo.id;
    return Placemark2.loadForMap(mapInfo);
  }

  protected final void onPostExecute(Object result)
  {
    List list = (List)result;
    if (list != null)
      MapView.onPlacemarksLoaded(this.mapView, list);
    else
      MapView.clearPendingTask(this.mapView);
  }
}
