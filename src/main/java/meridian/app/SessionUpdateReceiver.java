/*
 * On a session-update broadcast, re-renders only the home fragment's inbox button from the shared
 * config's organization. The broadcast is ignored while the config or its organization is null.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meridian.model.AppConfig;

final class SessionUpdateReceiver extends BroadcastReceiver {
    SessionUpdateReceiver(HomeFragment homeFragment) {
        fragment = homeFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ((AppConfig.getInstance() != null) && (AppConfig.getInstance().organization != null))
            fragment.applyInbox(AppConfig.getInstance().organization);
    }

    final HomeFragment fragment;
}
