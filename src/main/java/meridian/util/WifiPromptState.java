/*
 * A broadcast receiver whose onReceive ignores every intent, so registering it or delivering a
 * broadcast to it has no effect.
 */
package meridian.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver handed to the Wi-Fi prompt for the moment Wi-Fi comes back. The prompt never registers
 * it, so it has nothing to do.
 */
public final class WifiPromptState extends BroadcastReceiver
{
   @Override
   public final void onReceive(Context context, Intent intent)
   {
   }
}
