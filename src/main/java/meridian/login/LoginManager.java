package meridian.login;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import meridian.model.AppConfig;
import meridian.util.AsyncTaskUtils;
import meridian.util.ExecutorMode;

/**
 * Static entry point for login plugin functionality
 */
public final class LoginManager
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Currently executing tasks.
     */
    static final ArrayList<SessionUpdateTask> loginTasks = new ArrayList<SessionUpdateTask>();
    /**
     * Guarded by synchronizing on the list itself; the tasks remove themselves when they finish or
     * are cancelled.
     */
    static final ArrayList<InboxUpdateTask> inboxTasks = new ArrayList<InboxUpdateTask>();

    /**
     * Set when access is revoked and reset by consumeDataCleared; it is read and written without
     * synchronization.
     */
    private static boolean dataCleared = false;

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Initiate an immediate login with a username and password.
     *
     * @param listener handles responses from the login request
     * @param argument this object will be returned with the LoginCallback returning data
     *                   helps differentiate multiple request without a wrapper object
     */
    public static void login(Context context, String userName, String password,
            LoginCallback listener, Object argument)
    {
        // Without an organization there is no session, so the listener gets the error at once on
        // the calling thread instead of on the UI thread.
        if (AppConfig.getInstance() == null || AppConfig.getInstance().organization == null)
        {
            if (listener != null)
                listener.onError(new Exception("No organization loaded."));
        }
        else
        {
            // Credentials are stored on the session first, so the update task can fall back to a
            // password login.
            currentSession().setCredentials(userName, password);

            updateSession(context, listener, argument);
        }
    }

    /**
     * Start a background update of the inbox.
     *
     * @param listener notified when the inbox was updated
     * @param argument object kept with the request
     */
    public static void updateInbox(Context context, InboxUpdateListener listener, Object argument)
    {
        InboxUpdateTask task        = new InboxUpdateTask();
        // The task keeps only the application context, so a long request does not hold on to an
        // activity.
        task.context                = context.getApplicationContext();
        task.session                = currentSession();
        task.listener               = listener;
        task.argument               = argument;
        synchronized (inboxTasks)
        {
            inboxTasks.add(task);
        }

        // Only warns when the argument is a non-application Context; the task still keeps a
        // reference to it for its whole lifetime.
        if (argument instanceof Context)
        {
            Context argCtx = (Context) argument;
            if (argCtx.getApplicationContext() != argument)
                Log.w("Meridian Login Handler", "Beware of using the non application context when making network login calls you might leak your activity or service.");
        }
        // Serial mode queues this update behind other login and inbox tasks instead of running it
        // in parallel with them.
        AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, task, new Void[0]);
    }

    /**
     * Revoke previous access.  This clears all state for the session.
     *
     * @param listener notified when the revocation has completed
     */
    public static void revokeAccess(Context context, LoginCallback listener)
    {
        Session session = currentSession();
        if (session != null)
        {
            // Local state is cleared and saved before the backend logout starts, so the user is
            // logged out locally even if the remote call fails.
            session.clearData();
            dataCleared = true;
            Log.d("LOGIN", "Data cleared due to revoke");
            session.save(context);
            //Make a call to revoke access on the backend.
            AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, new LoadSessionTask(listener), session, context.getApplicationContext());
        }
    }

    /**
     * Start a background login task.
     *
     * @param listener handles responses from the login request
     * @param argument this object will be returned with the LoginCallback returning data
     *                    helps differentiate multiple request without a wrapper object
     */
    public static void updateSession(Context context, LoginCallback listener, Object argument)
    {
        // Does not check whether currentSession() returned null; in that case the task fails on
        // its parameter check and reports an error.
        SessionUpdateTask task      = new SessionUpdateTask();
        task.context                = context.getApplicationContext();
        task.session                = currentSession();
        task.listener               = listener;
        task.argument               = argument;
        synchronized (loginTasks)
        {
            loginTasks.add(task);
        }

        if (argument instanceof Context)
        {
            Context argCtx = (Context) argument;
            if (argCtx.getApplicationContext() != argument)
                Log.w("Meridian Login Handler", "Beware of using the non application context when making network login calls you might leak your activity or service.");
        }
        AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, task, new Void[0]);
    }

    /**
     * Remove a listener from the pending login tasks.
     *
     * @param listener the listener to remove
     */
    public static void removeListener(LoginCallback listener)
    {
        // Compares by reference and removes every pending task with this listener, so none of
        // those tasks will call it back after completing.
        synchronized (loginTasks)
        {
            for (Iterator<SessionUpdateTask> iterator = loginTasks.iterator(); iterator.hasNext(); )
                if (iterator.next().listener == listener)
                    iterator.remove();
        }
    }

    /**
     * Check to see if data was cleared. If true, this also resets the
     * flag to false again until the next data clear.
     *
     * @return true if data was cleared since the last call.
     */
    public static boolean consumeDataCleared()
    {
        // Reads the flag and resets it, so only the first caller after a revoke sees true.
        boolean result = dataCleared;
        dataCleared = false;
        return result;
    }

    /**
     * Return the current session, if available
     *
     * @return current session or null if no organization is loaded
     */
    public static Session currentSession()
    {
        Session session = null;
        if (AppConfig.getInstance() != null && AppConfig.getInstance().organization != null)
        {
            session = AppConfig.getInstance().organization.getSession(AppConfig.getInstance().context);
            // When a site is loaded, the session must belong to that site's account name;
            // otherwise its data is cleared before it is returned.
            if (AppConfig.getInstance() != null && AppConfig.getInstance().site != null)
            {
                if (session.appId == null || !session.appId.equals(AppConfig.getInstance().site.siteId))
                {
                    Log.d("LOGIN", "Data cleared due to app id mismatch");
                    session.clearData();
                }
            }
        }
        return session;
    }
}
