/*
 * Click handler that opens the list item held by the clicked promo view as a page through the
 * intent router.
 */
package meridian.app;

import android.view.View;

import meridian.activity.IntentRouter;
import meridian.model.ListItem;

final class PromoClickListener implements View.OnClickListener {
	final HomeFragment fragment;

	PromoClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// The clicked view must be a PromoImageView for this cast to hold.
		PromoImageView promo = (PromoImageView)v;
		ListItem link = promo.getListItem();

		// Open the link of the PromoImageView.
		fragment.startActivity(IntentRouter.pageIntent(fragment.getActivity(), link));
	}
}
