/*
 * Single Robolectric test that drives the app as a person at a device would: it sets up the
 * device's inputs (location fix, server outage, Wi-Fi portal), runs a script of steps from system
 * properties, and after each step calls settle, which advances the main looper on a sped-up clock
 * and follows every activity start so that current always holds the screen on top. At the end the
 * screen's texts are printed and the screen is rendered to a PNG. State shared across steps is the
 * current controller, the kept fix, whether the app is in the background, and the open portal.
 */
package meridian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.app.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import server.ContentServer;

/**
 * The app's start on Robolectric (README: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false).
 * Starts the content server stand-in, points the app at it, launches StartupActivity and follows
 * the activities it starts, then prints the visible screen's texts and saves target/screen.png.
 * System properties:
 *   -Dlaunch.uri=<deep link>          data of the launching intent, e.g. meridian://harbor.example/map
 *   -Dlaunch.tap=<text>[;<text>...]   taps, in order, on the view or list row showing that text, or
 *                                     with @<drawable> on the clickable view showing that image (listed),
 *                                     or as <x>,<y> at that pixel of the screen, or as ?<query> typed
 *                                     and submitted in the search dialog the app opened, or as
 *                                     <hint>=<text> typed into the text field with that hint; "home" sends
 *                                     the app to the background, push:<name>=<value>&... delivers a GCM
 *                                     push with those extras, "notification" taps the latest one; "portal"
 *                                     puts the device behind a Wi-Fi login page that answers every request;
 *                                     drag:<x1>,<y1>,<x2>,<y2> drags one finger across the screen;
 *                                     activity:<class> starts that activity of the app as the system would
 *   -Dlaunch.location=<lat>,<lon>     the device's last fix (default: none, the app then searches at 0,0)
 *   -Dlaunch.wait=<ms>                how long to let the app work after each step (default 3000)
 *   -Dlaunch.server=down              the content server is unreachable from the start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DisplaySurface.class, RealTabHost.class, RealTabHost.RealTabSpec.class, RealTabActivity.class,
        RealTabActivity.RealActivityGroup.class, RealTabActivity.TabActivities.class, SearchDialog.class})
public class Launch {
    // The activity treated as on screen; follow replaces it on each start, or gives it the intent
    // when the start is single-top.
    private ActivityController<? extends Activity> current;
    // Reused drawing target for frame(), created again only when the root's size changes.
    private Bitmap frame;
    // Null when launch.location is not given; locate then never reports anything.
    private Location fix;
    // Set by the "home" step and cleared when follow starts an activity; it makes push report no
    // running task and keeps follow from pausing an activity that is already stopped.
    private boolean background;
    // Non-null once the portal step has run; it is closed in the finally block.
    private Portal portal;

    @Test
    public void start() throws Exception {
        // Port 0 picks any free port; the finally block stops the server however the run ends.
        ContentServer server = ContentServer.start(0);
        // Real draw traversals make draw() run the views' own drawing, which frame() and the PNG
        // depend on; the switch is global, so finally turns it off again.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            ApiUrls.setApiBase("127.0.0.1:" + server.getPort() + "/api");
            ApiUrls.setSecure(false);
            // With the server down, the API still points at its port, so the app's requests are
            // refused rather than sent anywhere else.
            if (System.getProperty("launch.server", "").equals("down")) {
                System.out.println("server: down, the app's requests to it are refused");
                server.stop();
            }
            Application app = RuntimeEnvironment.getApplication();
            // Granting both location permissions makes the app's permission checks pass.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            String fix = System.getProperty("launch.location", "");
            if (fix.length() > 0) {
                // Expects "lat,lon"; for example "52.5, 13.4" gives 52.5 and 13.4 after trimming,
                // and a value without a comma throws and ends the run.
                String[] latLon = fix.split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLon[0].trim()));
                location.setLongitude(Double.parseDouble(latLon[1].trim()));
                location.setAccuracy(20);
                location.setTime(System.currentTimeMillis());
                this.fix = location;
                locate();
            } else {
                // With no fix, both providers are turned off, so the app gets no location updates
                // from either.
                shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            }

            Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, StartupActivity.class);
            String uri = System.getProperty("launch.uri", "");
            if (uri.length() > 0) {
                // A deep link replaces the MAIN launch with a VIEW intent carrying the URI, still
                // aimed explicitly at StartupActivity.
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, StartupActivity.class);
            }
            System.out.println("start: " + launch);
            // setup() takes the activity through create, start and resume; settle then follows
            // whatever it starts.
            current = Robolectric.buildActivity(StartupActivity.class, launch).setup();
            settle();

            String taps = System.getProperty("launch.tap", "");
            // Each step is tried against the forms below in this order and handled by the first
            // that matches, so "12,40" is a pixel tap even if a view shows that text.
            for (String text : taps.split(";")) {
                if (text.trim().length() == 0) {
                    continue;
                }
                // Pixel taps and drags go to the activity's root, even while a dialog is showing.
                if (text.trim().matches("\\d+,\\d+")) {
                    System.out.println("tap: at " + text.trim());
                    touch(root(), text.trim().split(","));
                    settle();
                    continue;
                }
                if (text.trim().matches("drag:\\d+,\\d+,\\d+,\\d+")) {
                    System.out.println("drag: " + text.trim().substring(5));
                    drag(root(), text.trim().substring(5).split(","));
                    settle();
                    continue;
                }
                if (text.trim().startsWith("activity:")) {
                    System.out.println("system starts: " + text.trim().substring(9));
                    // The class name is taken within this app's package, and NEW_TASK is needed
                    // for a start from the application context.
                    app.startActivity(new Intent().setClassName(app, text.trim().substring(9)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    settle();
                    continue;
                }
                if (text.trim().equals("home")) {
                    System.out.println("home: the app goes to the background");
                    // "home" only pauses and stops the activity, with no settle afterwards, so the
                    // app does not run again until the next step.
                    current.pause().stop();
                    background = true;
                    continue;
                }
                if (text.trim().equals("portal")) {
                    System.out.println("portal: the Wi-Fi's login page answers every request from now on");
                    portal = new Portal(RuntimeEnvironment.getApplication());
                    continue;
                }
                if (text.trim().startsWith("push:")) {
                    // The text after "push:" becomes a query string; for example
                    // push:title=Hi&message=Open gives the extras title and message.
                    push(Uri.parse("push://gcm?" + text.trim().substring(5)));
                    settle();
                    // After settling, every active notification's title and text are printed,
                    // which shows whether the push produced one.
                    for (StatusBarNotification shown : notifications().getActiveNotifications()) {
                        System.out.println("notification: " + shown.getNotification().extras.get(Notification.EXTRA_TITLE)
                                + ": " + shown.getNotification().extras.get(Notification.EXTRA_TEXT));
                    }
                    continue;
                }
                if (text.trim().equals("notification")) {
                    // Taps the last entry of the active list; with no notification shown the index
                    // is -1 and the step throws.
                    StatusBarNotification[] shown = notifications().getActiveNotifications();
                    System.out.println("tap: the notification");
                    // The notification's PendingIntent is unwrapped to its saved intent and
                    // started from the current activity, and follow picks it up during settle.
                    current.get().startActivity(shadowOf(shown[shown.length - 1].getNotification().contentIntent).getSavedIntent());
                    settle();
                    continue;
                }
                // A "?" step counts as a search only while the search dialog shows; otherwise it
                // falls through to the text matching below.
                if (text.trim().startsWith("?") && SearchDialog.isShowing()) {
                    System.out.println("search: " + text.trim().substring(1));
                    current.get().startActivity(SearchDialog.submit(current.get(), text.trim().substring(1)));
                    settle();
                    continue;
                }
                // Only the first '=' splits the hint from the text, so the typed text, taken
                // untrimmed, may itself contain '='; if no field has that hint, the step falls
                // through to tapping a view that shows the whole step text.
                if (text.contains("=")) {
                    String hint = text.substring(0, text.indexOf('=')).trim();
                    EditText field = field(shown(), hint);
                    if (field != null) {
                        System.out.println("type: \"" + hint + "\"");
                        field.setText(text.substring(text.indexOf('=') + 1));
                        // Typing does not settle; the app reacts during the next step.
                        continue;
                    }
                }
                View view = find(shown(), text.trim());
                if (view == null) {
                    System.out.println("tap: nothing shows \"" + text.trim() + "\"");
                    // An unmatched tap ends the script; later steps are skipped, but the screen is
                    // still reported and saved.
                    break;
                }
                System.out.println("tap: \"" + text.trim() + "\"");
                tap(view, text.trim());
                settle();
            }

            System.out.println("screen: " + current.get().getClass().getName() + (current.get().isFinishing() ? " (closed)" : ""));
            if (SearchDialog.isShowing()) {
                System.out.println("  (the search dialog is open)");
            }
            for (String line : texts(root(), new ArrayList<String>())) {
                System.out.println("  " + line);
            }
            // The activity's texts are always printed, and a showing dialog's texts are printed
            // after them.
            if (shown() != root()) {
                System.out.println("dialog:");
                for (String line : texts(shown(), new ArrayList<String>())) {
                    System.out.println("  " + line);
                }
            }
            // One more frame, so layout and animations reach their latest state before the PNG is
            // drawn.
            frame();
            View root = root();
            // Math.max(1, ...) keeps a root of size zero from making createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            View dialog = shown();
            if (dialog != root) {
                // the dialog's window sits in the middle of the screen, over the dimmed activity
                canvas.drawColor(0x99000000);
                // Example: a 1080x1920 root lets the dialog measure up to 972 px wide, and a
                // 600x400 dialog is then drawn with its top left corner at 240,760.
                dialog.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2, (root.getHeight() - dialog.getHeight()) / 2);
                dialog.draw(canvas);
            }
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/screen.png " + root.getWidth() + "x" + root.getHeight());
        } finally {
            // Cleanup runs even when a step throws: the portal first, then the global draw switch,
            // then the server, whose stop runs again here even if launch.server=down already
            // stopped it.
            if (portal != null) {
                portal.close();
            }
            ShadowView.setUseRealDrawTraversals(false);
            server.stop();
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * A GCM push as the OS delivers it: the c2dm intent, with the given extras (message, title,
     * appid, appname, appdomain, apppath), goes to the app's receiver and the service it starts
     * runs. The app's task is the running one unless it went home.
     */
    private void push(Uri extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The fake task list tells the app whether it is in front: one task based on the current
        // activity, or none after home.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = current.get().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(background ? new ArrayList<ActivityManager.RunningTaskInfo>() : Collections.singletonList(task));
        // Sent explicitly to meridian.app.GCMReceiver, with each query parameter as a string
        // extra.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "meridian.app.GCMReceiver");
        for (String name : extras.getQueryParameterNames()) {
            receive.putExtra(name, extras.getQueryParameter(name));
        }
        System.out.println("push: " + extras.getEncodedQuery());
        app.sendBroadcast(receive);
        // The broadcast is delivered on the main looper, which is idled before the services the
        // receiver started are collected.
        ShadowLooper.idleMainLooper();
        Intent service;
        // Each started service is built and run through create and one onStartCommand with start
        // id 1; services started in turn are picked up by the same loop.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("started, unknown service: " + service.getComponent());
            }
        }
    }

    /** The showing dialog's window, else the activity's: what a tap reaches. */
    private View shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; an older one still showing under a dismissed newer
        // one is not found.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root();
    }

    private View root() {
        return current.get().getWindow().getDecorView();
    }

    /** Lets the app work (network replies, timers), following every activity it starts. */
    private void settle() throws Exception {
        // Read on every call; for example -Dlaunch.wait=5000 gives each step 5 s of real time.
        long wait = Long.getLong("launch.wait", 3000L);
        long end = System.currentTimeMillis() + wait;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // The app's clock runs ten times faster than real time, so its timers (the splash
            // timeout of 10 s) pass within the default wait.
            long now = System.currentTimeMillis();
            // A round whose real gap since the last round is 25 ms advances the looper 250 ms, and
            // never less than 20 ms, so the 3000 ms default covers about 30 s of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, (now - last) * 10)));
            last = now;
            locate();
            if (follow()) {
                // a screen just opened or took a new intent: it gets the whole wait to load
                end = System.currentTimeMillis() + wait;
            }
            // frame runs after follow, so a screen opened in this round is laid out and drawn in
            // the same round.
            frame();
            Thread.sleep(20);
        }
        // Once the wait is over, pending main-looper work runs once more; if that starts an
        // activity, the recursion gives it a full settle of its own.
        ShadowLooper.idleMainLooper();
        if (follow()) {
            settle();
        }
    }

    /** The device's GPS reports its fix again, as a receiver does every second while it has one. */
    private void locate() {
        // Reports at most once per second of the app's clock; a fix last reported at 4.0 s goes
        // out again at 5.0 s or later, about every tenth of a real second under settle's speed-up.
        if (fix != null && SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos() >= 1000000000L) {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            // A copy is sent, so the app never holds the object this test keeps updating.
            shadowOf(manager).simulateLocation(new Location(fix));
        }
    }

    /** Draws the screen as the display would, so view animations (the splash sliding away) run. */
    private void frame() {
        View root = root();
        // Nothing is drawn until the window has a size.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // Measures and lays out again, at the current size, only when a layout was requested,
            // so pending layout changes take effect before the draw.
            if (root.isLayoutRequested()) {
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
            }
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Starts the next started activity, or hands the intent to the current one (singleTop); true if there was one. */
    private boolean follow() {
        boolean followed = false;
        Intent next;
        // Drains every pending start, so the loop ends only when neither the activity nor the
        // application has one left.
        while ((next = nextStarted()) != null) {
            ComponentName component = next.getComponent();
            // An implicit intent is resolved through the package manager; one that resolves to
            // nothing is logged and skipped, and does not count as followed.
            if (component == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (info == null) {
                    System.out.println("started, no activity for: " + next);
                    continue;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            System.out.println("started: " + next);
            followed = true;
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                // The same class, still alive and single-top, gets onNewIntent; any other start
                // builds a new activity, so a second start of a standard-mode activity without
                // SINGLE_TOP or CLEAR_TOP makes a new instance.
                if (type == current.get().getClass() && !current.get().isFinishing() && singleTop(next, component)) {
                    current.newIntent(next);
                } else {
                    // The old activity is paused and stopped only if it is not finishing and was
                    // not already stopped by home; follow never destroys it.
                    if (!current.get().isFinishing() && !background) {
                        current.pause().stop();
                    }
                    background = false;
                    current = Robolectric.buildActivity(type, next).setup();
                }
            } catch (ClassNotFoundException e) {
                System.out.println("started, unknown class: " + component.getClassName());
            }
            // Idling after each start lets the new activity's posted work run, and any start it
            // makes is followed by this same loop.
            ShadowLooper.idleMainLooper();
        }
        return followed;
    }

    /** Whether a start of the activity on top reaches it through onNewIntent. */
    private static boolean singleTop(Intent intent, ComponentName component) {
        try {
            // Any launch mode other than standard counts, as does a SINGLE_TOP or CLEAR_TOP flag
            // on a standard activity; an unknown component gives false, so a new instance is
            // built.
            int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
            return mode != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Intent nextStarted() {
        // Starts made through the activity are taken before starts made through the application
        // context.
        Intent next = shadowOf(current.get()).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The shown view whose text (or a list row's item) matches, deepest first. */
    private static View find(View view, String text) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so the one drawn on top wins, and a match
            // inside a child is preferred to the group itself.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // A list matches by the labels of its adapter items, including items not on screen; tap
        // then finds the row.
        if (view instanceof AdapterView && position((AdapterView<?>) view, text) >= 0) {
            return view;
        }
        // Views without text match on their content description; an "@" step matches only the
        // image name from image().
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text.startsWith("@")) {
            shown = image(view);
        }
        // The comparison trims the shown text and ignores case.
        return shown != null && shown.toString().trim().equalsIgnoreCase(text) ? view : null;
    }

    /** The shown text field whose hint reads so. */
    private static EditText field(View view, String hint) {
        // Searches depth-first, parent before children, and returns the first match;
        // String.valueOf turns a missing hint into "null", so a hint of "null" matches a field
        // that has none.
        if (view instanceof EditText && view.isShown() && hint.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** "@" and the drawable resource a clickable view without text shows (image or background), else null. */
    private static String image(View view) {
        // TextViews, buttons included, are never matched by image, only by their text.
        if (!view.isClickable() || view instanceof TextView) {
            return null;
        }
        Drawable drawable = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground();
        // A drawable with no recorded source resource (id 0 or less) gives null.
        int id = drawable != null ? shadowOf(drawable).getCreatedFromResId() : 0;
        return id > 0 ? "@" + view.getResources().getResourceEntryName(id) : null;
    }

    /** A list item as its row names it: its title where it has one. */
    private static String label(Object item) {
        try {
            // An item with a public no-argument getTitle is labeled by it, with a null title
            // giving ""; any other item, or a getTitle that throws, falls back to its toString.
            Object title = item.getClass().getMethod("getTitle").invoke(item);
            return title != null ? title.toString() : "";
        } catch (ReflectiveOperationException e) {
            return String.valueOf(item);
        }
    }

    private static int position(AdapterView<?> list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        // Scans every adapter item, on screen or not, and returns the first index whose label
        // matches after trimming and ignoring case; -1 when there is no adapter or no match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && label(item).trim().equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A finger down and up at that screen pixel (of the saved screen). */
    private static void touch(View root, String[] xy) {
        float x = Float.parseFloat(xy[0]);
        float y = Float.parseFloat(xy[1]);
        // Down and up share one down time, 50 ms of looper time apart, well short of a long press;
        // the coordinates are in the root's space, which matches the saved PNG.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** One finger pressed at x1,y1, moved to x2,y2 in a few steps as a user drags, then lifted. */
    private static void drag(View root, String[] points) {
        float x1 = Float.parseFloat(points[0]);
        float y1 = Float.parseFloat(points[1]);
        float x2 = Float.parseFloat(points[2]);
        float y2 = Float.parseFloat(points[3]);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Eight moves in 20 ms looper steps along a straight line; for example dragging from
        // 100,500 to 100,100 sends y values 450, 400 and so on down to 100.
        for (int step = 1; step <= 8; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * step / 8, y1 + (y2 - y1) * step / 8, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void tap(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int position = position(list, text);
            // The row view is found by its offset from the first visible position; for an item
            // scrolled out of view that child is null, but the click is still sent with the item's
            // position and id.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
            return;
        }
        // A label inside a clickable row: the tap goes to the nearest clickable view, or to the
        // list row that holds the label.
        View target = view;
        // Walks up until it reaches a clickable ancestor; if there is none, the click goes to the
        // topmost view reached.
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                // getPositionForView takes the row's adapter position from the row view itself.
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getAdapter().getItemId(position));
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Texts of the shown views, and the items of shown lists, in drawing order. */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        // A list adds its adapter items, numbered by position, and its child rows are not visited;
        // Cursor items are skipped.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item != null && !(item instanceof android.database.Cursor)) {
                    out.add("[" + i + "] " + label(item));
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        } else if (image(view) != null) {
            out.add(image(view) + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
