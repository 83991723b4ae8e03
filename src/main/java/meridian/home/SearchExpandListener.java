/*
 * Click handler that reaches straight into its SearchFragment's package-private logoView field.
 */
package meridian.home;

import android.view.View;

/**
 * Hides the logo while the search field is expanded.
 */
final class SearchExpandListener implements View.OnClickListener
{
	/**
	 * Package-private and final, so only this package's code sets the fragment, once.
	 */
	final SearchFragment fragment;
	
	SearchExpandListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}
	
	/**
	 * The clicked view is ignored, and nothing here shows the logo again.
	 */
	@Override
    public void onClick(View v)
    {
		// Hide the logo.
		if (fragment.logoView != null)
		{
			// GONE rather than INVISIBLE frees the logo's space for the expanded field.
			fragment.logoView.setVisibility(View.GONE);
		}
    }
}
