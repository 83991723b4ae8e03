/*
 * Checks how ApiUrls builds API and image URLs. The scheme follows setSecure, the host and path
 * follow setApiBase, and app_level is added as the first or the next query parameter. Image sizes
 * are converted from dp to pixels by screen density and capped at 1000. The @After method restores
 * the static ApiUrls settings and clears AppConfig, because both outlive a single test.
 */
package meridian.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import meridian.model.AppConfig;
import meridian.model.Site;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {
    @After
    public void reset() {
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
        AppConfig.setInstance(null);
    }

    @Test
    public void appLevelIsTheFirstOrTheNextQueryParameter() {
        ApiUrls.setApiBase("api.example/api");
        // The https scheme follows the secure setting; reset sets it back to true after each test.
        assertEquals("https://api.example/api/maps?app_level=7", ApiUrls.getApiUri("maps").toString());
        ApiUrls.setSecure(false);
        // The path already has "?id=3", so app_level=7 is joined with "&" instead of starting the
        // query.
        assertEquals("http://api.example/api/maps?id=3&app_level=7", ApiUrls.getApiUri("maps?id=3").toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void imageSizesAreScaledToPixelsAndClampedToAThousand() throws Exception {
        // The xhdpi qualifier gives a density of 2; an AppConfig with an empty domain is installed
        // before the image calls.
        AppConfig.setInstance(new AppConfig(new Site("campus", ""), new JSONObject("{}"), RuntimeEnvironment.getApplication()));
        // remote sizes are dp: 300dp at density 2 is 600 px, 700dp would be 1400
        assertEquals("https://img.example/a=s600", ApiUrls.getImageUri("https://img.example/a", 300).toString());
        // 700 dp times density 2 gives 1400 px, which is clamped to 1000, giving "=s1000".
        assertEquals("https://img.example/a=s1000", ApiUrls.getSizedUri("https://img.example/a", 700).toString());
        // sizes already in pixels are only clamped
        assertEquals("https://img.example/a=s480", ApiUrls.buildSizedUri("https://img.example/a", 480, false).toString());
        // A null URL yields null instead of a sized URI.
        assertNull(ApiUrls.buildSizedUri(null, 480, false));
    }
}
