/*
 * Broadcast receiver that finishes the given activity on any broadcast it gets, without reading
 * the intent; whoever registers it picks the broadcasts.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActivityFinishReceiver extends BroadcastReceiver {
    final MeridianActivity activity;

    ActivityFinishReceiver(MeridianActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
