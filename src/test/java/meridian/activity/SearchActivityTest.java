package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import meridian.model.AppConfig;
import meridian.model.SearchItem;
import meridian.model.Site;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E3: the in-site search lists matching placemarks, and a picked row or suggestion opens the placemark page. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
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

    @Before
    public void loadSite() throws Exception {
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(APP), app));
    }

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    @Test
    public void searchListsMatchesAndOpensThePickedPlacemark() {
        Intent search = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, " LENS ");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        // the query is matched case-insensitively; a placemark of a non-searchable template is left out
        assertEquals(1, activity.adapter.getCount());
        assertTrue(((SearchItem) activity.adapter.getItem(0)).getTitle().endsWith("Lighthouse lens"));

        activity.getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("placemark.html", opened.getStringExtra("meridian.TemplateName"));
        assertEquals("p1", opened.getStringExtra("meridian.TemplateKindId"));
    }

    @Test
    public void suggestionOpensItsPlacemark() {
        SearchSuggestionProvider provider = Robolectric.setupContentProvider(SearchSuggestionProvider.class);
        Cursor cursor = provider.query(Uri.parse("content://suggest/search_suggest_query"), null, null, new String[]{"Gift"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String link = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        assertEquals("placemarks/p2", link);

        // the search framework sends the picked suggestion to the searchable activity as a VIEW intent
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("p2", opened.getStringExtra("meridian.TemplateKindId"));
        assertTrue(activity.isFinishing());
    }
}
