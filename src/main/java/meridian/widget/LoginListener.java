/*
 * Callbacks LoginView raises for link, item, logout and submit clicks, through one listener.
 */
package meridian.widget;

import android.net.Uri;

import meridian.login.Link;

public interface LoginListener {
    void onItemSelected(Link link);

    void onLinkClick(Uri uri, String title);

    void onLogout();

    void onSubmit(String username, String password);
}
