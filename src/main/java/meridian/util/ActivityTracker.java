/*
 * Keeps a process-wide list of labels for the activities reported as created and not yet
 * destroyed, and logs each reported lifecycle step with the list or its size. Callers reach the
 * one shared tracker through getInstance and report steps through its four callbacks, which all
 * lock the tracker, so the list is only changed or read under that lock.
 */
package meridian.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug aid: keeps the names of the live activities and logs each lifecycle step with the count.
 */
public final class ActivityTracker {
    private static final String TAG = ActivityTracker.class.getSimpleName();

    private static ActivityTracker instance;

    private final List<String> live = new ArrayList<String>();

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public synchronized void onActivityCreated(Activity activity) {
        live.add(name(activity));
        Log.d(TAG, "created " + name(activity) + ", live=" + live.size());
    }

    public synchronized void onActivityDestroyed(Activity activity) {
        // remove(Object) drops only the first equal label and leaves the list unchanged when none
        // matches.
        live.remove(name(activity));
        Log.d(TAG, "destroyed " + name(activity) + ", live=" + live.size());
    }

    public synchronized void onActivityResumed(Activity activity) {
        Log.d(TAG, "resumed " + name(activity) + ", live=" + live);
    }

    public synchronized void onActivityPaused(Activity activity) {
        Log.d(TAG, "paused " + name(activity) + ", live=" + live);
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }
}
