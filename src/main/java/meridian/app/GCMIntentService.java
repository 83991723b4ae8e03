/*
 * Shows incoming push messages and keeps the device's push registration in sync. showNotification
 * opens NotificationActivity at once when this app's task is in front. Otherwise it posts a
 * status-bar notification that opens NotificationActivity with the push extras. The overridden
 * callbacks store or clear the registration id through DeviceInfo and resync it, pass received
 * intents to showNotification, and supply the sender id list.
 */
package meridian.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

import meridian.util.DeviceInfo;

public class GCMIntentService extends com.google.android.b.a {
    public static void showNotification(Context context, Intent intent) {
        final ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched, since only its base activity decides which path is taken.
        final List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);

        // An empty list means none of the app's tasks is in front.
        if (!taskList.isEmpty() && context.getPackageName().equals(taskList.get(0).baseActivity.getPackageName())) {
            // The popup gets the push extras directly. It needs NEW_TASK because the context
            // passed in may not be an activity.
            Intent popup = NotificationActivity.createIntent(context);
            popup.putExtras(intent.getExtras());
            popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(popup);
        } else {
            String message = intent.getStringExtra("message");

            int icon = DrawableIds.ic_launcher;
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The title is always the app name; the push message serves as both body and ticker.
            String title = context.getString(StringIds.app_name);
            Intent notificationIntent = new Intent(context, NotificationActivity.class);
            notificationIntent.putExtras(intent);
            notificationIntent.putExtra("notification", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and id 0 are constant, so every new push replaces the previous
            // pending intent (with its extras) and notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification;
            // Below API 11 the old constructor is used. From API 11 Notification.Builder is used,
            // and getNotification stands in for build below API 16.
            if (Build.VERSION.SDK_INT < 11) {
                notification = new Notification(icon, message, when);
                // setLatestEventInfo is gone from the SDK this builds against, so it is looked up by
                // name; every release below API 11 has it.
                try {
                    Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
                            .invoke(notification, context, title, message, pendingIntent);
                } catch (Exception e) {
                    // A failed reflective call aborts the notification with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(icon);
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(pendingIntent);
                builder.setWhen(when);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                builder.setTicker(message);
                if (Build.VERSION.SDK_INT < 16) {
                    notification = builder.getNotification();
                } else {
                    notification = builder.build();
                }
            }

            notificationManager.notify(0, notification);
        }
    }

    @Override protected final void a(Context context) {
        // Clears the stored registration id and syncs that empty state.
        DeviceInfo.setRegistrationId(context, null);
        DeviceInfo.syncRegistration(context);
    }

    @Override protected final void a(Context context, Intent intent) {
        showNotification(context, intent);
    }

    /**
     * Stores the id through DeviceInfo and syncs it; the id is also printed to standard output.
     */
    @Override protected final void a(Context context, String regId) {
        System.out.println("Registered for GCM with ID: " + regId);
        DeviceInfo.setRegistrationId(context, regId);
        DeviceInfo.syncRegistration(context);
    }

    @Override protected final String[] a() {
        // Always returns one sender id: the configured one when it is non-empty, otherwise the
        // fixed string.
        return (AppConfig.gcmSenderId != null && AppConfig.gcmSenderId.length() > 0) ? new String[]{AppConfig.gcmSenderId} : new String[]{"YOUR_GCM_SENDER_ID"};
    }
}
