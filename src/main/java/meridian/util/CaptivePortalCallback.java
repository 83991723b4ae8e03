/*
 * Callback for captive-portal dialog outcomes; the cancel handler invokes onDismiss.
 */
package meridian.util;

public interface CaptivePortalCallback
{
   void onRetry();

   void onDismiss();
}
