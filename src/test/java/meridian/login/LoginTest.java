/*
 * Covers sign-in to the site account through LoginActivity, Session and the home and account
 * fragments, with a HarborSite built before each test and stopped after it. Logins run as tasks in
 * LoginManager.loginTasks, and waitForLogin uses HarborSite.waitFor to wait until that set is
 * empty. The fragment tests then wait again on the inbox badge's private badgeText field, which
 * they read by reflection.
 */
package meridian.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.concurrent.Callable;

import meridian.activity.HarborSite;
import meridian.activity.LoginActivity;
import meridian.app.AccountFragment;
import meridian.app.FeaturedPlacesLayout;
import meridian.app.HomeFragment;
import meridian.view.BadgeButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** G1: signing in to the site account against the login server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for every test and stopped in stop().
     */
    HarborSite site;

    @Before
    public void start() throws Exception {
        site = new HarborSite(app);
    }

    @After
    public void stop() {
        site.stop();
    }

    static void waitForLogin() throws Exception {
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The set is read under its own monitor, because logins started by onSubmit finish
                // outside the test thread.
                synchronized (LoginManager.loginTasks) {
                    return LoginManager.loginTasks.isEmpty();
                }
            }
        });
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneSignsIn() throws Exception {
        // setup() drives the activity through its lifecycle, so onSubmit runs on a live activity.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.onSubmit("ada", "wrong");
        waitForLogin();
        // A refused password leaves the activity open and the account logged out.
        assertFalse(activity.isFinishing());
        assertFalse(Account.isLoggedIn(app));

        activity.onSubmit("ada", "harbor-pass");
        waitForLogin();
        assertTrue(activity.isFinishing());
        // The right password finishes the activity with RESULT_LOGGED_IN and fills the session's
        // name and badge from the server's answer.
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(activity).getResultCode());
        assertTrue(Account.isLoggedIn(app));
        Session session = LoginManager.currentSession();
        assertEquals("Ada Lovelace", session.name);
        assertEquals("Gold member", session.badge);
    }

    @Test
    public void sessionRefreshesAndCountsTheInbox() throws Exception {
        Session session = LoginManager.currentSession();
        session.setCredentials("grace", "compiler");
        // Logs in on the test thread, with no login task involved, so no waiting is needed before
        // the calls below.
        session.loginWithPassword(app);
        // a refresh token gets a new access token, which the user info and inbox calls accept
        assertTrue(session.refreshAccess(app));
        assertTrue(session.fetchProfile(app));
        assertEquals("Grace Hopper", session.name);
        assertTrue(session.fetchInbox(app));
        // The inbox count is kept as a string; "grace" has none, while "ada" has "2" in the
        // fragment test.
        assertEquals("0", session.inboxCount);
        session.logout(app);
        // After logout the access is no longer valid.
        assertFalse(session.isAccessValid());
    }

    /** Signed in to an account that names no user info address, the profile is a login error. */
    @Test(expected = LoginException.class)
    public void aProfileWithoutItsAddressIsALoginError() throws Exception {
        Session session = LoginManager.currentSession();
        session.setCredentials("grace", "compiler");
        session.loginWithPassword(app);
        // Clearing the address after a successful login makes fetchProfile the call expected to
        // throw LoginException.
        session.account.userInfoUrl = null;
        session.fetchProfile(app);
    }

    @Test
    public void signingInOnTheAccountTabShowsTheInboxCountOnTheHome() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            HomeFragment home = new HomeFragment();
            AccountFragment account = new AccountFragment();
            // Both fragments go into the same container in one commitNow, so their views exist
            // before the inbox is looked up.
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home)
                    .add(android.R.id.content, account).commitNow();
            final BadgeButton inbox = ((FeaturedPlacesLayout) home.getView()).getInbox();
            assertEquals(View.VISIBLE, inbox.getVisibility());

            account.onSubmit("ada", "harbor-pass");
            waitForLogin();
            // The login task finishing does not mean the badge is updated yet, so the test also
            // waits for badgeText to be set.
            HarborSite.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ReflectionHelpers.getField(inbox, "badgeText") != null;
                }
            });
            assertEquals("2", ReflectionHelpers.getField(inbox, "badgeText"));
        } finally {
            // Destroyed in finally so the activity is torn down even when an assertion fails.
            controller.destroy();
        }
    }

    @Test
    public void theHomeInboxDrawsBeforeItsStyleIsSet() throws Exception {
        // the site's config has not arrived yet, so the home has not styled its inbox
        meridian.model.AppConfig.setInstance(null);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            HomeFragment home = new HomeFragment();
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
            BadgeButton inbox = ((FeaturedPlacesLayout) home.getView()).getInbox();
            assertEquals(View.VISIBLE, inbox.getVisibility());
            // Passes if drawing onto a 40x40 bitmap does not throw; nothing else is asserted.
            inbox.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        } finally {
            controller.destroy();
        }
    }
}
