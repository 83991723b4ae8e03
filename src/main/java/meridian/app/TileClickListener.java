/*
 * Opens the page for a tapped home tile. The clicked view is cast to PlaceCardView, and its item
 * is routed to an intent that the fragment starts.
 */
package meridian.app;

import android.view.View;

import meridian.activity.IntentRouter;
import meridian.model.ListItem;

final class TileClickListener implements View.OnClickListener {
    final HomeFragment fragment;

    TileClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ListItem item = ((PlaceCardView) view).getItem();
        fragment.startActivity(IntentRouter.pageIntent(fragment.getActivity(), item));
    }
}
