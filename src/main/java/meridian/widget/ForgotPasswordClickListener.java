/*
 * Forwards a click on the forgot-password link to LoginView's listener, passing the link's URI and
 * its label as a string; a null listener makes clicks do nothing.
 */
package meridian.widget;

import android.view.View;

final class ForgotPasswordClickListener implements android.view.View.OnClickListener {
    final LoginView loginView;

    ForgotPasswordClickListener(LoginView loginView) {
        this.loginView = loginView;
    }

    public final void onClick(View view) {
        if (loginView.listener != null) {
            loginView.listener
             .onLinkClick(loginView.forgotPasswordLink.getLink(), String
                  .valueOf(loginView.forgotPasswordLink.getText()));
        }
    }
}
