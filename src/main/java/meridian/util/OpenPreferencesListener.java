/*
 * Dialog button handler that starts the user preference screen, choosing the activity by platform
 * version.
 */
package meridian.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import meridian.activity.UserPreferenceActivity;
import meridian.activity.UserPreferenceLegacyActivity;

public final class OpenPreferencesListener implements DialogInterface.OnClickListener
{
   final Context context;

   public OpenPreferencesListener(Context context)
   {
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // Honeycomb (API 11) and later get UserPreferenceActivity, and older versions get
      // UserPreferenceLegacyActivity. The context is used without a null check, so it must be
      // non-null when the button is clicked.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         Intent intent = new Intent(this.context, UserPreferenceActivity.class);
         this.context.startActivity(intent);
      }
      else
      {
         Intent intent = new Intent(this.context, UserPreferenceLegacyActivity.class);
         this.context.startActivity(intent);
      }
   }
}
