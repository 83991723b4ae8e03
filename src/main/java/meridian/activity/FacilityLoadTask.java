/*
 * Searches placemarks by the URL-encoded name of the activity's facility on a background thread.
 * Back on the main thread it passes a non-null result list to the activity, or clears the
 * activity's load task when the search returned null.
 */
package meridian.activity;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.List;

import meridian.model.Placemark2;

final class FacilityLoadTask extends AsyncTask<Object, Integer, Object> {
	final FacilitiesFragment$FacilityActivity activity;
	FacilityLoadTask(FacilitiesFragment$FacilityActivity facilityActivity) {
		activity = facilityActivity;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return (Object) Placemark2.search(Uri
				.encode(activity.facility.name));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(final Object result) {
		List<Placemark2> list = (List<Placemark2>) result;
		if (list != null) {
			FacilitiesFragment$FacilityActivity.onPlacemarksLoaded(activity, list);
		} else {
			FacilitiesFragment$FacilityActivity.clearLoadTask(activity);
		}
	}
}
