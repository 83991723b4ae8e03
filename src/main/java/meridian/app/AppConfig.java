/*
 * Holds this build's settings as mutable static fields and derives the push mode from which keys
 * are non-empty: usesAirship wins over usesDirectGcm, and isPushConfigured is true when either one
 * applies.
 */
package meridian.app;

/**
 * Build-time constants of this app build: a directory app (no single site, no organization)
 * without push keys, talking to the default API host.
 */
public final class AppConfig {
    /** Site opened directly by a single-site build; empty for a directory app. */
    public static String singleSiteId = "";
    /** Organization whose sites are listed; empty for all sites. */
    public static String organizationId = "";
    /** Site launched when the splash times out. */
    public static String defaultAppKey = "";
    /** Site the home screen loads at start. */
    public static String autoLaunchAppId = "";
    /** ms since the last resume before the default site is launched. */
    public static long autoLaunchDelay = 3000L;
    /** Splash time in ms; 0 means the default. */
    public static int splashTimeout = 0;
    /** Image shown on the splash; empty for none. */
    public static String splashImage = "";
    public static boolean openPlacesDirectly = false;

    /** API host of a single-site build, and its overrides (empty = none). */
    public static String apiHost = "edit.vendor.example";
    public static String apiHostOverride = "";
    public static String apiBaseOverride = "";

    public static boolean developmentMode = false;
    public static boolean locationDebug = false;

    /** Push keys: all empty in this build. */
    public static String gcmSenderId = "";
    public static String pushKey = "";
    public static String airshipAppKey = "";
    public static String airshipAppSecret = "";
    public static String airshipDevKey = "";
    public static String airshipDevSecret = "";
    public static boolean airshipLocationEnabled = false;

    /** Google Maps v1 key of the legacy featured places map: empty in this build. */
    public static String mapsApiKey = "";

    private AppConfig() {
    }

    public static boolean usesAirship() {
        // True when either the app key or the dev key is non-empty; a secret on its own does not
        // count.
        return airshipAppKey.length() > 0 || airshipDevKey.length() > 0;
    }

    public static boolean usesDirectGcm() {
        // Applies only when usesAirship is false, so a build with both kinds of keys picks
        // usesAirship; a null sender id counts as unset.
        return !usesAirship() && gcmSenderId != null && gcmSenderId.length() > 0;
    }

    /**
     * True when the build carries keys for a push service.
     */
    public static boolean isPushConfigured() {
        // With every key empty, as in this build, this returns false.
        return usesAirship() || usesDirectGcm();
    }

    public static boolean isPushEnabled() {
        // Gives the same result as isPushConfigured; no separate user switch is checked here.
        return isPushConfigured();
    }
}
