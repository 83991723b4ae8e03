package meridian.home;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import meridian.app.DrawableIds;
import meridian.app.PlaceSelectionListener;
import meridian.cache.ApiHelper;
import meridian.model.AppTheme;
import meridian.model.Site;
import meridian.search.SiteSuggestionAdapter;
import meridian.search.SiteSuggestionCursor;
import meridian.support.QueryTextListener;
import meridian.support.SuggestionListener;
import meridian.support.SupportSearchView;
import meridian.view.ColorTint;
import meridian.widget.LayoutHelper;

/**
 * Fragment showing a search bar with site suggestions next to the app logo.
 */
public final class SearchFragment extends Fragment implements QueryTextListener, SuggestionListener
{
	/**
	 * May be null; selections are then silently dropped.
	 */
	public PlaceSelectionListener listener;
	private SearchHost host;
	private AppTheme theme;

	// Who returns suggestions for site names
	private ApiHelper suggestionStore;
	private SiteSuggestionAdapter suggestionsAdapter;

	// Search components
	private SupportSearchView searchView;
	private FrameLayout searchContainer;
	ImageView logoView;

	/**
	 * The no-argument constructor used on re-creation; Context-dependent state is built in onCreateView.
	 */
	public SearchFragment()
	{
		super();
	}

	public SearchFragment(Context ctx, SearchHost host)
	{
		// A Context is required up front to build the suggestion store and read the theme.
		if (ctx == null)
		{
			throw new RuntimeException("Null Context passed to SearchFragment Constructor!");
		}

		// onDestroyView releases it, and onCreateView recreates it when the view is rebuilt.
		suggestionStore = new ApiHelper(ctx);
		theme = AppTheme.getInstance(ctx);
		this.host = host;
	}

	@Override
	public boolean onSuggestionClick(int position)
	{
		// Get the suggestion that the user clicked
		SiteSuggestionCursor c = (SiteSuggestionCursor) suggestionsAdapter.getItem(position);

		// Get the site stored in the cursor
		int siteIndex = c.getColumnIndex("meridian_model_appinfo");
		// The cursor stores the whole Site object serialized in this column rather than separate
		// fields.
		Site site = (Site) c.getSerializable(siteIndex);

		// Notify the listener
		if (listener != null)
		{
			listener.showDetail(site);
		}

		// Hide the keyboard
		searchView.queryTextView.dismissDropDown();
		searchView.setImeVisibility(false);

		// Event handled
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutHelper helper = new LayoutHelper(getActivity());
		if (suggestionStore == null)
		{
			suggestionStore = new ApiHelper(getActivity());
		}
		if (theme == null)
		{
			theme = AppTheme.getInstance(getActivity());
		}

		// Create the search view
		searchView = new SupportSearchView(getActivity());
		searchView.setQueryHint("");
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);

		// Create the container
		searchContainer = new FrameLayout(getActivity());
		// MATCH_PARENT is negative, so dpToPx passes it through unchanged, and 44 dp becomes
		// pixels.
		searchContainer.setLayoutParams(new ViewGroup.LayoutParams(helper.dpToPx(LayoutHelper.matchParentValue()), helper
				.dpToPx(44)));

		// Tinted header background
		BitmapDrawable headerBg = new BitmapDrawable(getResources(), ColorTint.loadTintedBitmap(getResources(),
				DrawableIds.mro_header_background_notabs, theme.primaryColor));
		searchView.setViewBackground(headerBg);

		// Create the suggestions adapter for the users input
		if (suggestionsAdapter == null)
		{
			suggestionsAdapter = new SiteSuggestionAdapter(getActivity(), suggestionStore);
		}
		searchView.setSuggestionsAdapter(suggestionsAdapter);

		// Hide the logo on show
		searchView.setOnCloseListener(new SearchCloseListener(this));
		searchView.setOnSearchClickListener(new SearchExpandListener(this));

		// Create the logo view
		logoView = new ImageView(getActivity());
		FrameLayout.LayoutParams params = helper.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.matchParentValue());
		logoView.setLayoutParams(params);
		int padding = helper.dpToPx(9);
		logoView.setPadding(padding, padding, 0, padding);
		logoView.setScaleType(ImageView.ScaleType.FIT_START);
		logoView.setImageResource(DrawableIds.meridian_logo_white);

		// Assemble the layout
		searchContainer.addView(searchView);
		// The logo is added after the search view so it is drawn on top of it.
		searchContainer.addView(logoView);

		return searchContainer;
	}

	@Override
	public void onDestroyView()
	{
		// Drops the view reference; listeners that touch logoView guard against null separately.
		searchView = null;
		suggestionStore.release();
		suggestionStore = null;
		suggestionsAdapter = null;
		host = null;
		super.onDestroyView();
	}
}
