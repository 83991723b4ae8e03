/*
 * Copies the typed username and password and hands them to LoginView's listener through onSubmit,
 * passing null for a field whose text is null.
 */
package meridian.widget;

import android.view.View;

final class SubmitClickListener implements android.view.View.OnClickListener {
    final LoginView loginView;

    SubmitClickListener(LoginView loginView) {
        this.loginView = loginView;
    }

    public final void onClick(View view) {
        String userName = null;
        String password = null;
        if ((loginView.listener != null) && (loginView.usernameField != null) && (loginView.passwordField != null)) {
            if (loginView.usernameField.getText() != null) {
                userName = loginView.usernameField.getText().toString();
            }
            if (loginView.passwordField.getText() != null) {
                password = loginView.passwordField.getText().toString();
            }
            // The password is cleared after its text was copied, so the listener still gets it;
            // with no listener, nothing is read or cleared.
            loginView.passwordField.setText("");
            loginView.listener.onSubmit(userName, password);
        }
    }
}
