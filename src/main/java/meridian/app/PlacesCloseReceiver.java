/*
 * Broadcast receiver that closes its PlacesActivity on any broadcast it receives, subject to an
 * instance check.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PlacesCloseReceiver extends BroadcastReceiver {
	final PlacesActivity activity;

	PlacesCloseReceiver(PlacesActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		// Only finishes when instanceId is below the static instanceCount.
		if (this.activity.instanceId < PlacesActivity.instanceCount) {
			this.activity.finish();
		}
	}
}
