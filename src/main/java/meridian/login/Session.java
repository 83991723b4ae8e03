/*
 * Keeps one account's login state: the password and refresh-token grants, bearer-authorized
 * profile and inbox-count fetches, and logout, all sent as form-encoded POSTs through postRequest.
 * Successful login, refresh, profile and inbox calls write the whole object to a per-account file
 * in the app cache directory with Java serialization. restore reads that file back and reattaches
 * the transient Account. The usual order is setCredentials, then loginWithPassword, then
 * needsRefresh and refreshAccess to renew the token, with fetchProfile and fetchInbox sending
 * accessToken as the bearer. Errors reach callers as LoginException carrying the HTTP code or 0,
 * and some paths clear tokens or profile data first.
 */
package meridian.login;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meridian.app.StringIds;
import meridian.model.AppConfig;
import meridian.util.DeviceInfo;
import meridian.util.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * save serializes the object as a whole; the transient fields (credentials, account, image) are
 * not written and come back null after loadFromCache.
 */
public final class Session implements Serializable {
    /**
     * Minimum age of the last token grant or profile fetch before needsRefresh asks for a renewal:
     * 30 seconds in debug builds, otherwise 120 seconds (120000 ms).
     */
    private static final int REFRESH_INTERVAL_SECONDS = meridian.util.AppConfig.debug ? 30 : 2 * 60;
    /**
     * The credentials are held only between setCredentials and loginWithPassword, which nulls both
     * before sending; being transient, they never reach the cache file.
     */
    private transient String username = null;
    private transient String password = null;
    public transient Account account = null;

    /**
     * Names the cache files (accountId_hash) and must be non-null, since equals and hashCode call
     * methods on it.
     */
    public String accountId = null;
    /**
     * Site id the cached profile belongs to; loadFromCache drops the profile data when this is
     * null or differs from the current site id.
     */
    public String appId = null;

    public String name = "";
    public String info = "";
    public String badge = "";
    /**
     * Link objects from the profile's links array; this stays null when the server sends no array
     * or an empty one.
     */
    public List links = null;
    public transient Uri image = null;
    /**
     * Null until fetchInbox succeeds; hasNoInbox reports exactly this null state.
     */
    public String inboxCount = null;

    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Epoch milliseconds after which isAccessValid fails; zero means cleared or never set.
     */
    private long accessExpiry = 0;
    /**
     * Epoch milliseconds of the last token grant or profile fetch; needsRefresh measures age from
     * it, and zero forces a refresh.
     */
    private long accessTime = 0;

    /**
     * Passing nulls to setCredentials leaves both credentials null and appId untouched, so a new
     * session starts with appId null.
     */
    public Session(Account account) {
        accountId = account.accountId;
        this.account = account;
        setCredentials((String) null, (String) null);
    }

    /**
     * opt yields JSONObject.NULL for a JSON null, whose toString is "null"; that and the literal
     * string "null" both map to "", as does a missing key. Other values become their text, e.g. 5
     * gives "5".
     */
    private static String getJsonString(JSONObject json, String name) {
        Object value = json.opt(name);
        String str = value != null ? value.toString() : "";
        return str.equals("null") ? "" : str;
    }

    /**
     * A deserialized session has no account because the field is transient, so the caller's
     * account is reattached here. Returns null when no cache file exists or it cannot be read.
     */
    static Session restore(Account account, Context context) {
        Session session = loadFromCache(account.accountId, context);
        if (session != null) {
            session.account = account;
        }
        return session;
    }

