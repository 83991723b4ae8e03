/*
 * Holds mutable process-wide settings in static fields that other classes read directly, plus
 * helpers that depend on them. init overwrites density, targetDensity and maxZoom from the device,
 * so conversions made before it use density 1.0. The debug switches are plain fields that init
 * does not touch.
 */
package meridian.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Static runtime environment of the process: screen metrics, the debug switches, logging, the
 * request language and unit conversions. Filled once by {@link #init(Context)}, which the
 * application calls first; until then the values of a medium-density screen apply.
 */
public final class AppConfig {
    private static final String TAG = "Meridian";

    /**
     * Debug build: extra logging, short cache ages, development API data.
     */
    public static boolean debug = false;

    /**
     * Gates the ActivityTracker calls of the activities (a debug aid).
     */
    public static boolean activityTracking = debug;

    /**
     * When false, links to app pages in templates open through the system instead of the app's
     * own router.
     */
    public static boolean routeLinks = true;

    /**
     * Display scale factor (1.0 at 160 dpi).
     */
    public static float density = 1f;

    /**
     * Display density in dpi, for BitmapFactory.Options.inDensity.
     */
    public static int targetDensity = DisplayMetrics.DENSITY_MEDIUM;

    /**
     * Largest zoom factor of a raster map.
     */
    public static float maxZoom = 2f;

    /**
     * Tiles drawn per frame, as a multiple of the tile count of one level.
     */
    public static int tileCacheFactor = 2;

    private AppConfig() {
    }

    /**
     * Reads the display metrics. Called by the application before anything else.
     */
    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        targetDensity = metrics.densityDpi;
        // maxZoom scales with density, e.g. 2 x 1.5 = 3 on a 240 dpi screen.
        maxZoom = 2f * density;
    }

    /**
     * Logs a formatted debug message in debug builds.
     */
    public static void log(String format, Object... args) {
        // The check comes first so builds without debug skip the formatting work; Locale.US keeps
        // decimal points and digits the same whatever the device locale.
        if (debug) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    /**
     * The user's language as an IETF tag, e.g. "en-US", sent as Accept-Language.
     */
    public static String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static float dpToPixels(int dp) {
        // Unrounded, e.g. 3 dp at density 1.5 gives 4.5, where dpToPx rounds the same value to 5.
        return dp * density;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    /**
     * Default label text size in pixels.
     */
    public static float getDefaultFontSize() {
        return 12f * density;
    }

    /**
     * A darker shade of the colour (each channel at 80%), alpha kept.
     */
    public static int shade(int color) {
        // Integer arithmetic truncates: a channel of 201 becomes 804 / 5 = 160, and 255 becomes
        // 204.
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5,
                Color.blue(color) * 4 / 5);
    }

    public static boolean supportsBluetoothLe(Context context) {
        // The SDK check short-circuits, so the feature query only runs on API levels that define
        // the Bluetooth LE feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
