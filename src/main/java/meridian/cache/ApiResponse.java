/*
 * Holds one HTTP result, either a status, headers and body or an exception, and serializes into
 * ApiHelper's cache files. Text and JSON views are built lazily from the UTF-8 body and memoised
 * in transient fields, so they are rebuilt after deserialization.
 */
package meridian.cache;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse implements Serializable {
    public HashMap headers;
    byte[] body;
    /**
     * Stays 404 for responses built from an exception, which also leave headers and body null.
     */
    private int status = 404;
    private String url;
    /**
     * Set on construction and kept through serialization, so getAgeMillis of a cached copy counts
     * from the original fetch.
     */
    private long timestamp = System.currentTimeMillis();

    private transient String resultAsText;
    private transient JSONObject resultAsJSONObj;
    private transient JSONArray resultAsJSONArr;
    public Exception error;

    ApiResponse(int status, String url, Map headers, byte[] body) {
        this.headers = new HashMap(headers);
        this.status = status;
        this.url = url;
        this.body = body;
    }

    ApiResponse(Exception error, String url) {
        this.url = url;
        this.error = error;
    }

    /**
     * Returns null when the body is not a JSON object; because nothing is memoised on failure, the
     * parse is retried on the next call.
     */
    public final JSONObject getJson() {
        if (resultAsJSONObj != null) return resultAsJSONObj;
        try {
            resultAsJSONObj = new JSONObject(toString());
        } catch (JSONException e) {
            Log.e(ApiHelper.TAG, "Error parsing JSON", e);
        }
        return resultAsJSONObj;
    }

    public final JSONArray getJsonArray() {

        if (resultAsJSONArr != null) return resultAsJSONArr;
        try {
            resultAsJSONArr = new JSONArray(toString());
        } catch (JSONException e) {
            Log.e(ApiHelper.TAG, "Error parsing JSON", e);
        }
        return resultAsJSONArr;
    }

    public final boolean isSuccess() {
        return error == null;
    }

    public final long getAgeMillis() {
        return System.currentTimeMillis() - timestamp;
    }

    @Override
    public final String toString() {
        if (resultAsText != null) return resultAsText;

        // A null body, as in error responses, returns "" like an empty one.
        if (body == null || body.length <= 0) {
            // An empty result is not memoised, so later calls re-check the body.
            return "";
        } else {
            try {
                resultAsText = new String(this.body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(ApiHelper.TAG, "Error", e);
            }
        }
        return resultAsText;
    }
}
