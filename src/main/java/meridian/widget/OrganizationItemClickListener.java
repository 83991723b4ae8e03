/*
 * Reports a click on one session link button to LoginView's listener through onItemSelected,
 * passing the Link fixed at construction; nothing happens without a listener.
 */
package meridian.widget;

import android.view.View;

import meridian.login.Link;

final class OrganizationItemClickListener implements android.view.View.OnClickListener {
    final LoginView loginView;
    final Link item;

    OrganizationItemClickListener(LoginView loginView, Link link) {
        this.loginView = loginView;
        item = link;
    }

    public final void onClick(View view) {
        if (loginView.listener != null) {
            loginView.listener.onItemSelected(item);
        }
    }
}
