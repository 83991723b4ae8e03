package meridian.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.Callable;

import meridian.model.AppConfig;
import meridian.model.Site;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C3: a placemark link opens its template page, with the templates copied from the assets first. */
@RunWith(RobolectricTestRunner.class)
public class TemplateViewActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadSite() throws Exception {
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(
                "{\"site\":{\"templates_enabled\":true,\"use_template_fragment\":true},"
                + "\"placemarks\":[{\"id\":\"p1\",\"name\":\"Lighthouse lens\"}]}"), app));
    }

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    @Test
    public void placemarkPageLoadsTheCopiedTemplate() throws Exception {
        TemplateViewActivity activity = Robolectric.buildActivity(TemplateViewActivity.class,
                IntentRouter.uriIntent(app, Uri.parse("meridianapp:///placemarks/p1"))).setup().get();
        final TemplateViewFragment fragment =
                (TemplateViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(fragment.webView).getLastLoadedUrl() != null;
            }
        });
        File page = new File(TemplateViewFragment.getTemplatesDir(), "placemark.html");
        assertTrue(page.isFile());
        String url = shadowOf(fragment.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + page.getAbsolutePath() + "?appid=harbor"));
        assertTrue(url, url.endsWith("&placemark_id=p1"));
    }
}
