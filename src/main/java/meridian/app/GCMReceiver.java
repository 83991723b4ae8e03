/*
 * Names GCMIntentService by its fully qualified class name as a string, which must follow that
 * class if it is renamed or moved.
 */
package meridian.app;

import android.content.Context;

public class GCMReceiver extends com.google.android.b.b {
    @Override protected final String a(Context context) {
        return "meridian.app.GCMIntentService";
    }
}
