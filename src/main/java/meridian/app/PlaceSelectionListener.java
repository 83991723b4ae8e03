/*
 * Callback contract the home screen implements: one hook takes a raw, untyped List of what was
 * loaded, and two take a single chosen Site.
 */
package meridian.app;

import java.util.List;

import meridian.model.Site;

/**
 * The home screen's answer to the place lists, banner and search: the sites that were loaded, a
 * site to open, and a site whose details to show.
 */
public interface PlaceSelectionListener {
    void onAppsLoaded(List apps);

    void onAppSelected(Site site);

    void showDetail(Site site);
}
