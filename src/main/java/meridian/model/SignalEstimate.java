/*
 * Averages the RSSI of a beacon's sightings and turns the mean into a linear scale.
 */
package meridian.model;

import java.util.Collection;
import java.util.Iterator;

import meridian.location.BeaconParser;

/**
 * Pairs a known beacon with the mean RSSI of its recent sightings.
 */
public final class SignalEstimate {
	public final Beacon beacon;
	public final int averageRssi;

	public SignalEstimate(Beacon beacon, Collection sightings) {
		int sum = 0;
		Iterator iterator = sightings.iterator();
		while (iterator.hasNext()) {
			// Each sighting must be a BeaconParser; the sum is kept in an int.
			sum += ((BeaconParser) iterator.next()).rssi;
		}
		// Integer division truncates toward zero: -70 and -71 sum to -141 and average -70. An
		// empty collection gives 0.
		this.averageRssi = sightings.isEmpty() ? 0 : sum / sightings.size();
		this.beacon = beacon;
	}

	/**
	 * Linear amplitude of the mean RSSI referenced to -56 dB, as WifiSignal.getAmplitude: -56 gives
	 * 1.0 and -76 gives 10.0, so weaker signals give larger values.
	 */
	public final float getSignalScale() {
		return (float) Math.pow(10.0, (double) (-((float) averageRssi - -56f) / 20f));
	}
}
