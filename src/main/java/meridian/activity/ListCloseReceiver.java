/*
 * Finishes the ListViewActivity passed in at construction as soon as any broadcast is delivered.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ListCloseReceiver extends BroadcastReceiver {
	final ListViewActivity activity;
	ListCloseReceiver(ListViewActivity lva) {
		activity = lva;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
