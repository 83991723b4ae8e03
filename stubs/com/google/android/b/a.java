package com.google.android.b;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the old GCM client library's base intent service (kept under the name the app's
 * code calls). It hands the c2dm REGISTRATION and RECEIVE intents to the four hooks; no Google
 * service sends them here.
 */
public abstract class a extends IntentService {

    protected a() {
        super("GCMIntentService");
    }

    /** The device was unregistered. */
    protected abstract void a(Context context);

    /** A push message arrived. */
    protected abstract void a(Context context, Intent intent);

    /** The device was registered under the given id. */
    protected abstract void a(Context context, String registrationId);

    /** The sender ids to register with. */
    protected abstract String[] a();

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            // A REGISTRATION intent with neither extra, as when it reports an error, calls no hook
            // here; the GCM library's service passes errors to an error callback.
            if (intent.getStringExtra("unregistered") != null) {
                c.store(this, "");
                a(this);
            } else if (registrationId != null) {
                c.store(this, registrationId);
                a(this, registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            a(this, intent);
        }
    }
}
