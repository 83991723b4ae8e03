/*
 * Shows one full-width image, 180 dp tall, of the organization drawable. Center crop scales it to
 * cover the whole box and trims whatever spills over.
 */
package meridian.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.widget.LayoutHelper;

public final class OrganizationFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutHelper dimens = new LayoutHelper(getActivity());
    ImageView header = new ImageView(getActivity());

    // dpToPx turns the 180 dp height into pixels for the screen density.
    header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimens.dpToPx(180)));
    header.setScaleType(ImageView.ScaleType.CENTER_CROP);
    header.setImageResource(DrawableIds.organization);

    return header;
  }
}
