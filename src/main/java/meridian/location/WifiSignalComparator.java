package meridian.location;

import java.util.Comparator;

import meridian.model.WifiSignal;

/**
 * Compares two WifiSignals according to their averageLevel property. Access points with better
 * signal levels come first.
 *
 */
final class WifiSignalComparator implements Comparator {
    /**
     * Constructor.
     *
     * @param parent The parent which owns the comparator.
     */
    WifiSignalComparator(final WifiLocationProvider parent) {
      this.owner = parent;
    }
    /**
     * Compares two WifiSignals according to their averageLevel property.
     *
     * @param lhs First input parameter for comparison.
     * @param rhs Second input parameter for comparison.
     * @return <0 If the first WiFi signal is stronger, >0 if the second one is stronger, 0 if both
     *         have the same level.
     */
    @Override
    public final int compare(Object lhs, Object rhs) {
      WifiSignal leftWifiSignal    = (WifiSignal)lhs;
      WifiSignal rightWifiSignal   = (WifiSignal)rhs;
      // Subtracting levels sorts descending by averageLevel; levels are small enough that the
      // difference cannot overflow.
      return rightWifiSignal.averageLevel - leftWifiSignal.averageLevel;
    }
    /**
     * Owner of the comparator class.
     */
    final WifiLocationProvider owner;
  }
