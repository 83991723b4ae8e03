/*
 * Toggles the favourite button on the place detail view and stores the new state for the
 * fragment's place through PlaceCatalog.
 */
package meridian.app;

import android.view.View;

final class FaveClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    FaveClickListener(PlaceDetailFragment detailfragment) {
        fragment = detailfragment;
    }

    @Override
    public final void onClick(View v) {
        boolean fave = false;
        // The new state is the inverse of the button's current selection, so the button itself
        // holds the current favourite state.
        if (!fragment.detailView.getFaveButton().isSelected()) {
            fave = true;
        }
        fragment.detailView.getFaveButton().setSelected(fave);
        PlaceCatalog.setFavorite(fragment.place, fave, fragment.getActivity().getApplication());
    }
}
