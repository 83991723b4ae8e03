/*
 * Listens, for one AppFragment, for three broadcast actions that the fragment registers in
 * onCreate and unregisters in onDestroy. The first two actions are matched ignoring case, while
 * the link action must equal the package name plus ".OpenMeridianUri" exactly.
 */
package meridian.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import meridian.app.AppView;

/**
 * "meridian.AppClosed" removes this fragment; an account update refreshes the account tab only if
 * the view and tab exist; "<package>.OpenMeridianUri" opens its "meridian.UrlString" link in the site.
 */
final class AppBroadcastReceiver extends BroadcastReceiver {
    /**
     * The fragment that owns this receiver. Its appView is read at each broadcast because it stays
     * null until the first app is displayed.
     */
    final AppFragment fragment;

    AppBroadcastReceiver(final AppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Intents without an action are ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("meridian.AppClosed")) {
                if (this.fragment.isInLayout()) {
                    this.fragment.getFragmentManager().beginTransaction().remove(this.fragment).commit();
                }
            } else if (intent.getAction().equalsIgnoreCase("meridian.app.account_update") && this.fragment.appView != null && this.fragment.appView.getAccountTab() != null) {
                this.fragment.appView.getAccountTab().refresh();
            } else if (intent.getAction().equals(context.getPackageName() + ".OpenMeridianUri")) {
                AppView.openUri(this.fragment.getActivity(), Uri.parse(intent.getStringExtra("meridian.UrlString")));
            }
        }
    }
}
