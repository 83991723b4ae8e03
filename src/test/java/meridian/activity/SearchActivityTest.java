/*
 * Tests search in two setups: a small inline config with three placemarks, one of them on a
 * template marked not searchable, and the harbor site loaded from the server. The fixture always
 * starts the server, then installs the inline config over the server's. The harbor tests switch
 * back to the server's config. A search intent fills the adapter with local matches, and a picked
 * row or a suggestion's VIEW intent opens the placemark's template page. Server links arrive later
 * in the background, each with a badge fetched on its own. Suggestions are read by querying the
 * content provider directly, and the directions suggestion is followed through the placemark-only
 * search screen to the directions intent.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import meridian.model.AppConfig;
import meridian.model.Placemark2;
import meridian.model.SearchItem;
import meridian.model.Site;
import meridian.widget.ItemRowLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * E3: the in-site search lists matching placemarks and the server's links with their badges; a picked
 * row or suggestion opens the placemark page, and a start-point suggestion opens the directions.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * p3 matches "lens" by name, but its template has searchable false, so the search below finds
     * one row. The shop template has no path.
     */
    static final String APP = "{"
            + "\"site\":{\"name\":\"Harbor Museum\",\"search_enabled\":true,\"templates_enabled\":true},"
            + "\"maps\":[{\"id\":\"m1\",\"name\":\"Ground\"}],"
            + "\"placemarks\":[{\"id\":\"p1\",\"map_id\":\"m1\",\"name\":\"Lighthouse lens\",\"title\":\"Lighthouse lens\",\"type\":\"exhibit\",\"has_content\":true},"
            + "                {\"id\":\"p2\",\"map_id\":\"m1\",\"name\":\"Gift shop\",\"title\":\"Gift shop\",\"type\":\"shop\",\"has_content\":true},"
            + "                {\"id\":\"p3\",\"map_id\":\"m1\",\"name\":\"Lens cleaning\",\"title\":\"Lens cleaning\",\"type\":\"hidden\"}],"
            + "\"templates\":[{\"id\":\"exhibit\",\"name\":\"Exhibit\",\"path\":\"placemark.html\"},{\"id\":\"shop\",\"name\":\"Shop\"},"
            + "              {\"id\":\"hidden\",\"name\":\"Staff\",\"searchable\":false}]"
            + "}";

    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;

    @Before
    public void loadSite() throws Exception {
        site = new HarborSite(app);
        // Replaces the config that HarborSite installed. HarborSite.stop still clears the shared
        // instance in teardown.
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(APP), app));
    }

    @After
    public void tearDown() {
        site.stop();
    }

    static Cursor suggest(String path, String query) {
        SearchSuggestionProvider provider = Robolectric.setupContentProvider(SearchSuggestionProvider.class);
        Cursor cursor = provider.query(Uri.parse("content://suggest/" + path), null, null, new String[]{query}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void searchListsMatchesAndOpensThePickedPlacemark() {
        Intent search = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, " LENS ");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        // the query is matched case-insensitively; a placemark of a non-searchable template is left out
        assertEquals(1, activity.adapter.getCount());
        // Uses endsWith because the title carries a prefix before the name, as the full title in
        // the harbor test shows.
        assertTrue(((SearchItem) activity.adapter.getItem(0)).getTitle().endsWith("Lighthouse lens"));

        activity.getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), opened.getComponent().getClassName());
        // The exhibit template's path becomes the template name, and the placemark id becomes the
        // kind id.
        assertEquals("placemark.html", opened.getStringExtra("meridian.TemplateName"));
        assertEquals("p1", opened.getStringExtra("meridian.TemplateKindId"));
    }

    @Test
    public void suggestionOpensItsPlacemark() {
        Cursor cursor = suggest("search_suggest_query", "Gift");
        assertEquals(1, cursor.getCount());
        assertEquals(Intent.ACTION_VIEW, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        String link = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        cursor.close();
        // The suggestion's data is a relative link, placemarks/p2, which SearchActivity has to
        // resolve itself.
        assertEquals("placemarks/p2", link);

        // the search framework sends the picked suggestion to the searchable activity as a VIEW intent
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("p2", opened.getStringExtra("meridian.TemplateKindId"));
        // The activity forwards the VIEW intent to the placemark page and then finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void harborSearchListsThePlacemarkByNameAndALinkWithItsBadge() throws Exception {
        // Switches to the server-backed harbor config, so results come from its data and from its
        // server links.
        AppConfig.setInstance(site.config);
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lighthouse")).setup().get();
        // The local placemark row is there right after setup, before any server row arrives.
        assertEquals("Exhibits \u203a Lighthouse lens", ((SearchItem) activity.adapter.getItem(0)).getTitle());

        // the server's link comes after the local results, and its badge is fetched from its decorator link
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits on both conditions, since the second row can appear before its badge
                // request finishes. An empty pendingUris marks that the fetches are done.
                return activity.adapter.getCount() == 2 && activity.pendingUris.isEmpty();
            }
        });
        // The row view is built straight from the adapter, so the badge can be read without laying
        // out the list.
        ItemRowLayout row = (ItemRowLayout) activity.adapter.getView(1, null, activity.getListView());
        assertEquals("Lighthouse keeper's talk", row.getTitle().getText().toString());
        assertEquals(View.VISIBLE, row.getDecorator().getVisibility());
        assertEquals("Today", row.getDecorator().getText().toString());
    }

    @Test
    public void aStartPointSuggestionOpensTheDirections() throws Exception {
        AppConfig.setInstance(site.config);
        Cursor cursor = suggest("directions/search_suggest_query", "restroom");
        assertEquals("meridian.GetDirections", column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));

        // the search framework sends the picked suggestion, with FindLocationActivity's app search data
        Bundle appData = new Bundle();
        // The destination list has to be Serializable, and ArrayList is. Its element-wise equality
        // is also what the last assertion relies on.
        appData.putSerializable("destinationSet", new ArrayList<Placemark2>(Arrays.asList(site.config.placemarks.get("p-telescope"))));
        Intent picked = new Intent("meridian.GetDirections", Uri.parse(column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
                .putExtra(SearchManager.APP_DATA, appData);
        cursor.close();
        // The placemark-only search screen gets the picked suggestion with the GetDirections
        // action and the app data attached.
        SearchActivityPlacemarkOnly search = Robolectric.buildActivity(SearchActivityPlacemarkOnly.class, picked).setup().get();
        // it goes on to the directions screen, which reads the start and the app search data from it
        // (the screen itself is not started here: its SVG map needs a drawing surface)
        Intent directions = shadowOf(search).getNextStartedActivity();
        assertEquals(DirectionsActivity.class.getName(), directions.getComponent().getClassName());
        assertEquals("meridian.GetDirections", directions.getAction());
        assertEquals("p-restroom", ((Placemark2) directions.getSerializableExtra("meridian.FromPlacemark")).id);
        // The app data is passed on as the app_data bundle extra, with the destination list equal
        // to the one sent.
        assertEquals(appData.get("destinationSet"), directions.getBundleExtra("app_data").get("destinationSet"));
    }
}
