/*
 * Finishes the held search activity on any broadcast it receives, without looking at the intent's
 * action or extras.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SearchFinishReceiver extends BroadcastReceiver {
	
	final SearchActivity activity;
	
	SearchFinishReceiver(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		activity.finish();
	}
}
