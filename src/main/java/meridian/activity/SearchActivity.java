/*
 * Shows search results as a list and turns picks into app links. handleIntent routes each incoming
 * intent. A search intent fills the shared SearchAdapter with local results at once and starts a
 * server link search, whose results addLinks appends. Any other intent with data is a picked
 * suggestion: it is opened and the screen closes. Subclasses change the results and what a pick
 * does through createResults, searchLinks, open and openUri.
 */
package meridian.activity;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import meridian.model.AppConfig;
import meridian.model.SearchItem;
import meridian.model.SearchLink;
import meridian.model.SearchResults;
import meridian.util.ResourceUtils;

/**
 * The site's searchable screen: ACTION_SEARCH lists the local matches (placemarks, entries, pages
 * and events); a picked row or a suggestion (ACTION_VIEW with an app link) opens its link through
 * IntentRouter.
 */
public class SearchActivity extends ListActivity {
	static final String TAG = SearchActivity.class.getSimpleName();

	/** The query shown last; cleared by prepareSearch so a new search starts empty. */
	static String lastQuery;

	/**
	 * Owns the row list; search and addLinks change adapter.items directly and then notify it.
	 */
	SearchAdapter adapter;
	/** Badge links being fetched, so each is requested once at a time. */
	final Set<Uri> pendingUris = new HashSet<Uri>();
	/**
	 * Registered in onCreate and unregistered in onDestroy, listening for the "meridian.AppClosed"
	 * broadcast.
	 */
	private final BroadcastReceiver finishReceiver = new SearchFinishReceiver(this);

	/**
	 * Called just before onSearchRequested: the next search starts without the previous query.
	 */
	public static void prepareSearch() {
		lastQuery = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SearchAdapter(this);
		setListAdapter(adapter);
		IntentFilter filter = new IntentFilter();
		filter.addAction("meridian.AppClosed");
		registerReceiver(finishReceiver, filter);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this search and not the
		// first one. SearchActivityPlacemarkOnly reads its app search data this way.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search(intent.getStringExtra(SearchManager.QUERY));
		} else if (intent.getData() != null) {
			// A picked suggestion: its link opens like a picked row, and this screen is not shown.
			openUri(intent.getData(), "meridian.GetDirections".equals(intent.getAction()));
			finish();
		}
	}

	/**
	 * Runs the site search; the search matches lowercase terms.
	 */
	final void search(String query) {
		lastQuery = query;
		// Cleared first, so a blank query or a site that is not loaded shows an empty list, though
		// the title is still set to the query.
		adapter.items.clear();
		if (query != null && query.trim().length() > 0 && AppConfig.getInstance() != null) {
			// Local matching gets the trimmed, lowercased text, using Locale.US so the case
			// mapping does not change with the device language; the server search below gets the
			// query as typed.
			adapter.items.addAll(createResults(query.trim().toLowerCase(Locale.US)).results);
			searchLinks(query);
		}
		adapter.notifyDataSetChanged();
		setTitle(query);
	}

	SearchResults createResults(String query) {
		return new SearchResults(query);
	}

	/** Asks the server for the site's links matching the query; they are added after the local results. */
	void searchLinks(String query) {
		new LinkSearchTask(this).execute(query);
	}

	/** Adds server results and fetches the badge of each that has a decorator link. */
	final void addLinks(List links) {
		adapter.items.addAll(links);
		adapter.notifyDataSetChanged();
		for (Object item : links) {
			SearchLink link = (SearchLink) item;
			// Set.add returns false for a badge link that is already pending, so two results
			// sharing one decorator link start only one load.
			if (link.decoratorUri != null && link.decorator == null && pendingUris.add(link.decoratorUri))
				new ResultLoadTask(this).execute(link);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		open((SearchItem) adapter.items.get(position));
	}

	void open(SearchItem item) {
		Uri uri = item.getUri(false);
		if (uri != null)
			openUri(uri, false);
	}

	/**
	 * Opens a site link; a relative one such as "placemarks/12" is taken as an app link of the
	 * current site. A directions request goes through the directions form of the link.
	 */
	void openUri(Uri uri, boolean directions) {
		if (uri.getScheme() == null) {
			String path = uri.toString();
			// Example: "/placemarks/12" and "placemarks/12" both become the url_scheme value
			// followed by ":///placemarks/12".
			uri = Uri.parse(ResourceUtils.loadString(this, "url_scheme") + ":///" + (path.startsWith("/") ? path.substring(1) : path));
		}
		// Only a bare placemark link is rewritten: exactly two path segments, the first
		// "placemarks", and no "to" parameter. "placemarks/12" gets the path
		// "placemarks/directions" with to=12; other links open unchanged.
		if (directions && uri.getQueryParameter("to") == null && uri.getPathSegments().size() == 2
				&& uri.getPathSegments().get(0).equals("placemarks")) {
			uri = uri.buildUpon().path("placemarks/directions").appendQueryParameter("to", uri.getLastPathSegment()).build();
		}
		Intent intent = IntentRouter.uriIntent(this, uri);
		if (intent != null)
			startActivity(intent);
	}
}
