/*
 * a() does nothing here.
 */
package com.urbanairship.c;

/** Stand-in for the push library's location manager: init, enable and disable only set a flag. */
public class j {
    static boolean enabled;

    public static void a() {
    }

    public static void c() {
        enabled = true;
    }

    public static void d() {
        enabled = false;
    }
}
