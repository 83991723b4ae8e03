/*
 * On any broadcast, points the fragment at the current facilities list from the shared AppConfig,
 * and makes the list adapter redraw if the fragment is resumed and has a view.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.BaseAdapter;

import meridian.model.AppConfig;

final class FacilitiesReloadReceiver extends BroadcastReceiver {
	final FacilitiesFragment fragment;
	FacilitiesReloadReceiver(FacilitiesFragment f) {
		fragment = f;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.facilities = AppConfig.getInstance().facilities;
		// getListView needs the fragment's content view, so without one only the field changes,
		// and the adapter reads the new list on its next draw.
		if (fragment.isResumed() && fragment.getView() != null) {
			ListFragment listFragment = fragment;
			// The adapter behind the list view is told the data changed.
			BaseAdapter adapter = (BaseAdapter) listFragment.getListView().getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
}
