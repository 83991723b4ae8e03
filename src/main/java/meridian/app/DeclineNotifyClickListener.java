/*
 * Decline button handler for the notified-app dialog: it logs an analytics event, cancels the
 * dialog and finishes the activity.
 */
package meridian.app;

import android.content.DialogInterface;

import meridian.util.Analytics;

final class DeclineNotifyClickListener implements DialogInterface.OnClickListener {
    final NotificationActivity activity;

    DeclineNotifyClickListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no AppConfig instance the event is still logged, just with a null site key.
        Analytics.logEvent("Application", "Declined Notified App", meridian.model.AppConfig.getInstance() != null
                ? meridian.model.AppConfig.getInstance().site.getUniqueKey() : null);
        dialog.cancel();
        activity.finish();
    }
}
