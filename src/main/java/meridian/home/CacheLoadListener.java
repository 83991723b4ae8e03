package meridian.home;

import meridian.model.AppConfig;
import meridian.util.CaptivePortalCallback;

/**
 * Captive portal callbacks: retry asks the network again; dismiss removes the fragment only if no
 * app config is loaded at all.
 */
final class CacheLoadListener implements CaptivePortalCallback {
    final AppFragment fragment;

    CacheLoadListener(AppFragment appFragment) {
        this.fragment = appFragment;
    }

    @Override
    public final void onRetry() {
        this.fragment.loadApp(this.fragment.site);
    }

    @Override
    public final void onDismiss() {
        if (AppConfig.getInstance() == null || AppConfig.getInstance().site == null) {
            if (this.fragment.isInLayout()) {
                this.fragment.getFragmentManager().beginTransaction().remove(this.fragment).commit();
            }
        }
    }
}
