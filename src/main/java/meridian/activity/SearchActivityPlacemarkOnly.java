package meridian.activity;

import android.app.SearchManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import meridian.model.AppConfig;
import meridian.model.Placemark2;
import meridian.model.SearchItem;
import meridian.model.SearchResults;

/**
 * Search for a start point (from FindLocationActivity): only placemarks are listed, and the picked
 * one starts directions to the destination set or type passed in the app search data.
 */
public class SearchActivityPlacemarkOnly extends SearchActivity {

	@Override
	SearchResults createResults(String query) {
		return new SearchResults(query, true);
	}

	@Override
	void open(SearchItem item) {
		if (item.getPlacemark() != null)
			startDirections(item.getPlacemark());
	}

	@Override
	void openUri(Uri uri, boolean directions) {
		// A suggestion links to "placemarks/<id>": that placemark is the start point.
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2 && segments.get(0).equals("placemarks")) {
			Placemark2 placemark = AppConfig.getInstance().placemarks.get(segments.get(1));
			if (placemark != null) {
				startDirections(placemark);
				return;
			}
		}
		super.openUri(uri, directions);
	}

	@SuppressWarnings("unchecked")
	private void startDirections(Placemark2 from) {
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		List<Placemark2> destinationSet = appData != null ? (List<Placemark2>) appData.getSerializable("destinationSet") : null;
		String destinationType = appData != null ? appData.getString("destinationType") : null;
		startActivity(DirectionsActivity.createIntent(AppConfig.getInstance(), from, destinationSet, destinationType));
		finish();
	}
}
