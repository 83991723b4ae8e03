/*
 * Loads a search result's badge off the main thread and attaches it to the SearchLink, then
 * refreshes that row if it is on screen and clears its URI from the activity's pending set.
 */
package meridian.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import meridian.model.Badge;
import meridian.model.SearchLink;
import meridian.util.NetworkUtils;
import meridian.widget.ItemRowLayout;

import org.json.JSONObject;

final class ResultLoadTask extends AsyncTask<SearchLink, Integer, SearchLink> {
	
	final SearchActivity activity;
	
	ResultLoadTask(SearchActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected final SearchLink doInBackground(SearchLink... links) {
		// Any failure, network or parsing, is logged and yields null, which onPostExecute ignores.
		SearchLink result = null;
		try {
			final JSONObject js = NetworkUtils.fetchJson(links[0].decoratorUri);
			links[0].decorator = new Badge(js);
			result = links[0];
		} catch (Exception e) {
			Log.e(SearchActivity.TAG, "Error", e);
		}
		return result;
	}

	@Override
	protected final void onPostExecute(SearchLink searchLink) {
		if (searchLink != null) {
			final int index = activity.adapter.items.indexOf(searchLink);
			final ListView listView = activity.getListView();
			// Converts the adapter position to a visible child index: position 12 with first
			// visible 10 gives child 2; off-screen rows give null and are skipped.
			final View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
			if (view != null && view instanceof ItemRowLayout) {
				((ItemRowLayout) view).getDecorator().setResult(searchLink);
			}
			activity.pendingUris.remove(searchLink.decoratorUri);
		}
	}
}
