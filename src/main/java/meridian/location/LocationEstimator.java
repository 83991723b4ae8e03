package meridian.location;

import android.graphics.RectF;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.model.SignalEstimate;

/**
 * Generate a location estimate for positioning data gleaned from beacons.
 *
 */
public final class LocationEstimator {
  private final Map beaconMap;
	private LocationSmoother smoother;
  public LocationEstimator(Map beaconMap) {
    this.beaconMap = beaconMap;
    // Estimates are smoothed with a 5000 window passed to the smoother.
    this.smoother = new LocationSmoother(5000L);
  }

  final LocationEstimate estimate(List estimates) {
    // Take the top three estimates, if possible.
    // List estimates will be orderd by max signal strength.
    if (estimates.size() > 3) {
      // Relies on the list already being sorted strongest first, so only the three strongest
      // signals are used.
      estimates = estimates.subList(0, 3);
    }
    // Weight each estimate by the inverse of its signal scale.
    float denominator = 0.0F;
    Iterator i = estimates.iterator();
    while (i.hasNext()) {
      SignalEstimate estimate = (SignalEstimate)i.next();
      denominator += 1.0F / estimate.getSignalScale();
    }
    i = estimates.iterator();
    String calculatedMap = "";
    float x=0.0F;
    float y=0.0F;
    while (i.hasNext()) {
      SignalEstimate estimate = (SignalEstimate)i.next();
      // Weights sum to one; scales 1 and 3 give weights 0.75 and 0.25, so positions 0 and 8
      // average to 2.
      float fraction  = 1.0F / estimate.getSignalScale() / denominator;
      float x_t       = estimate.beacon.xPosition * fraction;
      float y_t       = estimate.beacon.yPosition * fraction;
      x += x_t;
      y += y_t;
      // The map id is taken from the last beacon used, so mixing maps among the top three gives
      // the weakest one's map.
      calculatedMap  = estimate.beacon.mapId;
    }
    // Fixed bounds of one unit around the weighted position.
    RectF bounds = new RectF(x-1, y-1, x+1, y+1);
    return this.smoother.smooth(new LocationEstimate(calculatedMap, bounds, new Date()));
  }
}
