/*
 * Logs errors under a fixed tag.
 */
package com.urbanairship;

import android.util.Log;

/** Stand-in for the push library's logger. */
public class h {
    public static void e(String message) {
        Log.e("PushLibrary", message);
    }
}
