/*
 * Forwards a click on the create-account link to the login listener as onLinkClick, with the
 * link's URI and its label text; without a listener, nothing happens.
 */
package meridian.widget;

import android.view.View;

final class CreateAccountClickListener implements android.view.View.OnClickListener {
    final LoginView loginView;

    CreateAccountClickListener(LoginView loginView) {
        this.loginView = loginView;
    }

    public final void onClick(View view) {
        if (loginView.listener != null) {
            loginView.listener
             .onLinkClick(loginView.createAccountLink.getLink(), String
                  .valueOf(loginView.createAccountLink.getText()));
        }
    }
}
