/*
 * On each timer tick, turns the RSSI sightings queued per beacon since the last tick into signal
 * estimates, sorts them strongest first so the estimator's top-three cut keeps the best beacons,
 * reports the resulting fix, then clears the sightings so each tick averages only fresh data.
 */
package meridian.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import meridian.model.Beacon;
import meridian.model.SignalEstimate;

final class BeaconUpdateTask extends TimerTask {
  BeaconUpdateTask(final BeaconLocationProvider parent) {
    owner = parent;
  }

  @Override
  public final void run() {
    owner.log("Update location! With %d beacons.", owner.beaconsById.size());
    List signalEstimates = new ArrayList();
    Iterator entries = owner.beaconsById.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      SignalEstimate signalEstimate = new SignalEstimate(
          (Beacon)owner.beaconMap.get(entry.getKey()), (Collection)entry.getValue());
      signalEstimates.add(signalEstimate);
    }
    Collections.sort(signalEstimates, new BeaconDistanceComparator(owner));
    LocationEstimator estimator = owner.estimator;
    // With no sightings this tick, a null estimate is reported instead of calling the estimator on
    // an empty list.
    LocationEstimate estimate = signalEstimates.size() <= 0
                                ? null
                                : estimator.estimate(signalEstimates);
    owner.addFix(estimate);

    // clear beacon sightings so we get a fresh average.
    owner.beaconsById.clear();
  }

  final BeaconLocationProvider owner;
}
