/*
 * a and b stay null until set; one shared instance.
 */
package com.urbanairship.d;

/**
 * Stand-in for the push library's push manager: enable and disable set a flag, b is the intent
 * receiver class, c_3 the push preferences. No push service registers the device, so g() (the
 * push id) is null.
 */
public class d {
    private static final d shared = new d();
    static boolean enabled;
    public Object a;
    public Class b;
    public h c_3 = new h();

    public static d b() {
        return shared;
    }

    public static void c() {
        enabled = true;
    }

    public static void d() {
        enabled = false;
    }

    public String g() {
        return null;
    }
}
