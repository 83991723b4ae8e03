/*
 * Dialog button handler that opens the API server's base URL in an external viewer, whichever
 * button was pressed.
 */
package meridian.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import meridian.analytics.ApiUrls;

/**
 * Opens a plain-http page of the API server in the browser, so the captive network shows its
 * login page in its place.
 */
final class CaptiveLoginListener implements DialogInterface.OnClickListener
{
   final Context context;

   CaptiveLoginListener(Context context)
   {
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.getBaseUrl(false)));
      // The held context need not be an activity, and starting an activity from a non-activity
      // context requires a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(intent);
   }
}
