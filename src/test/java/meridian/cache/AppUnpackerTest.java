/*
 * Feeds AppUnpacker hand-built responses, with a zip bundle as the body and a header map, without
 * any server. headers builds the App-* headers from which unpackApp takes the site's id, name,
 * domain and hash, and zip builds the bundle. A bundle with a body is unpacked and then moved into
 * the site's app directory, updating the Site object. An empty body yields nothing to install, and
 * an id that escapes the apps directory is refused.
 */
package meridian.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class AppUnpackerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate entry name and text, so their count must be even.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Each header maps to a one-element list, the shape URLConnection gives header fields.
     */
    private static Map<String, List<String>> headers(String appId, String name, String hash) throws IOException {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("App-Id", Collections.singletonList(appId));
        // servers may send the names in lower case
        headers.put("app-name-encoded", Collections.singletonList(
                Base64.encodeToString(name.getBytes("UTF-8"), Base64.NO_WRAP)));
        headers.put("App-Domain", Collections.singletonList("campus.example"));
        headers.put("App-Hash", Collections.singletonList(hash));
        return headers;
    }

    @Test
    public void unpacksTheBundleIntoTheSiteDirectoryAndKeepsItsHash() throws Exception {
        // The site starts with an empty id; unpackApp sets it from App-Id.
        Site site = new Site("", "campus.example");
        byte[] bundle = zip("appdata.json", "{}", "templates/index.html", "<p>hello</p>");
        // Status 200 for path "app", with the headers and the zip bundle as body.
        ApiResponse response = new ApiResponse(200, "app", headers("campus", "Campus Café", "h-42"), bundle);

        AppConfig config = AppUnpacker.unpackApp(context, site, "", response);
        AppUnpacker.moveUnpackedApp(config);

        assertEquals("campus", site.siteId);
        assertEquals("Campus Café", site.name);
        File dir = AppConfig.getAppDir("campus", context);
        assertEquals("<p>hello</p>", FileUtils.readString(new File(dir, "templates/index.html")));
        // The next fetch URL carries the stored hash h-42 along with id and domain; only the
        // prefix is compared, up to the mac parameter.
        assertTrue(AppUnpacker.buildAppUrl(context, site).startsWith("app?id=campus&domain=campus.example&my_hash=h-42&mac="));

        // an unchanged bundle comes back without a body: nothing to install
        ApiResponse unchanged = new ApiResponse(200, "app", headers("campus", "Campus Café", "h-42"), new byte[0]);
        assertNull(AppUnpacker.unpackApp(context, site, "campus", unchanged));
    }

    @Test
    public void refusesAnAppIdThatLeavesTheAppsDirectory() throws Exception {
        // App-Id ".." would resolve to the parent of the apps directory, so unpackApp must throw
        // IOException instead of unpacking.
        ApiResponse response = new ApiResponse(200, "app", headers("..", "x", "h"), zip("a.txt", "a"));
        try {
            AppUnpacker.unpackApp(context, new Site("", ""), "", response);
            fail("unpacked outside the apps directory");
        } catch (IOException expected) {
        }
    }
}
