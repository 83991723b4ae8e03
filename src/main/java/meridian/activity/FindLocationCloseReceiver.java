/*
 * Finishes the FindLocationActivity it was built with whenever any broadcast reaches this
 * receiver.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FindLocationCloseReceiver extends BroadcastReceiver {
	final FindLocationActivity activity;
	
	FindLocationCloseReceiver(FindLocationActivity fla) {
		activity = fla;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
