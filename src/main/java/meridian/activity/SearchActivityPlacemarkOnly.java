/*
 * Narrows SearchActivity to picking a directions start point. Local results are built with the
 * placemark-only flag and the server link search is skipped. A picked placemark or suggestion
 * leads to DirectionsActivity instead of its own page.
 */
package meridian.activity;

import android.app.SearchManager;
import android.content.Intent;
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
	void searchLinks(String query) {
		// Only placemarks are start points.
	}

	@Override
	void open(SearchItem item) {
		if (item.getPlacemark() != null)
			startDirections(item.getPlacemark());
	}

	@Override
	void openUri(Uri uri, boolean directions) {
		// A suggestion links to "placemarks/directions?to=<id>", the start point: its own intent (VIEW
		// or "meridian.GetDirections", with the app search data) goes on to the directions screen.
		String to = uri.getQueryParameter("to");
		// The "to" value is looked up as a placemark id in the loaded site; a link without it, or
		// with an unknown id, falls back to the normal link handling.
		Placemark2 from = to != null ? AppConfig.getInstance().placemarks.get(to) : null;
		if (from != null) {
			startActivity(new Intent(getIntent()).setClass(this, DirectionsActivity.class)
					.putExtra("meridian.FromPlacemark", from));
			return;
		}
		super.openUri(uri, directions);
	}

	@SuppressWarnings("unchecked")
	private void startDirections(Placemark2 from) {
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		// Without app search data, both the destination set and the destination type are null and
		// are passed on as null.
		List<Placemark2> destinationSet = appData != null ? (List<Placemark2>) appData.getSerializable("destinationSet") : null;
		String destinationType = appData != null ? appData.getString("destinationType") : null;
		startActivity(DirectionsActivity.createIntent(AppConfig.getInstance(), from, destinationSet, destinationType));
		// Closes this screen once directions start.
		finish();
	}
}
