/*
 * Launch button handler that passes the fragment's place to its selection listener's
 * onAppSelected.
 */
package meridian.app;

import android.view.View;

final class LaunchClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    LaunchClickListener(PlaceDetailFragment detailfragment) {
        fragment = detailfragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.listener.onAppSelected(fragment.place);
    }
}
