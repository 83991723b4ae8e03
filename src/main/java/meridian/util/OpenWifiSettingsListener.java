/*
 * Dialog button handler that opens the system Wi-Fi settings screen through the stored context. It
 * also registers the stored receiver for connectivity changes when a callback is present.
 */
package meridian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public final class OpenWifiSettingsListener implements DialogInterface.OnClickListener
{
   final Context context;
   final CaptivePortalCallback listener;
   final BroadcastReceiver receiver;

   public OpenWifiSettingsListener(Context context, BroadcastReceiver receiver)
   {
      this.context = context;
      this.listener = null;
      this.receiver = receiver;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
      this.context.startActivity(intent);

      if (this.listener != null)
      {
         IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
         this.context.registerReceiver(this.receiver, filter);
      }
   }
}