    /**
     * Returns null for a null url; the callers that read .body check their endpoint first.
     */
    private static Response postRequest(String postBody, Uri url, String bearerToken) throws IOException {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setDefaultUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            // The Authorization header is sent only for a non-empty token; the login, refresh and
            // logout calls pass null.
            if (bearerToken != null && bearerToken.length() > 0) {
                connection.setRequestProperty("Authorization", String.format(Locale.US, "Bearer %s", bearerToken));
            }
            connection.setRequestProperty("Accept-Language", meridian.util.AppConfig.getLanguage());

            // The length is counted with the platform default charset, the same one the
            // PrintWriter encodes with, so the declared size matches the bytes written.
            connection.setFixedLengthStreamingMode(postBody.getBytes().length);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(postBody);
            out.close();

            String errorString = null;
            // For status 400 and above the body is read from the error stream first, because
            // HttpURLConnection throws from getInputStream on such codes.
            if (connection.getResponseCode() >= 400) {
                errorString = StreamUtils.readToString(connection.getErrorStream());
            }

            // Fall back to the error body when the regular stream is empty or unreadable.
            String responseString;
            try {
                responseString = StreamUtils.readToString(connection.getInputStream());
                if (responseString == null || responseString.length() <= 0) {
                    responseString = errorString;
                }
            } catch (IOException e) {
                responseString = errorString;
            }

            // Callers read body and the HTTP code from the Response; the body is already a String
            // when disconnect runs in finally.
            return new Response(responseString, connection.getResponseCode(), ResponseStatus.STATUS_ERROR);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Deletes every file in the session cache directory whose name starts with accountId_, which
     * covers any name save used, since its hash suffix changes.
     */
    private static void clearCache(String accountId, Context context) {
        File cacheDir = sessionCacheDir(context);
        String prefix = accountId + "_";
        File[] cacheFiles = cacheDir.listFiles(new CacheFileFilter(prefix));
        for (File f : cacheFiles) {
            f.delete();
        }
    }

    /**
     * Reads the first file matching accountId_. save deletes earlier matches before writing, so
     * this is normally the latest copy. An empty listing yields null, and so do read or class
     * errors, which are printed.
     */
    private static Session loadFromCache(String accountId, Context context) {
        File cacheDir = sessionCacheDir(context);
        String prefix = accountId + "_";
        File[] cacheFiles = cacheDir.listFiles(new CacheFileFilterAlt(prefix));

        if (cacheFiles.length > 0) {
            try {
                InputStream fileIn = new FileInputStream(cacheFiles[0]);
                InputStream buffer = new BufferedInputStream(fileIn);
                ObjectInput input = new ObjectInputStream(buffer);

                try {
                    Session session = (Session) input.readObject();
                    // A session saved under another app id keeps its tokens but loses profile
                    // data. A session whose appId is null is treated as saved under another app id.
                    if (AppConfig.getInstance() != null && AppConfig.getInstance().site != null && session != null && (session.appId == null || !session.appId.equals(AppConfig.getInstance().site.siteId))) {
                        Log.d("LOGIN", "Data cleared due to app id mismatch v2");
                        session.clearData();
                    }
                    return session;
                }
                finally {
                    // Closing the object stream also closes the buffered and file streams beneath
                    // it, on the return path as well.
                    input.close();
                }

            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Guard used by logout, refreshAccess and fetchProfile. With no account or login URL it wipes
     * profile and tokens in memory, leaves the cache file in place, and throws with code 0, which
     * the 400 handlers ignore.
     */
    private void ensureLoginSupported(Context context) throws LoginException {
        if (account == null || account.loginUrl == null) {
            Log.d("LOGIN", "Data cleared due to lack of an org.");
            clearData();
            clearTokens();
            throw new LoginException(context.getString(StringIds.mr_no_login_support), 0);
        }
    }

    /**
     * Returns the meridian_session_cache folder under the app cache directory, creating it on
     * first use.
     */
    private static File sessionCacheDir(Context context) {
        File cacheDir = new File(context.getCacheDir(), "meridian_session_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        return cacheDir;
    }


    /**
     * Drops both tokens but leaves profile data; isLoggedOut becomes true once credentials are
     * also absent.
     */
    private void clearTokens() {
        clearAccess();
        refreshToken = null;
    }

    /**
     * The refresh token is kept, so isAccessValid turns false while refreshAccess can still run;
     * the zero accessTime also makes needsRefresh true.
     */
    private void clearAccess() {
        Log.d("LOGIN", "-------Access cleared");
        accessToken = null;
        accessTime = 0;
        accessExpiry = 0;
    }

    /**
     * Hands out the token only while it is non-empty and unexpired, so callers get null rather
     * than a stale token.
     */
    public final String getAccessToken() {
        return (accessToken != null && accessToken.length() > 0 && isAccessValid()) ? accessToken : null;
    }

    /**
     * Profile data and both tokens end up cleared on every path, because ensureLoginSupported
     * clears them itself before throwing. The server's reply is ignored: the method returns true
     * unless an exception escapes.
     */
    public final boolean logout(Context context) throws IOException, LoginException {
        // Tokens and the cache are cleared whether or not the revoke request succeeds.

        ensureLoginSupported(context);
        clearData();
        try {
            // With no access token there is nothing to revoke and no request is made; a null
            // logoutUrl also makes postRequest return null without sending anything.
            if (accessToken != null) {
                String postBody = String.format(Locale.US, "token=%s&device_id=%s&app_id=%s", Uri.encode(accessToken),
                    Uri.encode(DeviceInfo.getDeviceId(context).toString()), AppConfig.getInstance().site.siteId);

                postRequest(postBody, account.logoutUrl, null);
            }
        } finally {
            // Runs even when the revoke request throws or there is no token to revoke, so the
            // tokens and cached file are dropped locally either way.
            clearTokens();

            clearCache(accountId, context);
        }

        return true;
    }

    /**
     * Empty strings count as missing. With both values present it sets appId to the current site
     * id ("" when the config or site is absent) and returns true. Otherwise it drops the password,
     * keeps the username and returns false; e.g. ("user", "") leaves username "user" and password
     * null.
     */
    final boolean setCredentials(String username, String password) {
        this.password = password == null || password.length() <= 0 ? null : password;
        this.username = username == null || username.length() <= 0 ? null : username;

        if (this.username != null && this.password != null) {
            if (AppConfig.getInstance() == null || AppConfig.getInstance().site == null) {
                this.appId = "";
            } else {
                this.appId = AppConfig.getInstance().site.siteId;
            }
            return true;
        }

        this.password = null;
        return false;
    }

    /**
     * Compares the stored expiry with the wall clock; a token whose expiry is 0 is never valid.
     */
    public final boolean isAccessValid() {
        return accessToken != null && accessExpiry > System.currentTimeMillis();
    }

    /**
     * Exchanges the refresh token for a new access token. ensureLoginSupported guarantees a login
     * URL, so postRequest cannot return null here. Unlike loginWithPassword, a failure here leaves
     * the existing tokens in place.
     */
    public final boolean refreshAccess(Context context) throws LoginException, IOException {
        ensureLoginSupported(context);
        if (!hasRefreshToken()) {
            throw new LoginException("No refresh token.", 0);
        }

        String postBody = String.format(Locale.US, "client_id=%s&grant_type=refresh_token&refresh_token=%s&device_id=%s",
                "meridian", this.refreshToken, DeviceInfo.getDeviceId(context));

        Response loginResponse = postRequest(postBody, account.loginUrl, null);

        if (loginResponse.body != null && loginResponse.body.length() > 0) {
            try {
                JSONObject json = new JSONObject(loginResponse.body);
                // An error field wins over a token in the same body. The message is
                // error_description unless that is missing or the text "null"; otherwise the
                // localized failure string is used. The code is the HTTP status.
                if (json.has("error") || json.has("error_description")) {
                    throw new LoginException(json.has("error_description") && !json.getString("error_description").equalsIgnoreCase("null") ? json.getString("error_description") : context.getString(StringIds.mr_failed_login_message), loginResponse.code);
                }

                // Only a bearer token_type, in any letter case, is accepted; anything else counts
                // as a bad server response.
                if (json.has("access_token") && json.has("token_type") && json.getString("token_type").equalsIgnoreCase("bearer")) {
                    this.accessToken = json.getString("access_token");
                    this.accessTime = System.currentTimeMillis();
                    // If the server leaves out refresh_token, the old one is kept.
                    this.refreshToken = json.optString("refresh_token", this.refreshToken);
                    // expires_in is in seconds and defaults to 7200; e.g. 3600 received at time T
                    // gives accessExpiry T + 3,600,000 ms.
                    this.accessExpiry = System.currentTimeMillis() + json.optLong("expires_in", 7200L) * DateUtils.SECOND_IN_MILLIS;
                    save(context);
                } else {
                    throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), loginResponse.code);
                }
            } catch (JSONException e) {
                throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), loginResponse.code);
            }
        } else {
            throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), loginResponse.code);
        }

