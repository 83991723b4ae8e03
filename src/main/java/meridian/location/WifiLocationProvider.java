package meridian.location;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.model.WifiAccessPoint;
import meridian.model.WifiSignal;
import meridian.util.WifiScanListener;
import meridian.util.WifiScanner;

/**
 * A location provider that acquires wifi data manually.  Loops through known access points and
 * constructs a list of access point addresses and their signal strengths.
 *
 */
public class WifiLocationProvider extends LocationProvider implements WifiScanListener {
	private final Map beaconMap;
	private final WifiLocationEstimator estimator;
	private static final String TAG = WifiLocationProvider.class.getSimpleName();
	private final WifiScanner wifiScanner;
	
	/**
	 * Constructor
	 * @param context application context
	 * @param beaconMap map of BSSIDs to known access points
	 */
	public WifiLocationProvider(final Context context, final Map beaconMap) {
        this.beaconMap  = beaconMap;
		this.wifiScanner = new WifiScanner(context.getApplicationContext(), this);
		this.estimator = new WifiLocationEstimator(beaconMap);
	}

	/**
	 * group a list of scan results into buckets of Access Points.
	 * @param scanResults A list of scan results
	 */
	private List groupByAccessPoint(final List scanResults) {
	    Map resultMap = new HashMap();
	    for (Object object : scanResults) {
	        final ScanResult result = (ScanResult)object;
	        // Callers pass only results whose BSSID is in the beacon map; an unknown BSSID would
	        // be grouped under a null key.
	        final WifiAccessPoint accessPoint = (WifiAccessPoint)this.beaconMap.get(result.BSSID);
	    	// Scan results for the same access point share one list, so several BSSIDs of one
	    	// access point are averaged into a single signal.
	    	List resultList = (List)resultMap.get(accessPoint);
	    	if (resultList == null) {
	    		resultList = new ArrayList();
	    		resultMap.put(accessPoint, resultList);
	    	}
	    	resultList.add(result);
	    }
	    final List signalList = new ArrayList();
	    Iterator iterator = resultMap.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry entry = (Map.Entry)iterator.next();
	        WifiSignal signal = new WifiSignal(
	                (WifiAccessPoint)entry.getKey(), (List)entry.getValue());
	        signalList.add(signal);
	    }
	    // Strongest signals come first for the estimator.
	    Collections.sort(signalList, new WifiSignalComparator(this));
		return signalList;
	}

	/**
	 * Starts scanning. After this method returns, onScanResults may be called at any time, and may
	 * call addFix with the current LocationEstimate.
	 */
	@Override
	public final void start() {
		final WifiScanner scanner = this.wifiScanner;
		assert !scanner.scanning;
		// Results arrive through the scanner's receiver, which must be registered before the scan
		// starts or the first results would be missed.
		scanner.context.registerReceiver(scanner.receiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
		scanner.wifiManager.startScan();
		scanner.scanning = true;
	}

	@Override
	public final void onScanResults(List results) {
		List knownResults = new ArrayList();
		for (final Object object : results) {
			final ScanResult result = (ScanResult)object;
			if (this.beaconMap.containsKey(result.BSSID)) {
				knownResults.add(result);
			}
		}
		final List signals = this.groupByAccessPoint(knownResults);
		{
			// Logs how many results matched known access points out of all seen in the scan.
			Log.d(TAG, "RSSI report ["+knownResults.size()+" of "+results.size()+" considered]:");
			for (Object object : signals) {
				final WifiSignal signal = (WifiSignal)object;
				Log.d(TAG, "| "+signal.source.addresses[0]+": "+signal.averageLevel);
			}
		}
		// With no known access points a null fix is passed on.
		final LocationEstimate estimate = signals.size() > 0 ?
	        this.estimator.estimate(signals) :
			null;
		this.addFix(estimate);
	}
	
	/**
	 * Stops scanning.
	 */
	@Override
	public final void stop() {
		final WifiScanner scanner = this.wifiScanner;
		assert scanner.scanning;
		scanner.context.unregisterReceiver(scanner.receiver);
		// Removing all pending handler messages stops any queued rescan from firing after stop.
		scanner.handler.removeCallbacksAndMessages(null);
		scanner.scanning = false;
	}
	
	/**
	 * Retrieves a human-readable name for this location provider
	 */
	@Override
	public final String getName() {
        return "ClientWifiLocation";
    }
}
