/*
 * Drives push messages through GCMReceiver and GCMIntentService under Robolectric, then checks
 * what the app shows. Each push builds the receive intent and hands it to the receiver. It then
 * starts the service the receiver queued and waits until a condition says the push was handled.
 * The running tasks reported by the shadow ActivityManager decide the route. With no task, pushes
 * become a single notification whose tap leads through NotificationActivity to an
 * AutoLaunchActivity intent for the latest site. With AutoLaunchActivity as a task's base
 * activity, a popup NotificationActivity shows a dialog instead.
 */
package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.concurrent.Callable;

import meridian.activity.HarborSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** H2, H3: GCM pushes as the OS delivers them, to the app in the background or in front. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application for the current test; every shadow read below is taken from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands a push to GCMReceiver and runs the service it starts until the push is handled. */
    private void push(String message, String appId, String appPath, Callable<Boolean> handled) throws Exception {
        // The site's appid and appname are both appId, and its appdomain is derived from it, so
        // "harbor" gives "harbor.example"; apppath becomes the path of the site URI asserted
        // later.
        new GCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .putExtra("title", "News").putExtra("appid", appId).putExtra("appname", appId)
                .putExtra("appdomain", appId + ".example").putExtra("apppath", appPath));
        // The receiver only queues a service start, which Robolectric records rather than runs, so
        // the service is built from the recorded intent and given one start command;
        // getNextStartedService consumes that intent, so each push needs its own call here.
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Later assertions rely on this condition having held, so they see the notification or the
        // queued activity start.
        HarborSite.waitFor(handled);
    }

    /**
     * True once notification id 0 exists and its text equals message; both background pushes are
     * checked against id 0, so the second must replace the first, which matches the count of 1
     * asserted later.
     */
    private Callable<Boolean> notified(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(notifications).getNotification(0);
                return n != null && message.equals(n.extras.getString(Notification.EXTRA_TEXT));
            }
        };
    }

    /**
     * True once any activity start is queued; peeking leaves the intent in place for
     * getNextStartedActivity to take afterwards.
     */
    private final Callable<Boolean> popupStarted = new Callable<Boolean>() {
        public Boolean call() {
            return shadowOf(app).peekNextStartedActivity() != null;
        }
    };

    /** Runs the notification screen on the intent and returns the AutoLaunchActivity intent it starts. */
    private static Intent open(Intent notificationScreen) {
        // setup runs the screen through create, start and resume; it must finish by itself, and
        // its queued start is returned, null if there is none.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, notificationScreen).setup().get();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void backgroundPushesPostOneNotificationThatOpensTheLatestSite() throws Exception {
        // No task of the app runs, so getRunningTasks gives an empty list.
        push("Harbor news", "harbor", "/account", notified("Harbor news"));
        // A push for a different site while the first notification is still posted.
        push("Campus news", "campus", "/map", notified("Campus news"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The shadow unwraps the notification's PendingIntent into the intent it would launch,
        // which is what a tap delivers.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        Intent site = open(tapped);
        // Key and URI come from the latest push: key "campus" and path "/map" on the meridianapp
        // scheme with host fakedomain, not the pushed domain.
        assertEquals("campus", site.getStringExtra("com.meridian.app_key"));
        assertEquals(Uri.parse("meridianapp://fakedomain/map"), site.getData());
    }

    @Test
    public void pushOverTheHomeAsksInAPopup() throws Exception {
        // A task based on AutoLaunchActivity makes the app count as in front, which routes pushes
        // to the popup instead of a notification.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.baseActivity = new ComponentName(app, AutoLaunchActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

        // The same push is sent once per button, so each round starts a fresh service and popup.
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            push("Harbor news", "harbor", "/featured", popupStarted);
            // Takes the start the service queued and runs the popup from it.
            NotificationActivity popup = Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Harbor news", shadowOf(dialog).getMessage().toString());
            // Idling the main looper runs what the click posted, so the finish and any start are
            // recorded before they are checked.
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(popup.isFinishing());
            Intent site = shadowOf(popup).getNextStartedActivity();
            // Positive opens the pushed site; negative only closes the popup and starts nothing.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals("harbor", site.getStringExtra("com.meridian.app_key"));
                assertEquals(Uri.parse("meridianapp://fakedomain/featured"), site.getData());
            } else {
                assertNull(site);
            }
        }
    }
}
