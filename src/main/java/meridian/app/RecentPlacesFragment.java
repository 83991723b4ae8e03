/*
 * Shows the recently selected places, stored in private shared preferences as one JSON array
 * string, and lets the user open one or clear them all. saveRecentPlace writes that array from
 * anywhere that has an Application. onResume reads it back into recentPlaces, which the adapter
 * reads directly. The preference file name and key are repeated in loadRecentPlaces,
 * saveRecentPlace and onOptionsItemSelected and must stay the same in all three.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import meridian.model.Site;
import meridian.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the places which the user recently visited in Meridian.
 */
@SuppressLint("ValidFragment")
final public class RecentPlacesFragment extends android.support.v4.app.ListFragment {

    /**
     * Owned by this fragment but read directly by RecentPlacesAdapter, so changes must be followed
     * by notifyDataSetChanged.
     */
    final List<Site> recentPlaces = new ArrayList<Site>();
    private final PlaceSelectionListener listener;

    // Without a listener, selections are ignored.
    public RecentPlacesFragment() {
        // Passes a null listener, so onListItemClick does nothing when a row is tapped.
        this(null);
    }

    public RecentPlacesFragment(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the array stored under "apps" in the "RecentPlaces" file. A missing key parses as
     * "[]", and a string that is not a JSON array yields an empty list, so callers never get an
     * exception.
     */
    private static List<JSONObject> loadRecentPlaces(Application application) {
        SharedPreferences prefs = application.getSharedPreferences("RecentPlaces", Context.MODE_PRIVATE);
        try {
            return JsonUtils.toObjectList(new JSONArray(prefs.getString("apps", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<JSONObject>();
        }
    }

    /**
     * Record that the user has selected a particular place
     */
    public static void saveRecentPlace(Site place, Application app) {
        // Places with an empty name or site id are not recorded.
        if (place.name.length() == 0 || place.siteId.length() == 0) {
            return;
        }
        try {
            final List<JSONObject> jsonArray = loadRecentPlaces(app);
            // The list is capped at 20 entries, newest first. The new place goes first, then up to
            // 19 older entries in stored order. With 20 stored and a new site, the 20th old entry
            // is dropped. Re-saving a site found among the first 19 removes its old copy, leaving
            // 19 entries.
            int maxStoredPlace = 20;
            JSONArray newPlaces = new JSONArray();
            newPlaces.put(place.toJson());
            for (int i = 0; i < maxStoredPlace - 1 && i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.get(i);
                // Older entries whose "id" equals this site id are skipped, so a re-selected place
                // moves to the front rather than appearing twice.
                if (!obj.optString("id").equals(place.siteId)) {
                    newPlaces.put(obj);
                }
            }
            SharedPreferences prefs = app.getSharedPreferences("RecentPlaces", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("apps", newPlaces.toString());
            // commit writes synchronously on the calling thread.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int index, long id) {
        // With no listener, taps are ignored and nothing is logged.
        if (listener != null) {
            Site site = recentPlaces.get(index);
            meridian.util.Analytics.logEvent("Application", "Recent Place Selected", site.getUniqueKey());
            listener.showDetail(site);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is attached in onCreate, before onResume casts and refreshes it.
        setListAdapter(new RecentPlacesAdapter(this, getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only one menu item is added, and onOptionsItemSelected treats any selection as this
        // clear action.
        menu.add("Clear recents")
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The empty layout serves as the whole fragment view, carrying the recents-specific title
        // and message.
        EmptyListLayout empty = new EmptyListLayout(getActivity());
        empty.setEmptyTitle(getString(StringIds.empty_recents_title));
        empty.setEmptyMessage(getString(StringIds.empty_recents_message));
        return empty;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Removing the key makes the next load fall back to "[]", an empty list.
        SharedPreferences.Editor editor = getActivity().getApplication().getSharedPreferences("RecentPlaces", Context.MODE_PRIVATE).edit();
        editor.remove("apps");
        editor.commit();
        // The in-memory list is cleared as well, so the rows empty at once without waiting for
        // onResume.
        recentPlaces.clear();
        ((RecentPlacesAdapter) getListAdapter()).notifyDataSetChanged();
        return true;
    }

    /**
     * Remember to update the list each time the fragment instance is viewed
     */
    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from storage on every resume, so places saved elsewhere since the
        // fragment was last shown appear. Entries that fail to parse into a Site are skipped.
        recentPlaces.clear();
        final List<JSONObject> jsonArray = loadRecentPlaces(getActivity().getApplication());
        for (JSONObject obj : jsonArray) {
            Site place = null;
            try {
                place = new Site(getActivity(), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (place != null) {
                recentPlaces.add(place);
            }
        }
        ((RecentPlacesAdapter) getListAdapter()).notifyDataSetChanged();
    }

}
