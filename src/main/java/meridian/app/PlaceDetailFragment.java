/*
 * Detail screen for one place. It builds a PlaceCardView2 and wires its buttons to the listener
 * classes for favourite, launch, map, directions and phone. newInstance stores the place both in a
 * field and in the arguments bundle, so a fragment re-created without the field can restore it.
 * Buttons whose data is missing are hidden instead of wired.
 */
package meridian.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import meridian.model.Site;

public final class PlaceDetailFragment extends Fragment {

  PlaceSelectionListener listener;
  PlaceCardView2 detailView;
  Site place;

  public static PlaceDetailFragment newInstance(PlaceSelectionListener listener, Site place) {
    PlaceDetailFragment instance = new PlaceDetailFragment();
    instance.listener = listener;
    instance.place = place;
    Bundle args = new Bundle();
    // The key must match the one read in onCreateView, and Site must be Serializable to go into
    // the bundle.
    args.putSerializable("meridian.AppInfo", place);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Re-created by the system, the fragment takes its place from the arguments and its listener
    // from the activity that shows it.
    if (place == null) {
      place = (Site) getArguments().getSerializable("meridian.AppInfo");
      listener = (PlaceSelectionListener) getActivity();
    }
    detailView = new PlaceCardView2(getActivity());
    detailView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    detailView.getTitleView().setText(place.name);
    detailView.location = new LatLng(place.latitude, place.longitude);
    detailView.getAddressView().setText(place.address);
    detailView.setTheme(place.theme);

    if (place.address != null && place.address.length() > 0)
      detailView.getAddressView().setText(place.address);
    else
      detailView.getAddressView().setVisibility(View.GONE);

    // When an organization id is set, the favourite button is hidden; otherwise it starts from the
    // stored favourite state.
    if (AppConfig.organizationId.length() > 0)
      detailView.getFaveButton().setVisibility(View.GONE);
    else {
      detailView.getFaveButton().setSelected(PlaceCatalog.isFavorite(place, getActivity().getApplication()));
      detailView.getFaveButton().setOnClickListener(new FaveClickListener(this));
    }

    detailView.getLaunchButton().setOnClickListener(new LaunchClickListener(this));
    detailView.getMapButton().setOnClickListener(new MapClickListener(this));

    // Directions are hidden only when there is no address and at least one coordinate is exactly
    // 0; e.g. no address with latitude 0 and longitude 10 still hides them.
    if ((place.address == null || place.address.length() <= 0) && (place.latitude == 0.0d || place.longitude == 0.0d)) {
      detailView.getDirectionsButton().setVisibility(View.GONE);
    } else
      detailView.getDirectionsButton().setOnClickListener(new MapDirectionsListener(this));

    // A null or empty number hides the phone button; otherwise the button shows the number and
    // gets a PhoneClickListener.
    if (place.phone == null || place.phone.length() <= 0)
      detailView.getPhoneButton().setVisibility(View.GONE);
    else {
      detailView.getPhoneButton().setText(place.phone);
      detailView.getPhoneButton().setOnClickListener(new PhoneClickListener(this));
    }

    return detailView;
  }


}
