package meridian.location;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This type represents a source of geographic location data. Specifically, this type allows the
 * caller to obtain an estimate of its location using BLE beacons.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BeaconLocationProvider extends LocationProvider {

    Map                         beaconsById = new ConcurrentHashMap();
    LocationEstimator           estimator;
    final Map                   beaconMap;
    private BluetoothAdapter    adapter;
    private BluetoothAdapter.LeScanCallback scanCallback = new BeaconScanCallback(this);
    private final Timer         timer;
    private TimerTask           scanTask;
    final String                uuid;

    /**
     * Standard constructor.
     *
     * @param context
     *            The context used to obtain the Bluetooth adapter.
     * @param beaconMap
     *            A map from beacon ids to their physical location data.
     * @param proximityUUID
     *            The beacon proximity uuid.
     */
    public BeaconLocationProvider(final Context context, final Map beaconMap, final String proximityUUID) {
        this.beaconMap  = beaconMap;
        this.uuid       = proximityUUID;
        adapter         = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        estimator       = new LocationEstimator(beaconMap);
        timer           = new java.util.Timer();
    }

    /**
     * Starts the BLE scan and schedules a location update every second.
     */
    @Override
    public final void start() {
        log("SETUP"); // DEBUG
        int retryCount = 5;
        // Retries the scan start up to five more times, then carries on even if it never
        // succeeded.
        while(!adapter.startLeScan(scanCallback)){
            if(retryCount-- <= 0) break;
        }
        // Cancels any earlier task so a repeated start does not leave two updates running.
        if (scanTask != null) {
            scanTask.cancel();
        }
        scanTask = new BeaconUpdateTask(this);
        // The first update runs one second after start and then every second.
        timer.schedule(scanTask, 1000, 1000);
    }

    /**
     * Stop the location provider.
     */
    @Override
    public final void stop() {
        log("SHUTDOWN"); // DEBUG
        adapter.stopLeScan(scanCallback);
        if (scanTask != null) {
            scanTask.cancel();
        }
        // Dropping sightings on stop keeps stale readings out of the first estimate after a
        // restart.
        beaconsById.clear();
    }

    @Override
    public final String getName() {
        return "BeaconLocation";
    }
}
