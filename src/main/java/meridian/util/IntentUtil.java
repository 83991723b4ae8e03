/*
 * Checks whether an intent has a matching activity before starting it.
 */
package meridian.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class IntentUtil {
    private IntentUtil() {
    }

    /**
     * True when some activity on the device handles the intent.
     */
    public static boolean canResolve(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities in the default category, the set
        // startActivity can pick from for an implicit intent.
        return intent != null
                && !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Starts the intent if it resolves; returns whether it was started.
     */
    public static boolean startIntent(Context context, Intent intent) {
        if (!canResolve(context, intent)) {
            return false;
        }
        // The check beforehand avoids ActivityNotFoundException when nothing handles the intent.
        context.startActivity(intent);
        return true;
    }
}
