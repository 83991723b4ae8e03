/*
 * Runs an inbox fetch for a session off the UI thread, then reports the session to a listener on
 * the UI thread. The caller sets session, context and listener and adds the task to
 * LoginManager.inboxTasks before it runs; the task removes itself from that list when it finishes
 * or is cancelled.
 */
package meridian.login;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

final class InboxUpdateTask extends AsyncTask
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------
    Session             session;
    Context             context;
    Exception           error       = null;
    InboxUpdateListener listener;
    Object              argument;

    //------------------------------------------------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------------------------------------------------
    InboxUpdateTask()
    {

    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------
    @Override protected final Object doInBackground(Object[] params)
    {
        return runUpdate();
    }

    @Override protected final void onCancelled(Object result)
    {
        // Locks the shared list because callers add tasks to it under the same lock.
        synchronized (LoginManager.inboxTasks)
        {
            LoginManager.inboxTasks.remove(this);
        }
    }

    @Override protected final void onPostExecute(Object result)
    {
        Session  session = (Session) result;
        synchronized (LoginManager.inboxTasks)
        {
            LoginManager.inboxTasks.remove(this);
        }
        // The listener hears only of a returned session whose hasNoInbox is false; a failure
        // stored in error is not passed on.
        if (listener != null && session != null && !session.hasNoInbox())
            listener.onInboxUpdated(session);
    }

    private Session runUpdate()
    {
        Log.d("LOGIN", "Starting update inbox task");
        if (listener == null || session == null || context == null)
        {
            error = new Exception("Invalid Update Task Paramaters!");
            return null;
        }

        // A session whose hasNoInbox is already false is returned without a network call.
        if (!session.hasNoInbox())
            return session;

        try
        {
            // Cancellation is checked once, before the fetch starts.
            if (isCancelled()) return session;
            session.fetchInbox(context);
        }
        catch (LoginException e)
        {
            // The session is still returned after a failure, so onPostExecute decides from the
            // session state alone.
            error = e;
            Log.d("Meridian Login Handler", e.getLocalizedMessage(), e);
        }
        catch (IOException e)
        {
            error = e;
            Log.d("Meridian Login Handler", e.getLocalizedMessage(), e);
        }

        return session;
    }
}
