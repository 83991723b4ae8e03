/*
 * Only compile-time int constants named after their XML files; nothing here checks them, so
 * keeping them equal to the pinned ids is done by hand.
 */
package meridian.app;

/**
 * Integer handles for the preference screens in res/xml. Each value has to equal the id that
 * res/values/public.xml pins for the file of the same name.
 */
public final class PrefResIds {
    public static final int debug_settings = 0x7f050000;
    public static final int user_prefs_mversion = 0x7f050001;
    public static final int user_prefs_settings = 0x7f050002;
}
