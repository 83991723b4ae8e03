/*
 * Runs a background site search for one query and hands the links to the search screen on the main
 * thread. Results for a query the user has since changed are dropped by comparing against the
 * static SearchActivity.lastQuery.
 */
package meridian.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.SearchResults;
import meridian.util.NetworkUtils;

/**
 * Fetches the site's server-side results for a query (search?id=&q=, {"results":[SearchLink]}) in
 * the background and adds them to the search screen if it still shows that query.
 */
final class LinkSearchTask extends AsyncTask<String, Void, List> {

	final SearchActivity activity;
	/**
	 * Set on the worker thread and read in onPostExecute; AsyncTask makes writes in doInBackground
	 * visible there.
	 */
	private String query;

	LinkSearchTask(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final List doInBackground(String... queries) {
		query = queries[0];
		try {
			Uri uri = ApiUrls.getApiUri(String.format("search?id=%s&q=%s",
					AppConfig.getInstance().site.siteId, Uri.encode(query.trim())));
			return new SearchResults(NetworkUtils.fetchJson(uri)).results;
		} catch (Exception e) {
			Log.e(SearchActivity.TAG, "Error searching links", e);
			return null;
		}
	}

	@Override
	protected final void onPostExecute(List links) {
		// For example, if a search for "caf" finishes after the user has typed "cafe", lastQuery
		// no longer matches and the links are discarded.
		if (links != null && query.equals(SearchActivity.lastQuery)) {
			activity.addLinks(links);
		}
	}
}
