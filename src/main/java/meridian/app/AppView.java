/*
 * Builds and shows one site's tabbed screen. setApp updates the header on every call. On the first
 * call only, it finds the fragment manager that should own the tab fragments and adds the tabs;
 * later calls keep them. The tab tags double as fragment tags, which getTabFragment uses to reach
 * the current tab or the account tab. openUri is a static helper that routes a link, giving
 * relative links the app's scheme.
 */
package meridian.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.valrorio.meridian.maps.MapFragment;

import meridian.activity.FacilitiesFragment;
import meridian.activity.Filter;
import meridian.activity.IntentRouter;
import meridian.activity.MapHostFragment;
import meridian.model.AppConfig;
import meridian.util.ResourceUtils;
import meridian.view.HeaderView;

/**
 * A site's tab host, inflated from app_tabs: the header above the tabs "featured" (HomeFragment,
 * or HomeTemplateFragment for sites drawn from templates), "map" (MapHostFragment, or the SDK
 * MapFragment for sites with the new SDK feature), "facilities" (only when the site has any) and
 * "account" (only when the site has an organization). The tab fragments belong to the fragment
 * whose view holds this one (AppFragment), or to the activity (AppActivity).
 */
public final class AppView extends FrameLayout {
    private final FragmentTabHost tabHost;
    private final HeaderView header;
    private AppConfig app;
    /**
     * Null until the first setApp; once it is set, the tabs have been built.
     */
    private FragmentManager fragmentManager;

    public AppView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(LayoutResources.app_tabs, this);
        // app_tabs must contain the tab host and the header view under these ids.
        this.tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        this.header = (HeaderView) findViewById(IdResources.header);
    }

    public TabHost getTabHost() {
        return tabHost;
    }

    /**
     * The same as setApp.
     */
    public void display(AppConfig config, boolean refresh) {
        setApp(config, refresh);
    }

    /**
     * Shows the site: the header takes its theme and name; the tabs are built on the first call.
     * Later calls (a refreshed copy of the site) leave the tabs in place: their fragments reload on
     * the "meridian.AppLoaded" broadcast that AppConfig.setInstance sends.
     */
    public void setApp(AppConfig config, boolean refresh) {
        this.app = config;
        header.setTint(config);
        header.setTitle(config.site.name);
        header.setSearchButtonVisible(config.site.searchEnabled);
        if (fragmentManager == null) {
            // Looked up here rather than in the constructor because it walks the parent chain,
            // which exists only once this view is attached to a parent.
            fragmentManager = findFragmentManager();
            tabHost.setup(getContext(), fragmentManager, IdResources.realtabcontent);
            header.setHasTabs(true);
            addTab("featured", StringIds.header_featured,
                    config.site.useTemplateFragment && config.templatesById.containsKey("home") ? HomeTemplateFragment.class : HomeFragment.class, null);
            if (config.hasNewSdkFeature()) {
                // The instance only supplies arguments carrying the editor key; the tab host
                // builds its own MapFragment from the class and these arguments.
                MapFragment map = MapFragment.newInstance(config.getEditorKey(), null);
                addTab("map", StringIds.header_map, MapFragment.class, map.getArguments());
            } else {
                addTab("map", StringIds.header_map, MapHostFragment.class, null);
            }
            if (config.facilities != null && !config.facilities.isEmpty()) {
                addTab("facilities", StringIds.header_facilities, FacilitiesFragment.class, null);
            }
            if (config.organization != null) {
                addTab("account", StringIds.header_account, AccountFragment.class, null);
            }
            // Opens on the first tab added, "featured".
            tabHost.setCurrentTab(0);
        }
    }

    private void addTab(final String tag, int labelId, Class<?> fragmentClass, Bundle args) {
        // The tab label is a header title view, and its click handler switches tabs by tag.
        View indicator = header.createTitleView(getContext(), getContext().getString(labelId));
        indicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tabHost.setCurrentTabByTag(tag);
            }
        });
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragmentClass, args);
    }

    /**
     * The child fragment manager of the fragment whose view holds this one, else the activity's.
     */
    private FragmentManager findFragmentManager() {
        // The context must be a FragmentActivity, or the cast fails.
        FragmentManager activityManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        for (Fragment fragment : activityManager.getFragments()) {
            View view = fragment != null ? fragment.getView() : null;
            if (view == null) {
                continue;
            }
            // Compares every ancestor of this view with the fragment's root view; a match means
            // the tabs are nested inside that fragment.
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent == view) {
                    return fragment.getChildFragmentManager();
                }
            }
        }
        return activityManager;
    }

    private Fragment getTabFragment(String tag) {
        return fragmentManager != null && tag != null ? fragmentManager.findFragmentByTag(tag) : null;
    }

    /**
     * Back goes to the current tab first: a tab that is a Filter may take it (for example the map
     * going back to the previous map). Returns false when nothing took it.
     */
    public boolean handleBack(Object host) {
        Fragment current = getTabFragment(tabHost.getCurrentTabTag());
        // False when the tabs were never built, the current tab has no fragment, or that fragment
        // is not a Filter.
        return current instanceof Filter && ((Filter) current).accept(host);
    }

    /**
     * The account tab, or null when the site has no organization or the tab was never shown.
     */
    public AccountFragment getAccountTab() {
        return (AccountFragment) getTabFragment("account");
    }

    /**
     * Opens a link inside the site: a tab name ("map", "featured", ...) comes back to the running
     * home as "meridian.action.VIEW", other links go to their screen (IntentRouter.uriIntent).
     */
    public static void openUri(Context context, Uri uri) {
        if (uri == null || context == null) {
            return;
        }
        // A link given as path and query only belongs to the app: it takes the app's own scheme.
        if (uri.getScheme() == null) {
            // Example: a link of just "map" gets the url_scheme value as its scheme and an empty
            // authority before routing.
            uri = uri.buildUpon().scheme(ResourceUtils.loadString(context, "url_scheme")).authority("").build();
        }
        Intent intent = IntentRouter.uriIntent(context, uri);
        // A null from IntentRouter opens nothing.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
