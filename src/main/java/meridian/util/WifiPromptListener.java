/*
 * Dialog button handler that stores a time one day ahead for the Wi-Fi prompt in default shared
 * preferences, then cancels the dialog.
 */
package meridian.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class WifiPromptListener implements DialogInterface.OnClickListener
{
   final Context context;

   public WifiPromptListener(Context context)
   {
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // A null context leaves preferences untouched and the dialog open.
      if (this.context != null)
      {
         Context ctx = this.context;

         // postpone the next prompt by one day and commit it to app settings. then dismiss dialog.
         long lastPromptTime = System.currentTimeMillis() + 86400000L;
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
         prefs.edit().putLong("MeridianWifiUserDataLastPrompt", lastPromptTime).commit();

         dialog.cancel();
      }
   }
}
