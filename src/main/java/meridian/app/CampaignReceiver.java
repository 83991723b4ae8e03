/*
 * Turns a received campaign push into the extras that GCMIntentService.showNotification reads. The
 * push message goes under "message", the message id under "title", an "appurl" from the JSON user
 * data under "appurl", and the app key's id under "appid".
 */
package meridian.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignReceiver extends CampaignBroadcastReceiver {
    @Override
    protected void onReceive(Context context, Intent intent, String messageId, String pushMessage) {
        // Works on a copy, so the received intent keeps its original extras.
        Intent cloneIntent = new Intent(intent);

        cloneIntent.putExtra("message", pushMessage);
        cloneIntent.putExtra("title", messageId);

        String userData = getUserData(intent);
        if (!Strings.isNullOrEmpty(userData)) {
            try {
                JSONObject json = new JSONObject(userData);
                String appurl = json.optString("appurl", null);
                if (!Strings.isNullOrEmpty(appurl)) {
                    cloneIntent.putExtra("appurl", appurl);
                }
            } catch (JSONException e) {
                // Malformed user data is only logged; the notification is still shown, without an
                // app URL.
                Log.d(CampaignReceiver.class.getSimpleName(), "Failed to parse userData", e);
            }
        }

        EditorKey key = getAppKey(intent);
        if (key != null) {
            cloneIntent.putExtra("appid", key.getId());
        }
        GCMIntentService.showNotification(context, cloneIntent);
    }
}
