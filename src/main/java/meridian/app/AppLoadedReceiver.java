/*
 * Forwards an app-loaded broadcast to the home fragment. Once the shared AppConfig instance and
 * its JSON both exist, it re-applies the session with reload set to true.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meridian.model.AppConfig;

final class AppLoadedReceiver extends BroadcastReceiver {
    AppLoadedReceiver(HomeFragment homeFragment) {
        fragment = homeFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ((AppConfig.getInstance() != null) && (AppConfig.getInstance().json != null))
            this.fragment.applySession(AppConfig.getInstance(), true);
    }

    final HomeFragment fragment;
}
