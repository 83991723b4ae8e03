/*
 * Orders signal estimates so the one with the highest average RSSI comes first.
 */
package meridian.location;

import java.util.Comparator;

import meridian.model.SignalEstimate;

final class BeaconDistanceComparator implements Comparator {
  BeaconDistanceComparator(final BeaconLocationProvider parent) {
    owner = parent;
  }

  @Override
  public final int compare(Object lhs, Object rhs) {
    SignalEstimate leftEstimate = (SignalEstimate)lhs;
    SignalEstimate rightEstimate = (SignalEstimate)rhs;
    // Right minus left: for RSSI -60 against -80 this gives -80 - (-60) = -20, so -60 sorts first.
    return rightEstimate.averageRssi - leftEstimate.averageRssi;
  }

  final BeaconLocationProvider owner;
}
