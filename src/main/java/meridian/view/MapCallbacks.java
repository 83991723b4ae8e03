/*
 * Host hooks for a map view: place lookup, placemark filtering, view decoration and event
 * notifications.
 */
package meridian.view;

import android.view.View;

import meridian.model.MapInfo;
import meridian.model.Placemark2;

public interface MapCallbacks {
	
    MapInfo findPlace(String name);

    boolean accept(Placemark2 place);

    void onReady();

    View decorate(View view);

    void onScroll(float x, float y);

    void onClick();

    void onClose();
    
}
