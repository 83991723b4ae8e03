/*
 * One listener instance is shared by both login fields and reads their focus through the LoginView
 * it holds.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shared by the login form's two fields: a field that gains focus is scrolled into view, and the
 * keyboard is hidden once neither field has focus.
 */
final class FocusListener implements View.OnFocusChangeListener {
    final LoginView view;

    FocusListener(LoginView loginView) {
        this.view = loginView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The rect is in v's own coordinates and covers all of it, so scrolling parents bring
            // the whole field on screen.
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()));
        } else if (!view.usernameField.hasFocus() && !view.passwordField.hasFocus()) {
            ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
