/*
 * Routes push broadcasts by action string: an opened notification becomes an activity start, a
 * received push goes to a static display method, and any other action is ignored.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push library's intents. An opened notification shows NotificationActivity with the
 * push's extras (its text under "com.urbanairship.push.ALERT"); a received push is shown as
 * GCMIntentService shows its own.
 */
public class PushIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant side means an intent with no action falls through both
        // branches instead of throwing.
        if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Intent open = new Intent(context, NotificationActivity.class);
            // Copies every extra of the broadcast, so the activity reads the push fields under the
            // same keys.
            open.putExtras(intent);
            open.putExtra("notification", true);
            // A receiver's context has no activity task, so starting an activity from it needs
            // NEW_TASK.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } else if ("com.urbanairship.push.PUSH_RECEIVED".equals(intent.getAction())) {
            GCMIntentService.showNotification(context, intent);
        }
    }
}
