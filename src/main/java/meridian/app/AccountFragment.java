/*
 * Hosts a LoginView and answers its events. Sign-in and sign-out show a busy state and hand off to
 * LoginManager with this fragment as the callback. The session or error callbacks later clear the
 * busy state or show the error. Link taps open through IntentRouter.
 */
package meridian.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import meridian.activity.IntentRouter;
import meridian.login.Link;
import meridian.login.LoginCallback;
import meridian.login.LoginManager;
import meridian.login.Session;
import meridian.widget.LoginListener;
import meridian.widget.LoginView;

/**
 * The "account" tab of AppView: the organization's sign-in form or the signed-in profile, on a
 * LoginView. Sign-in and sign-out go through LoginManager; links open through IntentRouter.
 */
public final class AccountFragment extends Fragment implements LoginListener, LoginCallback {
    /**
     * Null outside the view's lifetime; the callbacks check it because a login result may arrive
     * after the view is gone.
     */
    private LoginView loginView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginView = new LoginView(getActivity());
        loginView.setListener(this);
        loginView.setUpdating(false);
        return loginView;
    }

    @Override
    public void onDestroyView() {
        // Stops this fragment being a LoginManager listener when its view goes away.
        LoginManager.removeListener(this);
        loginView = null;
        super.onDestroyView();
    }

    /**
     * Shows the current session again (sent by "meridian.app.account_update").
     */
    public void refresh() {
        if (loginView != null) {
            loginView.setUpdating(false);
        }
    }

    private void open(Uri uri) {
        // getActivity is null once the fragment is detached, and nothing is opened then.
        if (uri == null || getActivity() == null) {
            return;
        }
        Intent intent = IntentRouter.uriIntent(getActivity(), uri);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onItemSelected(Link link) {
        if (link != null && link.url != null) {
            open(Uri.parse(link.url));
        }
    }

    @Override
    public void onLinkClick(Uri uri, String title) {
        open(uri);
    }

    @Override
    public void onLogout() {
        loginView.setUpdating(true);
        LoginManager.revokeAccess(getActivity(), this);
    }

    @Override
    public void onSubmit(String username, String password) {
        // The previous error is cleared before a new attempt, and the form stays busy until
        // onSessionReady or onError.
        loginView.setErrorMessage(null);
        loginView.setUpdating(true);
        LoginManager.login(getActivity(), username, password, this, null);
    }

    @Override
    public void onSessionReady(Session session) {
        if (loginView != null) {
            loginView.setErrorMessage(null);
            loginView.setUpdating(false);
        }
    }

    @Override
    public void onError(Exception error) {
        if (loginView != null) {
            // A null error clears the message instead of showing one.
            loginView.setErrorMessage(error != null ? error.getMessage() : null);
            loginView.setUpdating(false);
        }
    }

    @Override
    public void onComplete() {
        // Ends the busy state, the same as an account update does.
        refresh();
    }
}
