/*
 * Dismiss handler that finishes AppActivity only while its tabs field is still null, meaning no
 * site view was ever built.
 */
package meridian.app;

import android.content.DialogInterface;

/**
 * Closes AppActivity when its download-error dialog goes away and no site was ever shown.
 */
final class DismissListener implements DialogInterface.OnDismissListener {
    final AppActivity activity;

    DismissListener(AppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.activity.tabs == null) {
            this.activity.finish();
        }
    }
}
