/*
 * Turns a tap on the fragment's list into navigation: a ListItem row opens the intent from
 * IntentRouter.pageIntent, and an AppEntry header opens the section intent for its index in
 * listData.sections.
 */
package meridian.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import meridian.model.AppEntry;
import meridian.model.ListItem;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	final ListViewFragment fragment;
	ItemClickListener(ListViewFragment listFragment) {
		fragment = listFragment;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Ignores taps after the fragment is detached or outside items, e.g. position 5 when there
		// are 5 items.
		if (fragment.getActivity() == null || position < 0
				|| fragment.items.size() <= position) {
			return;
		}

		Object item = fragment.items.get(position);
		Intent intent = null;
		// Exact class match, so subclasses of either type, and any other type, yield no intent and
		// nothing starts.
		if (item.getClass().equals(ListItem.class)) {
			intent = IntentRouter.pageIntent(fragment.getActivity(), (ListItem) item);
		} else if (item.getClass().equals(AppEntry.class)) {
			intent = ListViewActivity.createSectionIntent(
					fragment.getActivity(), fragment.listData, fragment.listData.sections.indexOf(item));
		}

		
		if (intent != null) {
			fragment.startActivity(intent);
		}
	}

}
