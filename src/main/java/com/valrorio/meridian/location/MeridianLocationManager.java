/*
 * Starts and stops listening for location for one app. Start first asks the listener to turn on
 * disabled sources, then registers a receiver for the update broadcast, then opens a request
 * through a new LocationHelper. Each broadcast makes deliverCurrentFix read the current fix and
 * pass it on, or pass null when the fix lacks a map or bounds. The helper field doubles as the
 * listening flag, so repeated starts or stops do nothing, and stop undoes the receiver and helper
 * that start created.
 */
package com.valrorio.meridian.location;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.valrorio.meridian.editor.EditorKey;

import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;

/**
 * The SDK's location source for one app, an adapter over the app's {@link LocationHelper}: while
 * listening it keeps a location request open and hands each new best fix (announced by the
 * "meridian.LocationUpdated" broadcast) to the listener as a {@link MeridianLocation}.
 */
public class MeridianLocationManager {
    private static final String LOCATION_UPDATED = "meridian.LocationUpdated";
    /** Fixes up to 30 s old satisfy the request, which never expires. */
    private static final long MAX_AGE_MS = 30 * 1000;

    private final Context context;
    private final EditorKey appKey;
    private final LocationUpdateListener listener;
    private LocationHelper helper;
    private BroadcastReceiver receiver;

    public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
        // Keeps the application context, so the manager does not hold an Activity; the receiver is
        // registered and unregistered on it.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.listener = listener;
    }

    public void startListeningForLocation() {
        // The helper is non-null exactly while listening, so a second start does nothing.
        if (helper != null) {
            return;
        }
        requestDisabledSources();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                deliverCurrentFix();
            }
        };
        IntentFilter filter = new IntentFilter(LOCATION_UPDATED);
        // From API 33 a runtime receiver must declare whether other apps may send to it; this one
        // is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        helper = new LocationHelper(context);
        try {
            // A failure here is reported to the listener, but the receiver and helper stay set, so
            // stop must still be called.
            helper.requestLocation(context, MAX_AGE_MS, -1);
        } catch (RuntimeException e) {
            listener.onLocationError(e);
        }
    }

    public void stopListeningForLocation() {
        if (helper == null) {
            return;
        }
        // Clearing both fields returns the manager to the state start expects, so it can be
        // started again.
        context.unregisterReceiver(receiver);
        receiver = null;
        helper.release();
        helper = null;
    }

    final void deliverCurrentFix() {
        // Reads the current fix rather than anything carried by the broadcast, so every update
        // reports the latest fix.
        LocationEstimate fix = LocationHelper.getCurrentFix(context);
        // A fix with no bounds or map id is reported as null rather than skipped, so the listener
        // learns the location is unknown.
        if (fix == null || fix.bounds == null || fix.mapId == null) {
            listener.onLocationUpdate(null);
            return;
        }
        // The map key's parent is the app key, and the point is the centre of the fix bounds. For
        // example, bounds (10,20)-(30,40) give (20,30).
        listener.onLocationUpdate(new MeridianLocation(new EditorKey(fix.mapId, appKey),
                new PointF(fix.bounds.centerX(), fix.bounds.centerY())));
    }

    /** Asks the listener to have the user turn on Wi-Fi, GPS or Bluetooth when they are off. */
    private void requestDisabledSources() {
        // Each source is checked on its own, and a missing system service skips its check instead
        // of failing.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && !wifi.isWifiEnabled()) {
            listener.onEnableWiFiRequest();
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener.onEnableGPSRequest();
        }
        try {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth != null && !bluetooth.isEnabled()) {
                listener.onEnableBluetoothRequest();
            }
        } catch (SecurityException e) {
            // Without the Bluetooth permission its state is unknown; nothing is asked.
        }
    }

    /**
     * Receives locations and requests to turn on the sources they come from.
     */
    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);

        void onLocationError(Throwable tx);

        void onEnableWiFiRequest();

        void onEnableGPSRequest();

        void onEnableBluetoothRequest();
    }
}
