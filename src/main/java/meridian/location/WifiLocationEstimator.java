/*
 * Turns a scan list into a point on a map: it takes at most the three strongest signals, weights
 * each access point's coordinates by a normalised inverse of its amplitude, wraps the result in a
 * small box, and passes it through a shared smoother that keeps state across calls.
 */
package meridian.location;

import android.graphics.RectF;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.model.WifiSignal;

/**
 * Generate a location estimate from the signal levels of known Wi-Fi access points.
 *
 */
public final class WifiLocationEstimator {
  private final Map beaconMap;
  /**
   * One smoother per estimator, so successive estimates are smoothed together.
   */
  private LocationSmoother smoother;
  public WifiLocationEstimator(Map beaconMap) {
    this.beaconMap = beaconMap;
    this.smoother = new LocationSmoother(5000L);
  }

  /**
   * The list must hold at least one signal and be ordered strongest first, because the map comes
   * from element zero. Example: amplitudes 2 and 4 give inverses 0.5 and 0.25, a denominator of
   * 0.75 and fractions 2/3 and 1/3; access points at x 0 and 30 yield x 10.
   */
  final LocationEstimate estimate(List signals) {
    // Take the top three signals, if possible.
    // The list is ordered by signal level, strongest first.
    if (signals.size() > 3) {
      // subList is a view of the caller's list, read here and never modified.
      signals = signals.subList(0, 3);
    }
    // Weight each access point by the inverse of its signal amplitude.
    float denominator = 0.0F;
    Iterator i = signals.iterator();
    while (i.hasNext()) {
      WifiSignal signal = (WifiSignal)i.next();
      denominator += 1.0F / signal.getAmplitude();
    }
    i = signals.iterator();
    // The fix lies on the map of the strongest access point.
    String calculatedMap = ((WifiSignal)signals.get(0)).source.mapId;
    float x=0.0F;
    float y=0.0F;
    while (i.hasNext()) {
      WifiSignal signal = (WifiSignal)i.next();
      // The fractions always add up to one, so the point lies among the access points' positions.
      float fraction  = 1.0F / signal.getAmplitude() / denominator;
      x += signal.source.xPosition * fraction;
      y += signal.source.yPosition * fraction;
    }
    // A 2 by 2 box centred on the weighted point.
    RectF bounds = new RectF(x-1, y-1, x+1, y+1);
    return this.smoother.smooth(new LocationEstimate(calculatedMap, bounds, new Date()));
  }
}
