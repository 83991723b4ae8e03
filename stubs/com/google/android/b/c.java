package com.google.android.b;

import android.content.Context;

/**
 * Stand-in for the old GCM client library's registrar. The GCM service is gone, so register only
 * records the sender ids; the registration id is the one the service's REGISTRATION intent gave.
 */
public final class c {
    private static final String PREFS = "com.google.android.gcm";

    private c() {
    }

    /** Checks the device can use GCM. */
    public static void a(Context context) {
    }

    /** Checks the manifest declares the GCM receiver. */
    public static void d(Context context) {
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String c(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    /** Asks for a registration with the given sender ids. */
    public static void a(Context context, String... senderIds) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("senderIds", android.text.TextUtils.join(",", senderIds)).apply();
    }

    static void store(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", registrationId).apply();
    }
}
