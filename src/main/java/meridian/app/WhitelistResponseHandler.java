/*
 * Cache callback for a whitelist request: parse takes the message string from the JSON body, and
 * isValid reports the outcome with toasts. Cached data is never treated as stale.
 */
package meridian.app;

import android.widget.Toast;

import org.json.JSONObject;

import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.ResponseParseException;

final class WhitelistResponseHandler implements CacheCallback {
    final MeridianActivity activity;

    WhitelistResponseHandler(MeridianActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object parse(ApiResponse response) throws ResponseParseException {
        JSONObject json = response.getJson();
        if(json == null) {
            throw new ResponseParseException();
        }
        // optString returns an empty string when message is missing, so no message toast follows.
        return json.optString("message");
    }

    @Override
    public final boolean isStale(ApiResponse cachedResponse, Object cachedData) {
        return false;
    }

    @Override
    public final boolean isValid(ApiResponse response, Object data) {
        String message = (String) data;
        // A failed request shows an error toast, and a non-empty server message shows as well, so
        // two toasts can appear one after the other.
        if(!response.isSuccess()) {
            Toast.makeText(activity.getApplicationContext(), StringIds.whitelist_request_error, Toast.LENGTH_LONG).show();
        }
        if(message != null && message.length() > 0) {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        // Returns false in every case, success or not.
        return false;
    }
}