        return true;
    }


    /**
     * A refresh token can be present while the access token has expired; that is the state
     * refreshAccess needs.
     */
    final boolean hasRefreshToken() {
        return refreshToken != null;
    }

    /**
     * Unlike fetchProfile, this checks only inboxCountUrl and not the login URL. It sends the
     * stored access token as is, and a null token means no Authorization header is sent.
     */
    public final boolean fetchInbox(Context context) throws LoginException, IOException {
        if (account == null || account.inboxCountUrl == null) {
            throw new LoginException(context.getString(StringIds.mr_no_login_support), 0);
        }

        String postBody = String.format(Locale.US, "app_id=%s&device_id=%s",
                AppConfig.getInstance() != null ? AppConfig.getInstance().site.siteId : "", DeviceInfo.getDeviceId(context));

        try {
            Response inboxResponse = postRequest(postBody, account.inboxCountUrl, accessToken);

            if (inboxResponse.body != null && inboxResponse.body.length() > 0) {
                final JSONObject json = new JSONObject(inboxResponse.body);
                if (json.has("error") || json.has("error_description")) {
                    throw new LoginException(json.has("error_description") && !json.getString("error_description").equalsIgnoreCase("null") ? json.getString("error_description") : context.getString(StringIds.mr_failed_login_message), inboxResponse.code);
                }

                // A missing inbox_count becomes "" rather than null, so hasNoInbox turns false
                // after any successful fetch.
                inboxCount = getJsonString(json, "inbox_count");

                save(context);
            } else {
                throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), inboxResponse.code);
            }

        } catch (JSONException e) {
            throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), 0);
        } catch (IOException e) {
            Log.d("LOGIN", "access cleared bad server response IO");
            throw e;
        } catch (LoginException e) {
            Log.d("LOGIN", "access cleared bad server response: " + e.getLocalizedMessage());
            // This catch also receives the LoginExceptions thrown inside the try. Only an HTTP 400
            // clears the access token, which makes the next needsRefresh true; JSON failures carry
            // code 0 and keep the token.
            if (e.errorCode == 400) {
                clearAccess();
            }
            throw e;
        }

        return true;
    }

    /**
     * This is false once setCredentials has returned false, because the password is then null;
     * loginWithPassword also nulls both values before sending.
     */
    final boolean hasCredentials() {
        return this.username != null && this.username.length() > 0
                && this.password != null && this.password.length() > 0;
    }

    /**
     * Replaces the profile fields from the user-info endpoint. A call that fails before clearData,
     * for example on an error field or an empty body, leaves the old profile in place.
     */
    public final boolean fetchProfile(Context context) throws LoginException, IOException {
        ensureLoginSupported(context);
        if (account.userInfoUrl == null) {
            throw new LoginException(context.getString(StringIds.mr_no_login_support), 0);
        }

        String postBody = String.format(Locale.US, "app_id=%s&device_id=%s",
                AppConfig.getInstance() != null ? AppConfig.getInstance().site.siteId : "", DeviceInfo.getDeviceId(context));
        try {
            Response userResponse = postRequest(postBody, account.userInfoUrl, accessToken);

            if (userResponse.body != null && userResponse.body.length() > 0) {
                final JSONObject json = new JSONObject(userResponse.body);
                if (json.has("error") || json.has("error_description")) {
                    throw new LoginException(json.has("error_description") && !json.getString("error_description").equalsIgnoreCase("null") ? json.getString("error_description") : context.getString(StringIds.mr_failed_login_message), userResponse.code);
                }

                // clearData also nulls the credentials and zeroes accessTime; accessTime is set
                // again below.
                clearData();

                // appId is set again so that loadFromCache keeps this profile while the site id
                // stays the same.
                if (AppConfig.getInstance() != null && AppConfig.getInstance().site != null) {
                    appId = AppConfig.getInstance().site.siteId;
                }
                if (appId == null) {
                    appId = "";
                }

                name = getJsonString(json, "name");
                info = getJsonString(json, "info");
                badge = getJsonString(json, "badge");
                // image is transient, so it is not stored in the cache file and is null after a
                // restore.
                image = json.has("image") ? Uri.parse(getJsonString(json, "image")) : null;

                JSONArray jsonLinks = json.optJSONArray("links");
                if (jsonLinks != null && jsonLinks.length() > 0) {
                    links = new ArrayList(jsonLinks.length());
                    for (int i = 0; i < jsonLinks.length(); ++i) {
                        links.add(new Link(jsonLinks.optJSONObject(i)));
                    }
                }

                // Resetting accessTime marks a fresh fetch, so needsRefresh stays false for the
                // next interval while the token is valid.
                accessTime = System.currentTimeMillis();

                save(context);
            } else {
                throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), userResponse.code);
            }

        } catch (JSONException e) {
            Log.d("LOGIN", "access cleared bad server response");
            throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), 0);
        } catch (IOException e) {
            Log.d("LOGIN", "access cleared bad server response IO");
            throw e;
        } catch (LoginException e) {
            Log.d("LOGIN", "access cleared bad server response: " + e.getLocalizedMessage());
            // Same handling as fetchInbox: only an HTTP 400 from the server clears the access
            // token.
            if (e.errorCode == 400) {
                clearAccess();
            }
            throw e;
        }

        return true;
    }

    /**
     * True when the token is invalid or accessTime is older than the interval. With the 120 s
     * interval, a fetch at T makes this true after T + 120000 ms; an accessTime of 0 makes it true
     * at once.
     */
    public final boolean needsRefresh() {
        return !isAccessValid() || (java.lang.System.currentTimeMillis() - accessTime) > REFRESH_INTERVAL_SECONDS * DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * Performs the password grant. Unlike ensureLoginSupported, a missing login URL here clears
     * profile data but not the tokens.
     */
    public final boolean loginWithPassword(Context context) throws LoginException, IOException {
        if (account == null || account.loginUrl == null) {
            clearData();
            throw new LoginException(context.getString(StringIds.mr_no_login_support), 0);
        }

        if (!hasCredentials()) {
            throw new LoginException(context.getString(StringIds.mr_bad_user_or_pass), 0);
        }

        String postBody = String.format(Locale.US, "client_id=%s&grant_type=password&username=%s&password=%s&device_id=%s",
                Uri.encode("meridian"), Uri.encode(this.username), Uri.encode(this.password), Uri.encode(DeviceInfo.getDeviceId(context).toString()));

        // The credentials are wiped before the request, so any retry needs a new setCredentials
        // call; the encoded copies live only in postBody.
        username = null;
        password = null;

        try {
            Response loginResponse = postRequest(postBody, account.loginUrl, null);

            if (loginResponse.body != null && loginResponse.body.length() > 0) {

                final JSONObject json = new JSONObject(loginResponse.body);

                if (json.has("error") || json.has("error_description")) {
                    throw new LoginException(json.has("error_description") && !json.getString("error_description").equalsIgnoreCase("null") ? json.getString("error_description") : context.getString(StringIds.mr_failed_login_message), loginResponse.code);
                }

                if (json.has("access_token") && json.has("token_type") && json.getString("token_type").equalsIgnoreCase("bearer")) {
                    this.accessToken = json.getString("access_token");
                    this.accessTime = System.currentTimeMillis();
                    // A missing refresh_token leaves none, so hasRefreshToken turns false and a
                    // later refreshAccess throws.
                    this.refreshToken = json.optString("refresh_token", null);
                    long timestamp = java.lang.System.currentTimeMillis();
                    this.accessExpiry = timestamp + json.optLong("expires_in", 7200L) * DateUtils.SECOND_IN_MILLIS;

                    save(context);
                } else {
                    throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), loginResponse.code);
                }

            } else {
                throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), loginResponse.code);
            }

        } catch (JSONException e) {
            // Every failure path drops both tokens, so a failed login leaves no access or refresh
            // token behind.
            clearTokens();
            throw new LoginException(context.getString(StringIds.mr_bad_login_server_response), 0);
        } catch (LoginException e) {
            clearTokens();
            throw e;
        } catch (IOException e) {
            clearTokens();
            throw e;
        }

        return true;
    }

    /**
     * Compares the tokens, expiry, account and profile fields, but not appId, inboxCount or
     * accessTime. hashCode uses the same field set, so equal sessions hash alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Session session = (Session) o;

        if (accessExpiry != session.accessExpiry) return false;
        if (accessToken != null ? !accessToken.equals(session.accessToken) : session.accessToken != null)
            return false;
        if (badge != null ? !badge.equals(session.badge) : session.badge != null) return false;
        if (name != null ? !name.equals(session.name) : session.name != null) return false;
        if (!accountId.equals(session.accountId)) return false;
        if (refreshToken != null ? !refreshToken.equals(session.refreshToken) : session.refreshToken != null)
            return false;
        if (image != null ? !image.equals(session.image) : session.image != null) return false;
        if (info != null ? !info.equals(session.info) : session.info != null) return false;
        if (links != null ? !links.equals(session.links) : session.links != null) return false;

        return true;
    }

    /**
     * Deletes the account's old cache files, then writes a new one named accountId_hashCode; e.g.
     * account "7" with hash 42 gives "7_42". IOExceptions are swallowed, and since the old file is
     * already gone, the account then has no cached copy.
     */
    final void save(Context context) {
        clearCache(accountId, context);

        try {
            File cacheFile = new File(sessionCacheDir(context), accountId + "_" + String.valueOf(hashCode()));

            OutputStream fileOut = new FileOutputStream(cacheFile);
            OutputStream buffer = new BufferedOutputStream(fileOut);
            ObjectOutput output = new ObjectOutputStream(buffer);

            try {
                output.writeObject(this);
            } finally {
                // Closing flushes the buffered bytes into the file, on the exception path as well.
                output.close();
            }

        } catch (IOException ignored) {
        }
    }

    /**
     * True only with no access token, no refresh token and no stored credentials.
     */
    public final boolean isLoggedOut() {
        return this.accessToken == null && this.refreshToken == null && !hasCredentials();
    }

    /**
     * Clears the credentials and profile fields but keeps both tokens. Zeroing accessTime makes
     * needsRefresh true. The "" appId counts as a mismatch in loadFromCache unless the site id is
     * also "".
     */
    public final void clearData() {
        Log.d("LOGIN", "-------Data cleared");
        this.appId = "";
        this.username = null;
        this.password = null;
        this.badge = "";
        this.name = "";
        this.image = null;
        this.info = "";
        this.inboxCount = null;
        this.links = null;
        this.accessTime = 0;
    }

    /**
     * Also true for a new session and after clearData, which both leave inboxCount null.
     */
    public final boolean hasNoInbox() {
        return inboxCount == null;
    }

    /**
     * Uses the standard 31-multiplier combination and folds the long expiry by XORing its high and
     * low 32 bits. The result also names the cache file in save, so a change in any of these
     * fields gives a new file name.
     */
    @Override
    public final int hashCode() {
        int result = accountId.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (info != null ? info.hashCode() : 0);
        result = 31 * result + (badge != null ? badge.hashCode() : 0);
        result = 31 * result + (links != null ? links.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (accessToken != null ? accessToken.hashCode() : 0);
        result = 31 * result + (refreshToken != null ? refreshToken.hashCode() : 0);
        result = 31 * result + (int) (accessExpiry ^ (accessExpiry >>> 32));
        return result;
    }
}
