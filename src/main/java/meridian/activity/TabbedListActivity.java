/*
 * Builds a tab bar from JSON passed in the intent and shows the selected tab in one shared
 * ListViewFragment. A "flightstats" type yields two fixed flight tabs; otherwise each entry of the
 * "tabs" array becomes a tab with its link and title. Switching tabs saves the old tab's scroll
 * position, cancels the fragment's load and either re-shows cached ListData or clears the list and
 * starts a load from the tab's link. onSelect stores loaded data on every tab whose link matches,
 * which lets later switches skip the reload. A receiver for "meridian.AppClosed" is registered in
 * onCreate and unregistered in onDestroy.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import meridian.model.AppConfig;
import meridian.model.ListData;
import meridian.model.ListItem;
import meridian.app.StringIds;
import meridian.util.JsonUtils;
import meridian.view.LoadingOverlayView;
import meridian.view.SegmentListener;
import meridian.widget.TabBarLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabbedListActivity extends FragmentActivity implements PickListener, SegmentListener {
    private TabBarLayout layout;
    /**
     * Index-aligned with the tab bar segments, because each entry is added in the same order as
     * its segment.
     */
    private List tabs;
    private ListViewFragment listFragment;
    /**
     * Starts at 0; selectTab writes the scroll position to this index before replacing it.
     */
    private int selectedIndex;
    private BroadcastReceiver closeReceiver = new FinishReceiver(this);
    
    private static final String TAG = TabbedListActivity.class.getSimpleName();

    /**
     * One tab: the list link it loads, the list once loaded, and the scroll position to return to.
     */
    static final class TabEntry {
        String link;
        ListData data;
        int scrollPosition;

        /**
         * The activity argument is ignored, and link stays null until assigned.
         */
        TabEntry(TabbedListActivity activity) {
        }

        TabEntry(TabbedListActivity activity, String link) {
            this.link = link;
        }
    }
    
    /**
     * The item's whole JSON travels as a string and is parsed again in onCreate.
     */
    public static Intent createIntent(Context context, ListItem listItem) {
        return new Intent(context, TabbedListActivity.class)
            .putExtra("meridian.Tabs", listItem.json.toString())
            .putExtra("meridian.TabsTitle", listItem.title);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("meridian.AppClosed");
        registerReceiver(closeReceiver, filter);
        
        layout = new TabBarLayout(this);
        layout.getHeader().setTitle(getIntent().getStringExtra("meridian.TabsTitle"));
        layout.getTabBar().setListener(this);

        tabs = new ArrayList();
        final String tabsString = getIntent().getStringExtra("meridian.Tabs");
        // On a parse error the tabs added so far remain, and with none selectTab(0) returns at its
        // range check.
        try {
                JSONObject json = new JSONObject(tabsString);
                if (json.optString("type").equals("flightstats")) {
                    String fsTitle = getString(StringIds.mr_flight_arrivals);
                    TabEntry fsTab = new TabEntry(this);
                    // For a site id of 42 this gives "list/flights?id=42&arrivals_only=true"; the
                    // departures tab differs only in the flag.
                    fsTab.link = String.format("list/flights?id=%s&arrivals_only=true", AppConfig.getInstance().site.siteId);
                    TabEntry fsTab2 = new TabEntry(this);
                    fsTab2.link = String.format("list/flights?id=%s&departures_only=true", AppConfig.getInstance().site.siteId);
                    String fsTitle2 = getString(StringIds.mr_flight_departures);
                    tabs.add(fsTab);
                    tabs.add(fsTab2);
                    layout.getTabBar().addSegment(fsTitle);
                    layout.getTabBar().addSegment(fsTitle2);
                } else {
                    // A missing "tabs" key throws JSONException, caught below; optString yields ""
                    // for a missing link or title.
                    JSONArray jsonTabs = json.getJSONArray("tabs");
                    List<JSONObject> objects = JsonUtils.toObjectList(jsonTabs);
                    for (JSONObject o : objects) {
                            TabEntry tab = new TabEntry(this, o.optString("link"));
                            tabs.add(tab);
                            layout.getTabBar().addSegment(o.optString("title"));
                    }
                }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON", e);
        }
        
        setContentView(layout);
        
        listFragment = new ListViewFragment();
        listFragment.callback = this;
        // The transaction commits asynchronously, so contentView can still be null in the
        // selectTab call below, which its null checks handle.
        getSupportFragmentManager().beginTransaction().add(android.R.id.list, listFragment).commit();

        selectTab(0);
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
    
    /**
     * Out-of-range indexes are ignored; reselecting the current tab re-shows its cached data or
     * starts a fresh load.
     */
    private void selectTab(int index) {
        if (index < 0 || index >= tabs.size())
            return;
        // Save the scroll position so we can return to it later
        ListViewFragment fragment = listFragment;
        ((TabEntry)tabs.get(selectedIndex)).scrollPosition = fragment.contentView != null
                ? fragment.contentView.getListView().getFirstVisiblePosition() : 0;
        if (fragment.loadTask != null) {
            fragment.loadTask.cancel(true);
            fragment.loadTask = null;
        }
        if (fragment.contentView != null)
            LoadingOverlayView.removeExisting(fragment.contentView.getFrame());
        selectedIndex = index;
        TabEntry tab = (TabEntry)tabs.get(selectedIndex);
        if (tab.data != null) {
            listFragment.showList(tab.data, tab.link);
            // Restores the position saved when this tab was last left, with the item flush at the
            // top.
            listFragment.contentView.getListView().setSelectionFromTop(tab.scrollPosition, 0);
        } else {
            listFragment.items.clear();
            if (listFragment.adapter != null)
                listFragment.adapter.notifyDataSetChanged();
            // The intent only carries the list URL to the fragment; it is not started as an
            // activity.
            Intent intent = new Intent(AppConfig.getInstance().context, ListViewActivity.class)
                    .putExtra("meridian.ListUrl", tab.link);
            // The fragment's list is cleared first, so the previous tab's rows are not shown while
            // this one loads.
            listFragment.loadFromIntent(intent);
        }
    }
    
    @Override
    public final void onSegmentSelected(int index) {
        selectTab(index);
    }
    
    @Override
    public final void onSelect(ListData data, String fileName) {
        // We need to remember the list data of this tab
        for (int i = 0; i < tabs.size(); i++) {
            TabEntry e = (TabEntry)tabs.get(i);
            // Tabs with a null link are skipped; if several tabs share the same link, all of them
            // receive the data.
            if (e.link != null && e.link.equals(fileName))
                e.data = data;
        }
    }
}
