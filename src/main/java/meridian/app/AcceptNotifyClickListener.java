/*
 * Dialog button handler that launches the app the notification points to, then finishes the
 * notification activity.
 */
package meridian.app;

import android.content.DialogInterface;

final class AcceptNotifyClickListener implements DialogInterface.OnClickListener {
    final NotificationActivity activity;

    AcceptNotifyClickListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.launchNotifiedApp();
        activity.finish();
    }
}
