/*
 * Polls the location server with two loops driven by a Handler. Lookups run as a LookupTask whose
 * completion reposts StartLookupRunnable every 5 s. Wi-Fi scans go from performScan to the
 * scan-results broadcast, then to ScanResultReceiver, then 2 s later to ScanRunnable. stop halts
 * the lookup loop, sets stopped so performScan returns at once, unregisters the receiver and
 * cancels the running task.
 */
package meridian.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.Locale;

import meridian.util.DeviceInfo;
import meridian.util.NetworkUtils;

public class ServerLocationProvider extends LocationProvider
{
	final static String TAG = ServerLocationProvider.class.getSimpleName();

	final Runnable lookupRunnable;
	private final Runnable scanRunnable;
	final private WifiManager wifiManager;
	boolean scanInProgress = false;
	
	String macAddress;
	String appId;
	String serverUrl;
	Context context;
	
	Handler handler;
	private BroadcastReceiver scanReceiver;
	private LookupTask lookupTask;
	private boolean stopped = false;
	
	public ServerLocationProvider(Context appContext, String serverUrl, String appId) {
		super();
		this.context = appContext.getApplicationContext();
		// "wifi" is the value of Context.WIFI_SERVICE.
		this.wifiManager = (WifiManager) context.getSystemService("wifi");
		macAddress = NetworkUtils.getMacAddress2(appContext);
		// Lower-cases with Locale.US so the result does not depend on the device locale.
		if (macAddress !=null) macAddress = macAddress.toLowerCase(Locale.US);
		this.serverUrl = serverUrl;
		this.appId = appId;
		this.lookupRunnable = new StartLookupRunnable(this);
		this.scanRunnable = new ScanRunnable(this);
		// A Handler built this way binds to the constructing thread's Looper, so the provider must
		// be created on a thread that has one.
		this.handler = new Handler();
	}

	final void startLookup() {
		lookupTask = new LookupTask(this);
		lookupTask.execute(this);
		
		// The receiver is registered only once, so only the first lookup starts the scan loop;
		// later lookups from StartLookupRunnable skip this block.
		if (DeviceInfo.canScanWifi(context) && scanReceiver == null) {
			scanReceiver = new ScanResultReceiver(this);
			context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			performScan();
		}
	}
	
	final void scheduleScan() {
		if (DeviceInfo.canScanWifi(context)) handler.postDelayed(scanRunnable, 2000);
	}
	
	@Override
	public final void start() {
	    // Cleared before startLookup, so a scan started there is not refused by an earlier stop().
	    stopped = false;
  	    startLookup();
	}

	@Override
	public final void stop() {
		// A pending scan callback may still run, but performScan returns at once once stopped is
		// set.
		handler.removeCallbacks(lookupRunnable);
		stopped = true;
        try {
        	  context.unregisterReceiver(scanReceiver);
    	      scanReceiver = null;
        } catch (Exception e) {};
        if (lookupTask != null) lookupTask.cancel(true);
	}

	@Override
	public final String getName() {
		return "MeridianLocationServer";
	}
	
	protected final void performScan() {
		if (stopped) return;
		// If there is no Wi-Fi manager or a scan is still running, it retries in 2 s instead of
		// starting a scan.
		if (wifiManager == null || scanInProgress) {
			scheduleScan();
		} else {
			wifiManager.startScan();
			scanInProgress = true;
		}
	}

}
