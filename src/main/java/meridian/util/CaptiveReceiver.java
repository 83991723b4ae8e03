/*
 * Broadcast receiver that checks the active network on each broadcast it gets and, once one is
 * connected, unregisters itself and fires the retry callback a single time.
 */
package meridian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Waits for the device to be connected again after leaving a captive network, then asks the
 * callback to retry and unregisters itself.
 */
final class CaptiveReceiver extends BroadcastReceiver
{
   final CaptivePortalCallback callback;

   CaptiveReceiver(CaptivePortalCallback callback)
   {
      this.callback = callback;
   }

   @Override
   public final void onReceive(Context context, Intent intent)
   {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Null when there is no active network, which counts as not yet connected.
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info != null && info.isConnected())
      {
         // Unregistering before the callback means later connectivity broadcasts cannot trigger a
         // second retry.
         context.unregisterReceiver(this);
         if (this.callback != null)
         {
            this.callback.onRetry();
         }
      }
   }
}
