/*
 * Builds a login account from a JSON node, reading its ids, names, labels and endpoint URLs, and
 * attaches a Session that is either restored from saved state or newly created. The endpoint URLs,
 * the login texts and the session are filled in only when the node has a login_url key; otherwise
 * they stay null. Equality and hashing cover the same ten identity and endpoint fields and ignore
 * the session and both inbox URLs.
 */
package meridian.login;

import android.content.Context;
import android.net.Uri;

import meridian.model.AppConfig;

import org.json.JSONObject;

/**
 * Accounts provided by the login plugin
 */
public final class Account
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------
    public final String accountId;
    public String userId;
    public String accountName;
    public String loginText;
    public String loginNameLabel;
    public Session session;
    public Uri inboxUrl                 = null;
    public Uri inboxCountUrl            = null;
    public Uri loginUrl                 = null;
    public Uri logoutUrl                = null;
    public Uri forgotPasswordUrl        = null;
    public Uri createAccountUrl         = null;
    public Uri userInfoUrl              = null;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------
    public Account(JSONObject node, Context context)
    {
        // accountId is final, so both branches must assign it; a null node yields an account whose
        // fields are all null.
        if (node != null)
        {
            // optString with a null fallback gives null rather than an empty string when the key
            // is missing.
            accountId           = node.optString("id", null);
            userId              = node.optString("uid", null);
            accountName         = node.optString("name", null);
            // Without login_url the account has no endpoints, and session stays null until
            // getSession creates one.
            if (node.has("login_url"))
            {
                loginUrl            = parseUrl("login_url", node);
                logoutUrl           = parseUrl("logout_url", node);
                userInfoUrl         = parseUrl("user_info_url", node);
                inboxUrl            = parseUrl("inbox_url", node);
                inboxCountUrl       = parseUrl("inbox_count_url", node);
                forgotPasswordUrl   = parseUrl("forgot_password_url", node);
                createAccountUrl    = parseUrl("create_account_url", node);
                // Unlike the ids above, these use optString without a fallback, so a missing key
                // yields an empty string, not null.
                loginText           = node.optString("login_text");
                loginNameLabel      = node.optString("login_name_label");
                // Restoring needs this account and the context; if nothing is restored a new
                // session is built, so session is non-null once this branch ends.
                session             = Session.restore(this, context);
                if (session == null)
                    session = new Session(this);
            }
        }
        else accountId  = null;
    }

    /**
     * Returns a parsed Uri only when the key is present and its value is non-empty; a missing key,
     * a null value or an empty value all give null.
     */
    private static Uri parseUrl(String name, JSONObject node)
    {
        Uri url = null;
        if (node.has(name))
        {
            String url_string = node.optString(name, null);
            if (url_string != null && url_string.length() > 0)
                url = Uri.parse(url_string);
        }
        return url;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    /**
     * Utility to check if we are currently logged in.
     *
     * @param context
     * @return true if live access token is available and valid, false otherwise.
     */
    public static boolean isLoggedIn(Context context)
    {
        // Checks the organization's session from the global AppConfig, not this account's; with no
        // config or no organization loaded it returns false and touches no session.
        return AppConfig.getInstance() == null || AppConfig.getInstance().organization == null ?
                false : AppConfig.getInstance().organization.getSession(context).isAccessValid();
    }

    /**
     * Get the session object associated with this account.
     *
     * @param context
     * @return the session, or null if none exists and context is null.
     */
    public final Session getSession(Context context)
    {
        // Creates the session lazily, and only when a context is given; with a null context, an
        // account whose session was never set returns null.
        if ((session == null) && (context != null))
            session = new Session(this);
        return session;
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        Account account = (Account) o;

        // Compares the same ten fields that hashCode uses, keeping the two consistent; session,
        // inboxUrl and inboxCountUrl do not affect equality.
        if (createAccountUrl != null ? !createAccountUrl.equals(account.createAccountUrl) : account.createAccountUrl != null)
            return false;
        if (forgotPasswordUrl != null ? !forgotPasswordUrl.equals(account.forgotPasswordUrl) : account.forgotPasswordUrl != null)
            return false;
        if (loginNameLabel != null ? !loginNameLabel.equals(account.loginNameLabel) : account.loginNameLabel != null)
            return false;
        if (loginText != null ? !loginText.equals(account.loginText) : account.loginText != null)
            return false;
        if (loginUrl != null ? !loginUrl.equals(account.loginUrl) : account.loginUrl != null)
            return false;
        if (logoutUrl != null ? !logoutUrl.equals(account.logoutUrl) : account.logoutUrl != null)
            return false;
        if (accountId != null ? !accountId.equals(account.accountId) : account.accountId != null)
            return false;
        if (accountName != null ? !accountName.equals(account.accountName) : account.accountName != null)
            return false;
        if (userId != null ? !userId.equals(account.userId) : account.userId != null)
            return false;
        if (userInfoUrl != null ? !userInfoUrl.equals(account.userInfoUrl) : account.userInfoUrl != null)
            return false;

        return true;
    }

    @Override
    public final int hashCode()
    {
        // Combines the fields that equals checks with the usual multiplier of 31, and a null field
        // contributes 0.
        int result = (accountId != null ? accountId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (accountName != null ? accountName.hashCode() : 0);
        result = 31 * result + (userInfoUrl != null ? userInfoUrl.hashCode() : 0);
        result = 31 * result + (loginUrl != null ? loginUrl.hashCode() : 0);
        result = 31 * result + (logoutUrl != null ? logoutUrl.hashCode() : 0);
        result = 31 * result + (forgotPasswordUrl != null ? forgotPasswordUrl.hashCode() : 0);
        result = 31 * result + (createAccountUrl != null ? createAccountUrl.hashCode() : 0);
        result = 31 * result + (loginText != null ? loginText.hashCode() : 0);
        result = 31 * result + (loginNameLabel != null ? loginNameLabel.hashCode() : 0);
        return result;
    }
}
