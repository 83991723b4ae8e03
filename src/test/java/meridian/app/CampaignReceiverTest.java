/*
 * Checks that a campaign push arriving while another app is in front is posted as a notification.
 * It fakes the front app by giving the ActivityManager a task list whose only base activity
 * belongs to another package. It then registers CampaignReceiver for the campaign action and sends
 * a campaign broadcast. Idling the main looper delivers the broadcast, and the first posted
 * notification's content intent must carry the push fields under new names: message_id as title,
 * message, the appurl from the user_data JSON, and app_key as appid.
 */
package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H2: a campaign push while another app is in front becomes a status-bar notification. */
@RunWith(RobolectricTestRunner.class)
public class CampaignReceiverTest {

    @Test
    public void campaignPushBecomesNotification() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo otherApp = new ActivityManager.RunningTaskInfo();
        otherApp.baseActivity = new ComponentName("other.app", "other.app.Main");
        // The only running task has a base activity from another package, which puts a different
        // app in front.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(otherApp));
        // The receiver is registered as not exported, and the broadcast below is limited to this
        // package with setPackage, so it still reaches the receiver.
        context.registerReceiver(new CampaignReceiver(), new IntentFilter(CampaignBroadcastReceiver.ACTION_CAMPAIGN), Context.RECEIVER_NOT_EXPORTED);

        context.sendBroadcast(new Intent(CampaignBroadcastReceiver.ACTION_CAMPAIGN).setPackage(context.getPackageName())
                .putExtra("message_id", "Spring sale")
                .putExtra("message", "Half price at the bookstore")
                .putExtra("user_data", "{\"appurl\":\"pages/p1\"}")
                .putExtra("app_key", "campus"));
        // Broadcast delivery is queued on the main looper; without idling it, no notification
        // would be posted yet.
        shadowOf(Looper.getMainLooper()).idle();

        // getNotification(0) reads the notification posted with id 0.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Spring sale", opened.getStringExtra("title"));
        assertEquals("Half price at the bookstore", opened.getStringExtra("message"));
        // appurl is not a flat extra of the push; it is read out of the user_data JSON string.
        assertEquals("pages/p1", opened.getStringExtra("appurl"));
        assertEquals("campus", opened.getStringExtra("appid"));
    }
}
