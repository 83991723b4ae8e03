/*
 * Connects the captive-portal dialog to an AppHost. Retry requests the host's site again, and
 * dismissal closes the host only while no global app config with a site exists.
 */
package meridian.home;

import meridian.model.AppConfig;
import meridian.util.CaptivePortalCallback;

public final class CacheLoadListener implements CaptivePortalCallback {
    final AppHost fragment;

    public CacheLoadListener(AppHost appFragment) {
        this.fragment = appFragment;
    }

    @Override
    public final void onRetry() {
        this.fragment.loadApp(this.fragment.getSite());
    }

    @Override
    public final void onDismiss() {
        if (AppConfig.getInstance() == null || AppConfig.getInstance().site == null) {
            this.fragment.onLoadDismissed();
        }
    }
}
