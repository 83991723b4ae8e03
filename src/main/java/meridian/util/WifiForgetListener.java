/*
 * Dialog button handler that disables every saved Wi-Fi configuration whose SSID matches the
 * current connection, ignoring case, then disconnects Wi-Fi. When a callback is present, it also
 * registers the receiver passed in by CaptivePortalDialog for connectivity broadcasts.
 */
package meridian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

final class WifiForgetListener implements DialogInterface.OnClickListener
{
   final Context context;
   final CaptivePortalCallback listener;
   final BroadcastReceiver receiver;

   WifiForgetListener(Context context, CaptivePortalCallback listener, BroadcastReceiver receiver)
   {
      this.context = context;
      this.listener = listener;
      this.receiver = receiver;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // A null context makes the click do nothing.
      if (this.context != null)
      {
         final WifiManager manager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);

         // disable whatever wifi network is currently connected
         WifiInfo wifiInfo = manager.getConnectionInfo();
         List<WifiConfiguration> configurations = manager.getConfiguredNetworks();
         for (WifiConfiguration config : configurations)
         {
            // All matching entries are disabled, not only the first, before disconnect is
            // requested.
            if (config.SSID.equalsIgnoreCase(wifiInfo.getSSID()))
            {
               manager.disableNetwork(config.networkId);
            }
         }
         manager.disconnect();

         if (this.listener != null)
         {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.context.registerReceiver(this.receiver, filter);
         }
      }
   }
}
