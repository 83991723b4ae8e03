/*
 * Runs a scan loop on the main looper: each result broadcast goes to the listener, and then one
 * delayed rescan is queued, which restarts the cycle.
 */
package meridian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Repeating Wi-Fi scans for a listener. The owner registers the receiver for SCAN_RESULTS, starts
 * the first scan and sets scanning; each result set goes to the listener and, while scanning, the
 * next scan is posted on the handler. The owner stops it by unregistering the receiver and clearing
 * the handler.
 */
public final class WifiScanner
{
   /** Delay between a result set and the next scan. */
   static final long RESCAN_DELAY_MS = 2000;

   public final Context context;
   public final WifiManager wifiManager;
   public final Handler handler;
   public final BroadcastReceiver receiver;
   public boolean scanning = false;

   final WifiScanListener listener;
   final Runnable rescan = new Runnable()
   {
      @Override
      public void run()
      {
         // Checked again when the delayed run fires, so clearing scanning after results arrived
         // stops the loop before another scan starts.
         if (scanning) wifiManager.startScan();
      }
   };

   public WifiScanner(Context context, WifiScanListener listener)
   {
      this.context = context;
      this.listener = listener;
      this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      // The handler is bound to the main looper, so rescan runs on the main thread whichever
      // thread built this object.
      this.handler = new Handler(Looper.getMainLooper());
      this.receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Broadcasts that arrive while scanning is false are ignored and queue no rescan.
            if (!scanning) return;
            WifiScanner.this.listener.onScanResults(wifiManager.getScanResults());
            // Drops any pending rescan first, so results arriving close together leave only one
            // queued, 2000 ms after the latest.
            handler.removeCallbacks(rescan);
            handler.postDelayed(rescan, RESCAN_DELAY_MS);
         }
      };
   }
}
