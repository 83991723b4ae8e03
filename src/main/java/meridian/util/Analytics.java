/*
 * Formats analytics events and page views into debug log lines under the class's tag; no other
 * output is produced.
 */
package meridian.util;

import android.util.Log;

/**
 * Stand-in for the analytics service: events and page views are only written to the log, nothing
 * is sent anywhere.
 */
public final class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    private Analytics() {
    }

    /**
     * An event; the label may be null.
     */
    public static void logEvent(String category, String action, String label) {
        // A null label drops the third segment, so ("map", "open", null) logs "event map / open".
        Log.d(TAG, "event " + category + " / " + action + (label != null ? " / " + label : ""));
    }

    /**
     * A page view, e.g. "/siteKey/directions/finish".
     */
    public static void trackPageView(String path) {
        Log.d(TAG, "page " + path);
    }
}
