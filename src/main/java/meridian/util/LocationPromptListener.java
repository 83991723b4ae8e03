/*
 * Dialog button handler that stores a time one day ahead for the location prompt in default shared
 * preferences, then cancels the dialog.
 */
package meridian.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class LocationPromptListener implements DialogInterface.OnClickListener
{
   final Context context;

   public LocationPromptListener(Context context)
   {
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // With a null context nothing is stored and the dialog stays open.
      if (this.context != null)
      {
         Context ctx = this.context;

         // postpone the next prompt by one day and commit it to app settings. then dismiss dialog.
         long lastPromptTime = System.currentTimeMillis() + 86400000L;
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
         prefs.edit().putLong("MeridianLocationUserDataLastPrompt", lastPromptTime).commit();

         dialog.cancel();
      }
   }
}
