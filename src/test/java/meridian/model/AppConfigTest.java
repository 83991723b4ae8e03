/*
 * Parses a full site JSON into AppConfig and checks the lookup tables that the in-site screens
 * read: maps, groups, placemarks by map, by type and as landmarks, pages, events, templates,
 * facilities, beacons and access points. The same checks run on a config built from JSON and on
 * one read back from an unpacked site folder. Other tests cover the default map fallback,
 * placemark updates and app-link matching. AppConfig.setInstance is static, so teardown clears it
 * after every test.
 */
package meridian.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meridian.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Placemarks p1 and p3 share map m1 and type food, and only p1 is a landmark. Map x belongs to
     * group h, not g. The one access point lists two BSSIDs.
     */
    static final String APP = "{"
            + "\"site\":{\"name\":\"Harbor Mall\",\"search_enabled\":true},"
            + "\"theme\":{\"primary_color\":\"#204060\",\"secondary_color\":\"#406080\",\"logo_url\":\"\"},"
            + "\"featured\":{\"style\":\"home_style_3\"},"
            + "\"default_map_id\":\"m2\","
            + "\"maps\":[{\"id\":\"m1\",\"name\":\"Level 1\",\"group_id\":\"g\",\"level\":1},"
            + "          {\"id\":\"m2\",\"name\":\"Level 2\",\"group_id\":\"g\",\"level\":2},"
            + "          {\"id\":\"x\",\"name\":\"Annex\",\"group_id\":\"h\"}],"
            + "\"map_groups\":[{\"id\":\"g\",\"name\":\"Main\"}],"
            + "\"placemarks\":[{\"id\":\"p1\",\"map_id\":\"m1\",\"name\":\"Cafe\",\"type\":\"food\",\"x\":10,\"y\":20,\"landmark\":true},"
            + "                {\"id\":\"p2\",\"map_id\":\"m2\",\"name\":\"Gate\",\"type\":\"exit\",\"x\":5,\"y\":5},"
            + "                {\"id\":\"p3\",\"map_id\":\"m1\",\"name\":\"Deli\",\"type\":\"food\",\"x\":30,\"y\":40}],"
            + "\"pages\":[{\"id\":\"news\",\"title\":\"News\",\"url\":\"https://news.example/\",\"type\":\"hosted\",\"login_required\":\"true\"}],"
            + "\"events\":[{\"id\":\"e1\",\"name\":\"Sale\",\"categories\":[\"shopping\"]}],"
            + "\"templates\":[{\"id\":\"food\",\"name\":\"Food\",\"path\":\"templates/food.html\",\"searchable_keys\":[\"menu\"]}],"
            + "\"facilities\":[{\"label\":\"Restrooms\",\"type\":\"restroom\",\"sub_facilities\":[{\"label\":\"Family\"}]}],"
            + "\"beacons\":[{\"major\":1,\"minor\":2,\"map_id\":\"m1\",\"x\":1,\"y\":2}],"
            + "\"access_points\":[{\"id\":\"ap1\",\"bssids\":[\"aa:bb:cc:dd:ee:01\",\"aa:bb:cc:dd:ee:02\"],\"map_id\":\"m1\",\"x\":1,\"y\":2}]"
            + "}";

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the static instance, so a site opened by one test cannot satisfy matchesAppLink
        // or LinkResolver in the next.
        AppConfig.setInstance(null);
    }

    /**
     * Reduces placemarks to their ids in list order, so the checks below also verify ordering.
     */
    static List<String> ids(List<Placemark2> placemarks) {
        List<String> result = new ArrayList<String>();
        for (Placemark2 p : placemarks) {
            result.add(p.id);
        }
        return result;
    }

    /** The lookups the in-site screens use, on a config parsed from the app JSON. */
    static void checkLookups(AppConfig config) {
        AppConfig.setInstance(config); // templates find their parents through the open app
        assertEquals("Harbor Mall", config.site.name);
        assertTrue(config.site.searchEnabled);
        assertEquals("m2", config.getDefaultMap().id);
        // Group g holds m1 and m2. The annex in group h is left out, which gives 2.
        assertEquals(2, config.getMapsByType("g").size());
        assertEquals("Main", config.mapGroups.get("g").name);
        // The lookup is keyed by map id. Both placemarks on m1 appear in JSON order.
        assertEquals("[p1, p3]", ids(config.getPlacemarksByGroup("m1")).toString());
        assertEquals("[p1, p3]", ids(config.placemarksByType.get("food")).toString());
        // Only p1 has landmark set to true. Placemarks without the key are not landmarks.
        assertEquals("[p1]", ids(config.landmarks).toString());
        assertEquals("https://news.example/", config.pages.get("news").url);
        assertEquals("Sale", config.events.get("e1").name);
        assertEquals("templates/food.html", config.templatesById.get("food").getTemplatePath());
        assertEquals("[menu]", config.templatesById.get("food").getSearchableKeys().toString());
        assertEquals("Family", config.facilities.get(0).subFacilities.get(0).name);
        // Beacons are keyed as "major/minor", so major 1, minor 2 gives "1/2".
        assertTrue(config.beacons.containsKey("1/2"));
        // Each BSSID maps to the very same access point object, not to a copy.
        assertSame(config.accessPoints.get("aa:bb:cc:dd:ee:01"), config.accessPoints.get("aa:bb:cc:dd:ee:02"));
    }

    @Test
    public void siteJsonGivesTheLookupsOfTheScreens() throws Exception {
        AppConfig config = new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(APP), app);
        checkLookups(config);

        // Without default_map_id the first map is the default; added placemarks replace by id.
        JSONObject json = new JSONObject(APP);
        json.remove("default_map_id");
        // An empty site domain is enough for building a config from JSON.
        config = new AppConfig(new Site("harbor", ""), json, app);
        assertEquals("m1", config.getDefaultMap().id);
        List<Placemark2> update = new ArrayList<Placemark2>();
        update.add(new Placemark2(new JSONObject("{\"id\":\"p3\",\"map_id\":\"m2\",\"type\":\"exit\"}")));
        // The update carries p3 again, now on m2 with type exit. addPlacemarks must remove it from
        // its old map and type lists before adding it to the new ones.
        config.addPlacemarks(update);
        // p3 has left m1, so only p1 remains there. The food list shrinks the same way.
        assertEquals("[p1]", ids(config.getPlacemarksByGroup("m1")).toString());
        assertEquals("[p1]", ids(config.placemarksByType.get("food")).toString());
        // The updated p3 is added after the existing exit placemark p2.
        assertEquals("[p2, p3]", ids(config.placemarksByType.get("exit")).toString());
    }

    @Test
    public void appLinksMatchOnlyTheAppSchemeAndTheOpenSite() throws Exception {
        // With no site open, even a URI in the app scheme does not match.
        assertFalse(AppConfig.matchesAppLink(Uri.parse("meridianapp:///map")));
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(APP), app));
        assertTrue(AppConfig.matchesAppLink(Uri.parse("meridianapp:///map")));
        assertTrue(AppConfig.matchesAppLink(Uri.parse("meridianapp://fakedomain/placemarks/p1")));
        // The scheme is compared without regard to case. The open site's domain is accepted as the
        // host.
        assertTrue(AppConfig.matchesAppLink(Uri.parse("MeridianApp://harbor.example/events/e1")));
        assertFalse(AppConfig.matchesAppLink(Uri.parse("meridianapp://other.example/events/e1")));
        assertFalse(AppConfig.matchesAppLink(Uri.parse("https://harbor.example/events/e1")));
        // Pages decide which web links open hosted and which need a signed-in account.
        assertTrue(LinkResolver.isHosted(Uri.parse("https://news.example/")));
        assertTrue(LinkResolver.requiresLogin(Uri.parse("https://news.example/")));
        assertFalse(LinkResolver.isHosted(Uri.parse("https://elsewhere.example/")));
    }

    @Test
    public void siteIsReadBackFromItsUnpackedFolder() throws Exception {
        Site site = new Site("harbor", "harbor.example");
        File dir = AppConfig.getAppDir(site.siteId, app);
        dir.mkdirs();
        // appdata.json is the file the folder constructor reads. The hash file sits at its own
        // path from getAppHashFile.
        FileUtils.writeString(new File(dir, "appdata.json"), APP);
        FileUtils.writeString(AppConfig.getAppHashFile(site.siteId, app), "h1");

        // This constructor reads the site from the folder instead of from a JSON object. The same
        // lookups must come out.
        AppConfig config = new AppConfig(site, dir, app);
        checkLookups(config);
        // Template paths are resolved against the site folder, so "templates/food.html" becomes a
        // file inside dir.
        assertEquals(new File(dir, "templates/food.html"), config.getAppFile(config.templatesById.get("food").getTemplatePath()));
        assertEquals("h1", FileUtils.readString(AppConfig.getAppHashFile(site.siteId, app)));
        // A config with no maps has no default map and returns null instead of throwing.
        assertNull(new AppConfig(new Site("none", ""), new JSONObject("{}"), app).getDefaultMap());
    }
}
