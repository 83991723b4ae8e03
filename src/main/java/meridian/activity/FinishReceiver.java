/*
 * A broadcast receiver that finishes its activity. Which broadcasts reach it depends on the filter
 * used where it is registered.
 */
package meridian.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the activity when the broadcast it is registered for arrives ("meridian.AppClosed").
 */
public final class FinishReceiver extends BroadcastReceiver {
	final Activity activity;

	public FinishReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent is not inspected, so every broadcast delivered to this receiver closes the
		// activity.
		activity.finish();
	}
}
