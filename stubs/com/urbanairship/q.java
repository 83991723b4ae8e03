/*
 * b() and c() throw NullPointerException if called before a(app, options).
 */
package com.urbanairship;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Stand-in for the push library's singleton (kept under the name the app's code calls). The push
 * service is not rebuilt: take-off only records the application and options; e tells whether it
 * took off.
 */
public class q {
    private static final q shared = new q();
    private static Application application;
    private static a_2 options;
    public boolean e;

    public static void a(Application app, a_2 takeOffOptions) {
        application = app;
        options = takeOffOptions;
        shared.e = true;
    }

    public static q a() {
        return shared;
    }

    public static String b() {
        return application.getPackageName();
    }

    public static PackageManager c() {
        return application.getPackageManager();
    }
}
