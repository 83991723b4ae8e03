/*
 * Reports a logout click to LoginView's listener by calling onLogout, and ignores the click when
 * no listener is set.
 */
package meridian.widget;

import android.view.View;

final class LogoutClickListener implements android.view.View.OnClickListener {
    final LoginView loginView;

    LogoutClickListener(LoginView loginView) {
        this.loginView = loginView;
    }

    public final void onClick(View view) {
        if (this.loginView.listener != null) {
            this.loginView.listener.onLogout();
        }
    }
}
