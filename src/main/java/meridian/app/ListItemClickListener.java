/*
 * Item-click handler that opens the fragment's link at the clicked position as a page through the
 * intent router.
 */
package meridian.app;

import android.view.View;
import android.widget.AdapterView;

import meridian.activity.IntentRouter;
import meridian.model.ListItem;

final class ListItemClickListener implements AdapterView.OnItemClickListener {
	final HomeFragment fragment;

	ListItemClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The adapter position indexes straight into fragment.links, so the list must show that
		// same list in the same order.
		ListItem link = (ListItem) fragment.links.get(position);

		// Open the selected link.
		fragment.startActivity(IntentRouter.pageIntent(fragment.getActivity(), link));
	}
}
