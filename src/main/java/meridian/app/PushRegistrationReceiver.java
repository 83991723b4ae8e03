/*
 * Broadcast receiver that acts only when push is configured and the push key is non-null and
 * non-empty. It then calls one of two static methods, chosen by whether DeviceInfo reports push
 * enabled for the device; otherwise it does nothing.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meridian.util.DeviceInfo;

final class PushRegistrationReceiver extends BroadcastReceiver {
    final MeridianApplication application;

    PushRegistrationReceiver(MeridianApplication application) {
        this.application = application;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if(AppConfig.isPushConfigured() && AppConfig.pushKey != null) {
            if(AppConfig.pushKey.length() > 0) {
                if(DeviceInfo.isPushEnabled(context)) {
                    com.urbanairship.d.d.c();
                } else {
                    com.urbanairship.d.d.d();
                }
            }
        }
    }
}
