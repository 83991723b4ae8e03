package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import meridian.model.AppConfig;
import meridian.model.ListItem;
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
        // Later assertions depend on these values: placemark id p1, and template id "info" named
        // "Visitor info" whose path ends in default_page.html. The site id "harbor" becomes
        // appid=harbor in every URL.
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(
                "{\"site\":{\"templates_enabled\":true,\"use_template_fragment\":true},"
                + "\"placemarks\":[{\"id\":\"p1\",\"name\":\"Lighthouse lens\"}],"
                + "\"templates\":[{\"id\":\"info\",\"name\":\"Visitor info\",\"path\":\"templates/default_page.html\"}]}"), app));
    }

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    /** The v3 page the activity opens for the intent, once the templates are copied. */
    static String loadedUrl(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the fragment is attached by the time the
        // fragment manager is read below.
        TemplateViewActivity activity = Robolectric.buildActivity(TemplateViewActivity.class, intent).setup().get();
        final TemplateViewFragment fragment =
                (TemplateViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The templates are copied before anything loads, so the URL can appear after setup
        // returns; waitFor polls until the shadow web view records a load.
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(fragment.webView).getLastLoadedUrl() != null;
            }
        });
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    @Test
    public void placemarkPageLoadsTheCopiedTemplate() throws Exception {
        // A placemark link resolves to placemark.html, with the placemark's id appended as the
        // last parameter, placemark_id=p1.
        String url = loadedUrl(IntentRouter.uriIntent(app, Uri.parse("meridianapp:///placemarks/p1")));
        File page = new File(TemplateViewFragment.getTemplatesDir(), "placemark.html");
        assertTrue(page.isFile());
        assertTrue(url, url.startsWith("file://" + page.getAbsolutePath() + "?appid=harbor"));
        assertTrue(url, url.endsWith("&placemark_id=p1"));
    }

    @Test
    public void templateLinkOpensItsTemplateOnV3Site() throws Exception {
        // The id "info" is looked up in the config's templates. The config's name becomes the
        // first title parameter, "Visitor info" encoded as Visitor%20info, and the link's own
        // title=Info comes last, so the URL carries two title parameters.
        String url = loadedUrl(IntentRouter.uriIntent(app, Uri.parse("meridianapp:///templates/info?title=Info")));
        File page = new File(TemplateViewFragment.getTemplatesDir(), "default_page.html");
        assertTrue(url, url.startsWith("file://" + page.getAbsolutePath() + "?appid=harbor&title=Visitor%20info&"));
        assertTrue(url, url.endsWith("&title=Info"));
    }

    @Test
    public void showTextOpensDefaultPageThatHoldsTheDescription() throws Exception {
        // The fragment is added with no tag to a plain FragmentActivity, and commitNow attaches it
        // at once, so showText runs on an attached fragment.
        TemplateViewFragment fragment = new TemplateViewFragment();
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(fragment, null).commitNow();
        fragment.showText(new JSONObject("{\"title\":\"Note\",\"text\":\"Hello\"}"));
        // showText does not load into this fragment; it starts an activity, and that started
        // intent is then run through loadedUrl like any routed link.
        Intent shown = shadowOf(app).getNextStartedActivity();
        String url = loadedUrl(shown);
        File page = new File(TemplateViewFragment.getTemplatesDir(), "default_page.html");
        assertTrue(url, url.startsWith("file://" + page.getAbsolutePath() + "?appid=harbor&title=Note&"));
        // onPageFinished calls setDescription at once, so the element is in the page's HTML, not made by its script.
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // Both conditions must hold: the description div is in the file, and it comes before the
        // first script tag. If no script tag exists, indexOf returns -1 and the check fails.
        assertTrue(html.indexOf("<div id=\"description\">") >= 0 && html.indexOf("<div id=\"description\">") < html.indexOf("<script>"));
    }

    @Test
    public void servedHarborOpensRouterPagesWithV3Templates() throws Exception {
        // A running HarborSite serves the harbor content for this test only; the finally block
        // stops it even when an assertion fails.
        HarborSite site = new HarborSite(app);
        try {
            // The Home tab's event list row (harbor lists/events.json).
            ListItem row = new ListItem(new JSONObject("{\"id\":\"e-tour\",\"title\":\"Harbor tour\",\"kind\":\"event\"}"));
            // A row with kind "event" routes to event.html; its id ends the URL as
            // event_id=e-tour, and its title is encoded as Harbor%20tour.
            String url = loadedUrl(IntentRouter.pageIntent(app, row));
            File dir = TemplateViewFragment.getTemplatesDir();
            assertTrue(url, url.startsWith("file://" + new File(dir, "event.html").getAbsolutePath() + "?appid=harbor&title=Harbor%20tour&"));
            assertTrue(url, url.endsWith("&event_id=e-tour"));
            // The other v3 templates are copied along with the one that was loaded, so each must
            // exist as a file in the same directory.
            for (String name : new String[] { "flightstats.html", "slideshow.html", "poster.html", "twitter.html" }) {
                assertTrue(name, new File(dir, name).isFile());
            }
        } finally {
            site.stop();
        }
    }

    @Test
    public void appLinkInThePageStartsItsScreenInsteadOfLoading() throws Exception {
        TemplateViewActivity activity = Robolectric.buildActivity(TemplateViewActivity.class,
                IntentRouter.uriIntent(app, Uri.parse("meridianapp:///placemarks/p1"))).setup().get();
        final TemplateViewFragment fragment =
                (TemplateViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // This test waits for the web view client rather than for a URL, since only the client's
        // link handling is exercised.
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(fragment.webView).getWebViewClient() != null;
            }
        });

        // true: the activity is started and the web view does not load the link as well
        assertTrue(shadowOf(fragment.webView).getWebViewClient()
                .shouldOverrideUrlLoading(fragment.webView, "meridianapp:///placemarks/p1"));
        // The link's screen is recorded as started on the activity's own shadow, which the next
        // assertions read.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("meridian.activity.TemplateViewActivity", started.getComponent().getClassName());
        // The placemark id from the link path travels in the meridian.TemplateKindId extra.
        assertEquals("p1", started.getStringExtra("meridian.TemplateKindId"));
    }
}
