/*
 * Dialog cancel handler that forwards a cancel to the callback's onDismiss, and does nothing when
 * built with a null callback.
 */
package meridian.util;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
   final CaptivePortalCallback listener;

   DialogCancelListener(CaptivePortalCallback listener)
   {
      this.listener = listener;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      if (this.listener != null)
      {
         this.listener.onDismiss();
      }
   }
}
