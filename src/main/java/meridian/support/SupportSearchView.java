/*
 * Adapts the platform SearchView to the app's own listener interfaces by wrapping each one in the
 * matching platform listener and passing its return value through. It also looks up the inner
 * query field by its framework resource name. That lets callers reach the field and show or hide
 * the keyboard through setImeVisibility.
 */
package meridian.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

/**
 * The platform search view, taking the app's own listener types and exposing its query field.
 */
public class SupportSearchView extends SearchView {
    public final AutoCompleteTextView queryTextView;

    public SupportSearchView(Context context) {
        super(context);
        // The framework id is resolved by name at run time through getIdentifier, then the view is
        // cast to AutoCompleteTextView.
        this.queryTextView = (AutoCompleteTextView) findViewById(
                getResources().getIdentifier("android:id/search_src_text", null, null));
    }

    public void setOnQueryTextListener(final QueryTextListener listener) {
        // The wrapper calls listener directly, so listener must not be null.
        super.setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public void setOnSuggestionListener(final SuggestionListener listener) {
        super.setOnSuggestionListener(new OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Selecting a suggestion with the keyboard or by focus never reaches the listener,
                // so the platform default applies; only clicks are passed on.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return listener.onSuggestionClick(position);
            }
        });
    }

    public void setOnCloseListener(final CloseListener listener) {
        super.setOnCloseListener(new OnCloseListener() {
            @Override
            public boolean onClose() {
                return listener.onClose();
            }
        });
    }

    public void setViewBackground(Drawable background) {
        setBackground(background);
    }

    public void setImeVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            // Focus goes to the query field first, because the keyboard is shown for that view.
            // Hiding uses the window token, so it works whichever view has focus.
            this.queryTextView.requestFocus();
            imm.showSoftInput(this.queryTextView, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
