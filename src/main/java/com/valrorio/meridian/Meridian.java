/*
 * Keeps one static application context, set by configure; the class has no instances.
 */
package com.valrorio.meridian;

import android.content.Context;

/**
 * The SDK's entry point: the application configures it once at start, before any SDK map or
 * location class is used.
 */
public final class Meridian {
    private static Context applicationContext;

    private Meridian() {
    }

    public static void configure(Context context) {
        // Keeps the application context rather than the one passed, which may be an Activity.
        applicationContext = context.getApplicationContext();
    }
}
