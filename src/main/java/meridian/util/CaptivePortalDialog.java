/*
 * Builds and shows a cancelable alert dialog for a captive network with a login button. Only while
 * Wi-Fi is connected does it add a button that drops the Wi-Fi network. The callback gets
 * onDismiss when the dialog is cancelled. The CaptiveReceiver built from the callback is handed to
 * the Wi-Fi button and also returned to the caller.
 */
package meridian.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import meridian.app.StringIds;

public final class CaptivePortalDialog
{

   @SuppressLint("NewApi")
   public static BroadcastReceiver showCaptivePortalDialog(Context context, CaptivePortalCallback listener)
   {
      // The receiver is not registered here; only the Wi-Fi button handler registers it, and only
      // when the callback is non-null.
      final CaptiveReceiver receiver = new CaptiveReceiver(listener);

      AlertDialog.Builder builder = null;
      // From Honeycomb on, the two-argument builder applies the light Holo theme.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      {
         builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
      }
      else
      {
         builder = new AlertDialog.Builder(context);
      }

      builder.setCancelable(true);
      builder.setPositiveButton(StringIds.mr_prompt_captive_network_login,
                                new CaptiveLoginListener(context));

      // offer switching to cellular only when connected over wifi
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (info.isConnected())
      {
         builder.setTitle(StringIds.mr_prompt_captive_network_wifi_title);
         builder.setNeutralButton(StringIds.mr_prompt_captive_network_wifi_use_cell,
                                  new WifiForgetListener(context, listener, receiver));
      }
      else
      {
         builder.setTitle(StringIds.mr_prompt_captive_network_cell_title);
      }

      // ensure the listener is notified we dismissed
      builder.setOnCancelListener(new DialogCancelListener(listener));

      AlertDialog dialog = builder.create();
      dialog.show();
      return receiver;
   }
}
