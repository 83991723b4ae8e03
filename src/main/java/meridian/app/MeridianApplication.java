/*
 * Sets up the application process: configuration, API host overrides for single-site builds, the
 * Meridian library, push registration, the local server bridge and a settingsReceiver for
 * "meridian.settings.updated". Push setup takes one of two routes. tryPreAndroid22SetupGCM runs
 * when push is disabled or direct GCM is used; Urban Airship setup runs when push is enabled
 * through Airship. startApp clears the current site configuration and broadcasts a close before
 * starting AppActivity for another site. onLowMemory empties the image memory cache.
 */
package meridian.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.valrorio.meridian.Meridian;
import com.urbanairship.a_2;

import meridian.analytics.ApiUrls;
import meridian.location.LocationHelper;
import meridian.model.LocalServerBridge;
import meridian.model.Site;
import meridian.util.DeviceInfo;
import meridian.util.ImageCache;
import meridian.util.NetworkUtils;

public class MeridianApplication extends Application {
    public BroadcastReceiver settingsReceiver = new PushRegistrationReceiver(this);

    /**
     * Closing the current AppConfig and the "meridian.AppClosed" broadcast close screens tied to the previous
     * site before the new one starts.
     */
    public final void startApp(Context context, Site app) {
        meridian.model.AppConfig.setInstance(null);
        this.sendBroadcast(new Intent().setAction("meridian.AppClosed"));
        Intent appIntent = AppActivity.createIntent(context, app);
        context.startActivity(appIntent);
    }

    @Override public void onCreate() {
        super.onCreate();

        // Called before any AppConfig field below is read.
        meridian.util.AppConfig.init(this);

        // Only single-site builds change the API host. A non-empty host override replaces apiHost,
        // and a non-empty base override is applied separately.
        if (AppConfig.singleSiteId.length() > 0) {
            ApiUrls.setHost(AppConfig.apiHost);
            LocationHelper.setDebug(AppConfig.locationDebug);

            if (AppConfig.apiHostOverride.length() > 0) {
                ApiUrls.setHost(AppConfig.apiHostOverride);
            }
            if (AppConfig.apiBaseOverride.length() > 0) {
                ApiUrls.setApiBase(AppConfig.apiBaseOverride);
            }
        }
        Meridian.configure(this);

        DeviceInfo.syncRegistration(this);

        // Disabled push still goes through the GCM setup. A failure there is printed and startup
        // continues.
        if (!AppConfig.isPushEnabled()) {
            try {
                this.tryPreAndroid22SetupGCM();
            } catch (Exception e) {
                System.out.println("Problem registring for GCM! " + e);
            }
        } else if (!AppConfig.usesDirectGcm()) {
            if (AppConfig.usesAirship()) {
                // The options always take the Airship app key and secret. They take the dev key
                // and secret only when a dev key is set, and the GCM sender id only when one is
                // configured. One flag is set only when neither developmentMode nor debug is on.
                a_2 options = new a_2();
                if (AppConfig.airshipDevKey.length() > 0) {
                    options.c = AppConfig.airshipDevKey;
                    options.d = AppConfig.airshipDevSecret;
                }
                options.a = AppConfig.airshipAppKey;
                options.b = AppConfig.airshipAppSecret;
                options.j = !AppConfig.developmentMode && !meridian.util.AppConfig.debug;
                options.m = true;
                if (AppConfig.gcmSenderId != null && AppConfig.gcmSenderId.length() > 0) {
                    options.h_3 = AppConfig.gcmSenderId;
                    options.i = "gcm";
                }
                com.urbanairship.q.a(this, options);

                // The Airship location calls run only when both the configuration and the device
                // allow location.
                if (AppConfig.airshipLocationEnabled && DeviceInfo.isLocationEnabled(this.getApplicationContext())) {
                    com.urbanairship.c.j.a();
                    com.urbanairship.c.j.c();
                }
                if (AppConfig.gcmSenderId != null && AppConfig.gcmSenderId.length() > 0) {
                    // When DeviceInfo reports push enabled, a non-empty key returned by
                    // com.urbanairship.d.d.b().g() is stored as the registration id. When push is
                    // off, only com.urbanairship.d.d.d() is called.
                    if (DeviceInfo.isPushEnabled(this.getApplicationContext())) {
                        com.urbanairship.d.d.c();
                        com.urbanairship.d.d.b().a = null;
                        String gcmKey = com.urbanairship.d.d.b().g();
                        // log gcmKey and mac address
                        Log.d("GCM_UA", "mac : " + NetworkUtils.getMacAddress2(this.getApplicationContext()));
                        Log.d("GCM_UA", "Sender key : " + AppConfig.gcmSenderId);
                        if (gcmKey != null && gcmKey.length() > 0) {
                            DeviceInfo.setRegistrationId(this.getApplicationContext(), gcmKey);
                            Log.d("GCM_UA", "Last GCM key : " + gcmKey);
                        }
                        com.urbanairship.d.d manager = com.urbanairship.d.d.b();
                        ComponentName componentName =
                            new ComponentName(com.urbanairship.q.b(), PushIntentReceiver.class.getCanonicalName());
                        try {
                            // getReceiverInfo throws NameNotFoundException when PushIntentReceiver
                            // is not declared in the manifest. The receiver class is assigned only
                            // when the lookup succeeds; otherwise two errors are logged.
                            com.urbanairship.q.c().getReceiverInfo(componentName, PackageManager.GET_META_DATA);
                            manager.b = PushIntentReceiver.class;
                        } catch (PackageManager.NameNotFoundException e) {
                            com.urbanairship.h.e("The receiver class passed to PushManager.setIntentReceiver()"
                                + " is not declared in the manifest.");
                            com.urbanairship.h.e("AndroidManifest.xml missing required receiver: "
                                + PushIntentReceiver.class.getCanonicalName());
                        }
                        com.urbanairship.d.h pushPref = com.urbanairship.d.d.b().c_3;
                        System.out.println("Application onCreate - App Push ID: " + pushPref.a("com.urbanairship.push.APID", null));
                    } else {
                        com.urbanairship.d.d.d();
                    }
                }
            }
        } else {
            try {
                this.tryPreAndroid22SetupGCM();
            } catch (Exception e) {
                System.out.println("Problem registring for GCM! " + e);
            }
        }

        LocalServerBridge.setInstance(new LocalServerBridge(this));

        // Registered on the application context for the life of the process; nothing in this class
        // unregisters it.
        this.registerReceiver(settingsReceiver, new IntentFilter("meridian.settings.updated"));
    }

