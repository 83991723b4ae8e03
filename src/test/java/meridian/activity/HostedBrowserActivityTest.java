/*
 * Exercises the hosted browser against the site's server. The first test opens a page that needs
 * the account, so the activity first asks for login. The test then signs in directly through
 * LoginManager and waits for the account to report logged in. Next it hands the activity the login
 * result, and the activity loads the page with the session's access token in the query. The second
 * test feeds an app link to the web view's client and checks it goes to the template screen
 * instead of loading in the page.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import meridian.login.Account;
import meridian.login.LoginCallback;
import meridian.login.LoginManager;
import meridian.login.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** C4: a page that needs the account asks for sign-in first, then loads with the session's token. */
@RunWith(RobolectricTestRunner.class)
public class HostedBrowserActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;

    @Before
    public void start() throws Exception {
        site = new HarborSite(app);
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null if the tree has
     * none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void privatePageSignsInThenLoadsWithToken() throws Exception {
        String url = site.server.getBaseUrl() + "/files/harbor/about.html";
        HostedBrowserActivity activity = Robolectric.buildActivity(HostedBrowserActivity.class,
                HostedBrowserActivity.createUrlIntentWithOptions(app, url, "About", true, true)).setup().get();

        // The login screen is started for a result, so it is read from the for-result queue rather
        // than from the plain started activities.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // The callback does nothing. Completion is detected by polling Account.isLoggedIn, because
        // the login finishes in the background and reports on the main looper.
        LoginManager.login(app, "ada", "harbor-pass", new LoginCallback() {
            public void onSessionReady(Session session) {
            }

            public void onError(Exception error) {
            }

            public void onComplete() {
            }
        }, null);
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Account.isLoggedIn(app);
            }
        });
        // Read after the wait, so the session holds the token that the loaded URL must carry.
        Session session = LoginManager.currentSession();
        // Passing the original request intent lets the shadow match it to the pending request and
        // deliver it to the activity's result handler.
        shadowOf(activity).receiveResult(login.intent, LoginActivity.RESULT_LOGGED_IN, null);

        String loaded = shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
        // The loaded address must be the same page URL followed by a query, with the token as one
        // of its parameters.
        assertTrue(loaded, loaded.startsWith(url + "?"));
        assertTrue(loaded, loaded.contains("token=" + session.getAccessToken()));
    }

    @Test
    public void appLinkInHostedPageStartsItsScreen() throws Exception {
        HostedBrowserActivity activity = Robolectric.buildActivity(HostedBrowserActivity.class, HostedBrowserActivity.createUrlIntentWithOptions(
                app, site.server.getBaseUrl() + "/files/harbor/about.html", "About", true, false)).setup().get();
        WebView web = findWebView(activity.getWindow().getDecorView());
        // A true return means the client handled the link itself. Its type=list query leads to the
        // list.html template checked below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meridianapp:///pages/events?type=list"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("list.html", started.getStringExtra("meridian.TemplateName"));
    }
}
