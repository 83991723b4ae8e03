/*
 * Shows a SearchFragment's logo again when its search view closes.
 */
package meridian.home;

import android.view.View;

import meridian.support.CloseListener;

final class SearchCloseListener implements CloseListener
{
	final SearchFragment fragment;
	
	SearchCloseListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public boolean onClose()
	{
		// Restore the logo.
		if (fragment.logoView != null)
		{
			// logoView is assigned in onCreateView, so it stays null until the fragment's view
			// exists.
			fragment.logoView.setVisibility(View.VISIBLE);
		}
		
		return false;
	}
}
