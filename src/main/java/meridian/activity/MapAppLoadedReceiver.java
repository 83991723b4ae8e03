/*
 * On a broadcast, shows the configured default map without animation, but only when the host has
 * rendered no map yet or is already on that default, so a map chosen since is kept.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meridian.model.AppConfig;
import meridian.model.MapInfo;

final class MapAppLoadedReceiver extends BroadcastReceiver {
	
	final MapHostFragment host;
	
	MapAppLoadedReceiver(MapHostFragment host) {
		this.host = host;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final MapInfo defaultMap = AppConfig.getInstance().getDefaultMap();
		if (host.currentMap == null || host.currentMap.equals(defaultMap)) {
			host.showMap(defaultMap, false);
		}
	}
}
