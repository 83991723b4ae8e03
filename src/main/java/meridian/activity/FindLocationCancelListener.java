/*
 * Finishes the FindLocationActivity it holds when the search UI reports a cancel.
 */
package meridian.activity;

import android.app.SearchManager;

final class FindLocationCancelListener implements SearchManager.OnCancelListener {
	final FindLocationActivity activity;
	FindLocationCancelListener(FindLocationActivity fla) {
		activity = fla;
	}
	
	@Override
	public final void onCancel() {
		activity.finish();
	}
}
