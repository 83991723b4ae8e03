package com.google.android.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the old GCM client library's broadcast receiver: forwards each c2dm intent to the
 * intent service whose class name a(Context) gives.
 */
public class b extends BroadcastReceiver {

    protected String a(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, a(context));
        context.startService(intent);
    }
}