    /**
     * Throws UnsupportedOperationException below API 8 or when the com.google.android.gsf package
     * is missing; onCreate catches and prints these. When the id read back is empty, the sender
     * ids are passed on: the configured id with direct GCM, otherwise the fixed string. Any other
     * id is stored through DeviceInfo and printed.
     */
    private void tryPreAndroid22SetupGCM() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        // check that Google Services Framework is installed
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }

        com.google.android.b.c.a(this);

        // Get GCM registration id
        final String regId = com.google.android.b.c.c(this);
        // Check if need to register
        if (regId.equals("")) {
            String[] senderIds = AppConfig.usesDirectGcm() ? new String[]{AppConfig.gcmSenderId} : new String[]{"YOUR_GCM_SENDER_ID"};
            com.google.android.b.c.d(this);
            com.google.android.b.c.a(this, senderIds);
        } else {
            // Device is already registered on GCM
            DeviceInfo.setRegistrationId(this, regId);
            System.out.println("Already registered. Using existing registration ID: " + regId);
        }
    }

    @Override
    public void onLowMemory() {
        // Only a non-empty memory cache is evicted, before the base handler runs. The logged size
        // is divided by 1024 twice, so a size of 5242880 logs as 5.000000.
        ImageCache store = meridian.model.AppConfig.getDataStore(this);
        if (store.memoryCache != null && store.memoryCache.size() > 0) {
            meridian.util.AppConfig.log("ImageCache clearing (%fmb)", store.memoryCache.size() / 1024f / 1024f);
            store.memoryCache.evictAll();
            meridian.util.AppConfig.log("ImageCache cleared (%fmb)", store.memoryCache.size() / 1024f / 1024f);
        }
        super.onLowMemory();
    }

}
