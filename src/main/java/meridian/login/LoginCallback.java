package meridian.login;

/**
 * Handle one time login callbacks.
 * {@link #onSessionReady(Session)} and {@link #onError(Exception)} are called
 * on the UI thread when the login process finishes.  Only one of onSessionReady
 * or onError gets called.
 */
public interface LoginCallback
{
    /**
     * Handle a successful login complete notification from the {@link LoginManager}
     * on the UI thread.
     *
     * @param session use the session to access the user profile information.
     */
    void onSessionReady(Session session);

    /**
     * Handle an error.
     *
     * @param error the error that occurred.
     */
    void onError(Exception error);

    /**
     * Notifies the listener that the access revocation request has completed regardless of success or failure.
     */
    void onComplete();
}
