/*
 * Brings a session into a usable state in the background, by fetching the profile, refreshing
 * access or logging in with stored credentials, then reports to a login callback on the UI thread.
 * LoginManager.updateSession fills in the fields and adds the task to loginTasks before it runs,
 * and the task removes itself when it finishes or is cancelled. Each finished run refreshes device
 * info and sends a local session update broadcast, whether or not it succeeded.
 */
package meridian.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

import meridian.app.StringIds;
import meridian.util.DeviceInfo;

final class SessionUpdateTask extends AsyncTask
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------
    LoginCallback listener;
    Session session;
    Context context;
    Exception error = null;
    Object argument;

    //------------------------------------------------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------------------------------------------------
    SessionUpdateTask()
    {

    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------
    @Override protected final Object doInBackground(Object[] params)
    {
        return runLogin();
    }

    @Override protected final void onCancelled(Object result)
    {
        synchronized (LoginManager.loginTasks)
        {
            LoginManager.loginTasks.remove(this);
        }
    }

    @Override protected final void onPostExecute(Object result)
    {
        Session  session = (Session) result;
        synchronized (LoginManager.loginTasks)
        {
            LoginManager.loginTasks.remove(this);
        }
        DeviceInfo.refresh(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.meridian.session_update"));
        // The else pairs with the inner if, so onError runs only when a listener exists;
        // onSessionReady needs a session that no longer needs a refresh.
        if (listener != null)
            if (session != null && !session.needsRefresh())
                listener.onSessionReady(session);
            else listener.onError(error);
    }

    private Session runLogin()
    {
        Log.d("LOGIN", "Starting update task");
        if (listener == null || session == null || context == null)
        {
            error = new Exception("Invalid Update Task Paramaters!");
            return null;
        }

        int tries = 0;
        boolean complete = false;
        // Each pass re-reads the session state, so after a partial success, such as a refresh that
        // worked before a failed profile fetch, the next pass takes the shorter path.
        while (!complete)
        {
            try
            {
              if (isCancelled()) return session;
              if (!session.needsRefresh()) return session;
              // Paths are tried from cheapest to costliest: valid access needs only the profile,
              // then a refresh token, then stored credentials; with none of these the run fails
              // with the invalid-login message.
              if (session.isAccessValid())
              {
                  session.fetchProfile(context);
              }
              else if (session.hasRefreshToken())
              {
                  session.refreshAccess(context);
                  session.fetchProfile(context);
              }
              else if (session.hasCredentials())
              {
                  session.loginWithPassword(context);
                  session.fetchProfile(context);
              }
              else throw new LoginException(context.getString(StringIds.mr_invalid_login), 0);
              complete = true;
            }
            catch (LoginException e)
            {
                error = e;
                Log.d("Meridian Login Handler", e.getLocalizedMessage(), e);
                // A LoginException ends the run at once, with no retry.
                return session;
            }
            catch (IOException e)
            {
                error = e;
                Log.d("Meridian Login Handler", e.getLocalizedMessage(), e);
                // tries counts 0 to 4 across IO failures, and the fifth IOException ends the loop,
                // so there are at most five attempts; the last error is what onError receives.
                if (tries++ >= 4) complete = true;
            }
        }
        return session;
    }
}
