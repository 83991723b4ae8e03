package meridian.model;

import android.net.wifi.ScanResult;

import java.util.Iterator;
import java.util.List;

/**
 * Pairs an access point with the mean level of its scan results.
 */
public final class WifiSignal {
	public final WifiAccessPoint source;
	public final int averageLevel;
	public WifiSignal(WifiAccessPoint source, List list) {
		int k = 0;
		Iterator iterator;
		ScanResult scanresult;
		// The level of each ScanResult is added after the element has been read.
		for (iterator = list.iterator(); iterator.hasNext(); k += scanresult.level) {
			scanresult = (ScanResult) iterator.next();
		}

		// Integer division truncates toward zero. An empty list throws ArithmeticException.
		this.averageLevel = k / list.size();
		this.source = source;
	}

	/**
	 * A level of -56 gives 1.0 and -76 gives 10.0, so weaker signals give larger values.
	 */
	public final float getAmplitude() {
		// Converts the averaged signal level in dB to a linear amplitude, referenced to -56 dB.
		return (float) Math.pow(10.0, (double) (-((float) averageLevel - -56f)/20f));
	}
}
