/*
 * Click handler that passes the clicked view to the activity's selectLocation.
 */
package meridian.app;

import android.view.View;

final class SelectLocationClickListener implements View.OnClickListener {
    final MeridianActivity activity;

    SelectLocationClickListener(MeridianActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) { activity.selectLocation(view); }
}
