/*
 * A sign-in screen that drives LoginManager and reports the outcome through its result code.
 * Submitting shows progress and starts a login that ends in either onSessionReady or onError.
 * Logging out revokes access, and onComplete then marks the result as closed. The activity
 * registers with LoginManager through the calls it makes, so onDestroy removes it.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import meridian.app.StringIds;
import meridian.login.Account;
import meridian.login.Link;
import meridian.login.LoginCallback;
import meridian.login.LoginManager;
import meridian.login.Session;
import meridian.widget.LoginListener;
import meridian.widget.LoginView;

/**
 * Sign-in screen for pages that need the site account (HostedBrowserActivity, request code 1).
 * Result codes: 3 = signed in, with the "meridian.login.redirect" intent as data; 2 = cancelled;
 * 4 = closed after signing out or while signed in.
 */
public class LoginActivity extends Activity implements LoginListener, LoginCallback {
	public static final int RESULT_LOGGED_IN = 3;
	public static final int RESULT_CANCEL = 2;
	public static final int RESULT_CLOSED = 4;

	LoginView loginView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginView = new LoginView(this);
		loginView.setListener(this);
		setContentView(loginView);
		// The view starts idle; progress is shown only while a login request is running.
		loginView.setUpdating(false);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before teardown so LoginManager no longer calls back into a destroyed
		// activity.
		LoginManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back reports closed if an account is signed in at that moment, and cancelled otherwise.
		setResult(Account.isLoggedIn(this) ? RESULT_CLOSED : RESULT_CANCEL);
		super.onBackPressed();
	}

	@Override
	public final void onSubmit(String username, String password) {
		// The old error is cleared and progress shown before the request, which finishes through
		// onSessionReady or onError.
		loginView.setErrorMessage(null);
		loginView.setUpdating(true);
		LoginManager.login(this, username, password, this, getApplicationContext());
	}

	@Override
	public final void onLogout() {
		// The result becomes RESULT_CLOSED when onComplete runs; the view goes idle at once.
		LoginManager.revokeAccess(this, this);
		loginView.setUpdating(false);
	}

	@Override
	public final void onItemSelected(Link link) {
		// Links with a null or empty url are ignored.
		if (link.url != null && link.url.length() > 0)
			onLinkClick(Uri.parse(link.url), link.title);
	}

	@Override
	public final void onLinkClick(Uri uri, String title) {
		Intent intent = IntentRouter.uriIntent(this, uri);
		// An in-app route is preferred; only a uri with no app intent is opened in the hosted
		// browser.
		startActivity(intent != null ? intent : HostedBrowserActivity.createUrlIntent(this, uri.toString(), title));
	}

	@Override
	public final void onSessionReady(Session session) {
		loginView.setErrorMessage(null);
		loginView.setUpdating(false);
		// The redirect intent from the starting intent is returned as result data; without that
		// extra the data is null.
		setResult(RESULT_LOGGED_IN, (Intent) getIntent().getParcelableExtra("meridian.login.redirect"));
		finish();
	}

	@Override
	public final void onError(Exception error) {
		String message = error != null ? error.getLocalizedMessage() : null;
		// A null error or an empty message falls back to the generic failed-login string.
		loginView.setErrorMessage(message != null && message.length() > 0 ? message : getString(StringIds.mr_failed_login_message));
		loginView.setUpdating(false);
	}

	@Override
	public final void onComplete() {
		setResult(RESULT_CLOSED);
		// Guarded because the view exists only after onCreate.
		if (loginView != null)
			loginView.setUpdating(false);
	}
}
