/*
 * Runs a logout for a session in the background, then tells a callback that the request has
 * finished. The execute parameters must be the Session followed by a Context, as
 * LoginManager.revokeAccess passes them.
 */
package meridian.login;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

final class LoadSessionTask extends AsyncTask
{
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------
    final Object        argument;
    final LoginCallback callback;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------
    LoadSessionTask(LoginCallback listener)
    {
        callback = listener;
        // This task never sets argument to anything but null.
        argument = null;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
    @Override protected final Object doInBackground(Object... params)
    {
        // Login and IO errors are only logged, so onComplete fires whether or not the logout
        // succeeded.
        try
        {
            ((Session) params[0]).logout((Context) params[1]);
        }
        catch (LoginException e)
        {
            Log.e("Meridian Login Handler", "Error", e);
        }
        catch (IOException e)
        {
            Log.e("Meridian Login Handler", "Error", e);
        }
        return null;
    }

    @Override protected final void onPostExecute(Object result)
    {
        if (callback != null)
            callback.onComplete();
    }
}
