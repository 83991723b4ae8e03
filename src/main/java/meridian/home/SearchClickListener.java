/*
 * Makes the AppView's search button start the host activity's search through onSearchRequested.
 */
package meridian.home;

import android.view.View;

final class SearchClickListener implements View.OnClickListener {
    final AppFragment fragment;

    SearchClickListener(AppFragment appFragment) {
        this.fragment = appFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.getActivity().onSearchRequested();
    }
}
