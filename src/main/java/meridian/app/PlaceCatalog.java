/*
 * Stores favorite places in shared preferences and shows them as a list. The static helpers read
 * and rewrite the whole JSON array on each call. The fragment reloads the array into sites on
 * every resume, so changes made elsewhere appear when it returns, and it passes a clicked site to
 * the listener.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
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
 * Lists the places the user marked as favorites. They are kept like the recent places: a JSON
 * array of sites under the "apps" key, here in the "FavoritePlaces" preferences, newest first.
 */
@SuppressLint("ValidFragment")
public final class PlaceCatalog extends ListFragment {

    /** Backing list of PlaceAdapter; refilled in place on every resume. */
    final List<Site> sites = new ArrayList<Site>();
    /**
     * Null with the no-argument constructor, and clicks then do nothing.
     */
    private final PlaceSelectionListener listener;

    public PlaceCatalog() {
        this(null);
    }

    public PlaceCatalog(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private static List<JSONObject> loadFavorites(Application application) {
        SharedPreferences prefs = application.getSharedPreferences("FavoritePlaces", Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array, and stored text that does not parse yields an
            // empty list.
            return JsonUtils.toObjectList(new JSONArray(prefs.getString("apps", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<JSONObject>();
        }
    }

    public static boolean isFavorite(Site place, Application app) {
        for (JSONObject obj : loadFavorites(app)) {
            // Places match by id only: the stored "id" against siteId.
            if (obj.optString("id").equals(place.siteId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the place at the top of the favorites, or removes it.
     */
    public static void setFavorite(Site place, boolean favorite, Application app) {
        try {
            JSONArray newPlaces = new JSONArray();
            if (favorite) {
                // The place is written first, then every stored entry with a different id, so
                // re-adding moves it to the top without a duplicate. Example: [A, B] with B added
                // gives [B, A]; [A, B] with A removed gives [B].
                newPlaces.put(place.toJson());
            }
            for (JSONObject obj : loadFavorites(app)) {
                if (!obj.optString("id").equals(place.siteId)) {
                    newPlaces.put(obj);
                }
            }
            SharedPreferences.Editor editor = app.getSharedPreferences("FavoritePlaces", Context.MODE_PRIVATE).edit();
            editor.putString("apps", newPlaces.toString());
            // commit writes synchronously, so the next read sees the new list.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (listener != null) {
            listener.showDetail(sites.get(position));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reads sites, which starts empty and is filled in onResume.
        setListAdapter(new PlaceAdapter(this, getActivity()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The view is an EmptyListLayout whose messages say there are no favorites.
        EmptyListLayout empty = new EmptyListLayout(getActivity());
        empty.setEmptyTitle(getString(StringIds.empty_favorites_title));
        empty.setEmptyMessage(getString(StringIds.empty_favorites_message));
        return empty;
    }

    @Override
    public void onResume() {
        super.onResume();
        sites.clear();
        for (JSONObject obj : loadFavorites(getActivity().getApplication())) {
            try {
                // An entry that fails to build a Site is skipped, and the others are still shown.
                sites.add(new Site(getActivity(), obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((PlaceAdapter) getListAdapter()).notifyDataSetChanged();
    }
}
