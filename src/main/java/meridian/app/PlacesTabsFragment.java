/*
 * Supplies a fragment whose whole view is a segmented control with three tabs, styled with the app
 * theme's bar background. Segment events go to the listener field, which the owner must set before
 * the view is created. The listener is handed to the control only once, in onCreateView.
 */
package meridian.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import meridian.widget.LayoutHelper;
import meridian.model.AppTheme;

public final class PlacesTabsFragment extends Fragment {

    meridian.view.SegmentListener listener;
    private meridian.view.SegmentedControl tabs;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabs = new meridian.view.SegmentedControl(getActivity(), AppTheme.getInstance(getActivity()));
        // The listener is copied into the control at view creation, so assigning the field later
        // does not reach a control that already exists.
        tabs.setListener(listener);
        // Segments are added in this order: nearby, recent, favorites.
        tabs.addSegment(getString(StringIds.header_nearby));
        tabs.addSegment(getString(StringIds.header_recent));
        tabs.addSegment(getString(StringIds.header_favorites));
        LayoutHelper params = new LayoutHelper(getActivity());
        LayoutHelper.matchParentValue();
        // The bar is full width and 52 tall, converted by LayoutHelper.
        FrameLayout.LayoutParams lp = params.frameParams(MATCH_PARENT, 52);
        tabs.setPadding(10, 12, 10, 12);
        tabs.setLayoutParams(lp);
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable; the NewApi lint suppression covers this branch.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            tabs.setBackgroundDrawable(AppTheme.getInstance(getActivity()).getBarBackground());
        } else {
            tabs.setBackground(AppTheme.getInstance(getActivity()).getBarBackground());
        }
        return tabs;
    }

}
