/*
 * Loads ListData on a background thread from the URL given as the first execute argument. On the
 * main thread it then removes the loading overlay and clears the fragment's loadTask. On success
 * it also shows the list and notifies any callback.
 */
package meridian.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import meridian.model.ListData;
import meridian.view.LoadingOverlayView;

final class ListLoadTask extends AsyncTask<String, Integer, ListData> {
	/**
	 * Must be set before execute, as loadList does, because doInBackground passes it to
	 * ListData.load.
	 */
	Context context;
	private String requestUrl = null;
	final ListViewFragment fragment;
	ListLoadTask(ListViewFragment listFragment) {
		fragment = listFragment;
	}
	
	@Override
	protected final ListData doInBackground(String[] params) {
		requestUrl = params[0];
		return ListData.load(context, requestUrl);
	}

	@Override
	protected final void onPostExecute(ListData loaded) {
		
		if (loaded != null) {
			LoadingOverlayView.removeExisting(fragment.contentView.getFrame());
			fragment.loadTask = null;
			fragment.showList(loaded, this.requestUrl);
			if (null != fragment.callback) {
				fragment.callback.onSelect(loaded, this.requestUrl);
			
			}
		} else {
			// request failed
			Log.d(ListViewFragment.TAG, "List request failed");
			LoadingOverlayView.removeExisting(fragment.contentView.getFrame());
			fragment.loadTask = null;
		}
	}
}
