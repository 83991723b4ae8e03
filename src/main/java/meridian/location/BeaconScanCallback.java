package meridian.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {
  BeaconScanCallback(final BeaconLocationProvider parent) {
    owner = parent;
  }

  /**
   * Callback from the Bluetooth adapter to notify of a new sighting.
   */
  @Override
  public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    // Here we check if we know this beacon and if so we add its
    // data to our beaconsById map so that a later task as run to
    // update our estimate of our current distance to this beacon.
    BeaconParser beacon = BeaconParser.parse(scanRecord, rssi);
    // Only beacons with the configured UUID and an id present in the beacon map are recorded.
    if (beacon == null ||
        !beacon.uuid.equalsIgnoreCase(owner.uuid) ||
        !owner.beaconMap.containsKey(beacon.beaconId)) {
      return;
    }

    // get the queue of sightings for this beacon
    Queue beaconQ = (Queue)owner.beaconsById.get(beacon.beaconId);
    if (beaconQ == null) {
      beaconQ = new ConcurrentLinkedQueue();
      owner.beaconsById.put(beacon.beaconId, beaconQ);
    }
    beaconQ.offer(beacon);
  }

  final BeaconLocationProvider owner;
}
