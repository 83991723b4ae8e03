/*
 * Callback contract for a screen that shows one site's app: the site comes from getSite, a fetch
 * starts with loadApp, and the result arrives through displayApp. The remaining hooks change how
 * later loads and errors behave.
 */
package meridian.home;

import meridian.model.AppConfig;
import meridian.model.Site;

/**
 * A screen that downloads and shows one site's app: AppFragment (home) and AppActivity (legacy).
 * The cache tasks and the captive portal callbacks report back through it.
 */
public interface AppHost {
    /**
     * The site this host shows; loadApp still takes its site as an argument.
     */
    Site getSite();

    /** Shows the config; refresh is true when it replaces the copy already shown. */
    void displayApp(AppConfig app, boolean refresh);

    /** Asks the network for the site's app. */
    void loadApp(Site site);

    /** A copy from disk is shown, so later download errors stay quiet. */
    void setLoadedFromCache();

    /** Forgets the finished cache tasks, so a resume asks the network again. */
    void clearLoadTasks();

    /** The captive portal dialog was dismissed: a host with nothing to show closes. */
    void onLoadDismissed();
}
