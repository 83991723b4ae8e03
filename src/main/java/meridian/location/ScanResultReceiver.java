/*
 * Clears the provider's scan-in-progress flag when Wi-Fi scan results arrive and schedules the
 * next scan 2 s later.
 */
package meridian.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScanResultReceiver extends BroadcastReceiver
{
	final ServerLocationProvider provider;
  
    ScanResultReceiver(ServerLocationProvider provider) {
		super();
		this.provider = provider;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
	    provider.scanInProgress = false;
	    provider.scheduleScan();
	}	
}
