package meridian.login;

/**
 * Handle inbox update notifications from the LoginManager.
 */
public interface InboxUpdateListener
{
    /**
     * Handle an inbox update complete notification from the LoginManager on the UI thread.
     *
     * @param session use the session to access the inbox information.
     */
    void onInboxUpdated(Session session);
}
