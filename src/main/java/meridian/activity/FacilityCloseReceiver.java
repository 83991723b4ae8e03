/*
 * Closes the facility activity it was built with whenever its broadcast arrives, whatever the
 * intent holds.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FacilityCloseReceiver extends BroadcastReceiver {
	final FacilitiesFragment$FacilityActivity activity;
	FacilityCloseReceiver(FacilitiesFragment$FacilityActivity facilityActivity) {
		activity = facilityActivity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
