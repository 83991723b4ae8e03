/*
 * Coordinates location requests from any number of helper instances through static state shared by
 * all of them: the provider list, the active requests, a cache of recent fixes and the current
 * best fix, mostly guarded by lock. requestLocation registers a persistent request and builds
 * providers for the current site. The providers report to a single ProviderListener, which sorts
 * new fixes into the cache and updates currentFix. release saves the cache to a file in the app
 * cache directory, withdraws this instance's requests, then signals the listener with null so
 * providers stop once no requests remain. loadCache restores that file and drops fixes older than
 * 60 s.
 */
package meridian.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.util.DeviceInfo;

public final class LocationHelper
{   
	public static boolean debug = false;
	/**
	 * Shared monitor for the static lists; ProviderListener locks it too.
	 */
	final static Object lock = new Object();
	
	// Active location requests.
	private ArrayList <LocationRequest> requests = new ArrayList <LocationRequest>();
	/**
	 * Requests from every helper instance; ProviderListener removes expired or satisfied ones
	 * while iterating.
	 */
	static ArrayList <LocationRequest> activeRequests = null;
	
	// Provider Stuff
	private static ArrayList <LocationProvider> providers = null;
	/**
	 * True from provider setup in buildProviders until shutdownProviders.
	 */
	private static boolean providersBuilt = false;
	/**
	 * Site id the current providers were built for; when it matches and providers exist, a rebuild
	 * is skipped.
	 */
	private static String providersKey;
	/**
	 * One listener for all providers, created by the first requestLocation and tied to that
	 * helper.
	 */
	private static ProviderListener locationListener;

	// Location Caching
	static ArrayList <LocationEstimate> cachedFixes = null;
	/**
	 * Head of cachedFixes as last seen by the listener; shutdownProviders clears it.
	 */
	static LocationEstimate currentFix; 
	
	// Private reference to the context
	private Context appContext;
	
	// ------------------------------
	// Track State via the Application
	// ------------------------------
	
	public LocationHelper(Context context)
	{
		// Keeps the application context so the helper does not hold on to an Activity.
		appContext = context.getApplicationContext();
		if (activeRequests == null) activeRequests = new ArrayList<LocationRequest>();
		if (providers == null) providers = new ArrayList<LocationProvider>();
		// The empty list must exist before loadCache is called, because loadCache returns at once
		// while the list is null or non-empty.
		if (cachedFixes == null) {
			cachedFixes = new ArrayList <LocationEstimate>(8);
			loadCache(context);
		}
	}
	
	// Clear the location cache.
	public static void clearCache(Context context) {
		if (cachedFixes != null && cachedFixes.size() > 0) {
			if (context != null) {
				synchronized (lock) {
					cachedFixes.clear();
					File cacheRoot = context.getCacheDir();
					File cacheDir = new File(cacheRoot, "locations_cache");
					if ((!cacheDir.exists() && cacheDir.mkdir()) || cacheDir.isDirectory()) {
						File cache = new File(cacheDir, "locations");
						if (cache.exists()) {
							if (cache.delete()) Log.d("LocationHelper","Dumped Cached Locations.");
						}
					}
				}
			}
		}
	}
	
	// Set the debug flag of the location helper
	public static void setDebug(boolean debug) {
		LocationHelper.debug = debug;
	}
	
	/**
	 * Converts a [lat, lng] pair in place to map [x, y]. The loop body runs once for i = 0, so
	 * only the first pair is converted. For example, lat 10 and lng 20 with scale 0.9 give (18,
	 * -10) before the matrix.
	 */
	public static void toMapCoordinates (float[] result, MapInfo map) {
		for (int i = 0; i <= 0; i++) {
			float[] pt = new float[2];
			pt[0] = result[i * 2 + 1];							// Swap X and Y because meridian uses [lat,lng] and maps use [x,y]
			pt[1] = -1 * result[i * 2]; 						// Negate Y because meridian uses +lat = North.
			pt[0] *= map.scale;									// Scale the longitude into map units.
			map.matrix.mapPoints(pt);
			result[i*2+1] = pt[1];
			result[i*2] = pt[0];
		}
	}
	
	/**
	 * Only rebuilds when providers are already running; otherwise it does nothing.
	 */
	public static void restartProviders() {
		if (providersBuilt) {
			shutdownProviders();
			buildProviders();
		}
	}
	
	/**
	 * Inverse of toMapCoordinates. The point goes through the inverted matrix, x divided by scale
	 * becomes lng in index 1, and negated y becomes lat in index 0, so (18, -10) at scale 0.9
	 * returns to lat 10 and lng 20.
	 */
	public static void fromMapCoordinates (float[] result, MapInfo map) {
		for (int i = 0; i <= 0; i++) {
			float[] pt = new float[2];
			pt[0] = result[i * 2];
			pt[1] = result[i * 2 + 1];
			Matrix inverse = new Matrix();
			map.matrix.invert(inverse);
			inverse.mapPoints(pt);
			
			result[i*2+1] = (float)((double)pt[0] / map.scale);	// Undo the longitude scaling.
			result[i*2] =  -1 * pt[1];							// Negate the Y because meridian uses +lat = North.
		}
	}
	
	public static LocationEstimate getCurrentFix(Context theContext) {
		if (cachedFixes == null) {
			loadCache(theContext);
			if (cachedFixes == null) cachedFixes = new ArrayList<LocationEstimate>();
			else currentFix = (cachedFixes.size() > 0) ? cachedFixes.get(0) : null;
		} else if (currentFix == null) {
			// With no current fix, falls back to the best cached fix, or null if the cache is
			// empty.
			currentFix = (cachedFixes.size() > 0) ? cachedFixes.get(0) : null;
		}
		return currentFix;
	}

	/**
	 * Converts the current fix's box centre back to latitude and longitude, and uses the fix
	 * source as the provider name. Returns null when there is no fix or its map is not in the
	 * config.
	 */
	public static Location getLastLocation(Context theContext) {
		LocationEstimate loc = getCurrentFix(theContext);
		if (loc != null) {
			MapInfo map = loc.getFloor();
			if (map != null) {
				Location result = new Location(loc.source);
				float[] centerCoords = new float[] { loc.bounds.centerX(), loc.bounds.centerY()};
				fromMapCoordinates(centerCoords, map);
				result.setLatitude(centerCoords[0]);
				result.setLongitude(centerCoords[1]);
				// Accuracy is the larger box side in map units multiplied by metersPerUnit.
				result.setAccuracy(Math.max(loc.bounds.width(), loc.bounds.height()) * map.metersPerUnit);
				return result;
			}
		}
		return null;
	}
	
	private static void loadCache(Context theContext) {
		if (cachedFixes == null || cachedFixes.size() > 0) return;
		if (theContext != null) {
			synchronized (lock) {
				File cacheRoot = theContext.getCacheDir();
				File cacheDir = new File(cacheRoot, "locations_cache");
				if ((cacheDir.exists() && cacheDir.isDirectory()) || 
					cacheDir.mkdir()) {
					File cache = new File(cacheDir, "locations");
					if (cache.exists()) {
						try {
							FileInputStream inStream = new FileInputStream(cache);
							ObjectInputStream oIn = new ObjectInputStream(inStream);
							// Replaces the whole list with the saved one; a saved null is handled
							// by the check below.
							cachedFixes = (ArrayList<LocationEstimate>)oIn.readObject();
							oIn.close();
							
						} catch (Exception e) {
							// On any read failure the file is deleted, so a broken cache is not
							// read again.
							Log.e("LocationHelper", "Error", e);
							if (!cache.delete()) {
								Log.d("LocationHelper","Failed to delete location cache!");
							}
						}
					}
				}
				if (cachedFixes == null) cachedFixes = new ArrayList<LocationEstimate>(8);
				// Purge Invalid location fixes.
				Iterator<LocationEstimate> fixIterator = cachedFixes.iterator();
				// The cutoff is 60,000 ms before now, so older fixes are dropped.
				Date timeout = new Date(new Date().getTime() - (60 * 1000));
				while (fixIterator.hasNext()) {
					LocationEstimate fix = fixIterator.next();
					if (fix.time.before(timeout)) fixIterator.remove();
				}
			}
		}
	}
	
	/**
	 * Skips the rebuild when providers already exist for the same site. Otherwise it picks one of
	 * BLE beacons, Wi-Fi access points or the location server, in that priority, adds the system
	 * provider when allowed, and starts everything that is not yet started.
	 */
	private static void buildProviders() {
		Log.d("LocationHelper", "Build Providers");
		AppConfig currentConfig = AppConfig.getInstance();
		if (providersKey !=null && currentConfig !=null && providersKey.equals(currentConfig.getSiteId()) && providers.size() > 0) {
			Log.d("LocationHelper", "Providers are already built.");
		} else {
			if (providersBuilt) shutdownProviders();
			synchronized (lock) {
				if (currentConfig == null) providersKey = null;
				else { 
					if (currentConfig.context != null) {
						PreferenceManager.getDefaultSharedPreferences(currentConfig.context);
						if (currentConfig.beacons.size() > 0 && meridian.util.AppConfig.supportsBluetoothLe(currentConfig.context)) {
							Log.d("LocationHelper", "BLE Provider Built");
							LocationProvider provider = new BeaconLocationProvider(currentConfig.context, currentConfig.beacons, currentConfig.beaconUuid);
							provider.debug = true;
							provider.listener = locationListener;
							providers.add(provider);
						} else if (currentConfig.accessPoints.size() > 0) {
							LocationProvider provider;
							Log.d("LocationHelper", "Wifi AP Provider Built");
							provider = new WifiLocationProvider(currentConfig.context, currentConfig.accessPoints); 
							provider.listener = locationListener;
							providers.add(provider);
						} else if (currentConfig.locationServer != null && currentConfig.locationServer.length() > 0) {
							Log.d("LocationHelper", "Location Server Provider Built");
							LocationProvider provider = new ServerLocationProvider(currentConfig.context, currentConfig.locationServer,currentConfig.site.siteId);
							provider.listener = locationListener;
							providers.add(provider);
						} 
						if (DeviceInfo.canUseSystemLocation(currentConfig.context)) {
							Log.d("LocationHelper", "System Provider Built");
							LocationProvider provider = new SystemLocationProvider(currentConfig.context);
							provider.listener = locationListener;
							providers.add(provider);
						}
						providersKey = currentConfig.getSiteId();
						
						// Purge Invalid location fixes.
						Iterator<LocationEstimate> fixIterator = cachedFixes.iterator();
						Date timeout = new Date(new Date().getTime() - (60 * 1000));
						while (fixIterator.hasNext()) {
							LocationEstimate fix = fixIterator.next();
							// Also drops fixes whose map is not part of the current site, since
							// the cache may come from another site.
							if (!currentConfig.maps.containsKey(fix.mapId) || fix.time.before(timeout)) {
								fixIterator.remove();
							}
						}
					}
				}
			}
		}
		// providersBuilt ensures each provider's setup runs only once per build.
		synchronized(lock) {
			if (!providersBuilt) {
				providersBuilt = true;
				Log.d("LocationHelper", "Setup");
				Iterator <LocationProvider> p = providers.iterator();
				while (p.hasNext()) {
					p.next().setup();
				}
			}
		}
	}
	
	/**
	 * Detaching the listener first stops a provider's later addFix calls from reaching the shared
	 * listener. Clearing currentFix makes getCurrentFix fall back to the cache, and clearing the
	 * list makes the next build start fresh.
	 */
	static void shutdownProviders() {
		synchronized(lock) {
			if (providersBuilt) {
				Log.d("LocationHelper", "Shutdown");
				providersBuilt = false;
				currentFix = null;
				Iterator <LocationProvider> p = providers.iterator();
				while (p.hasNext()) {
					LocationProvider current = p.next();
					current.listener = null;
					current.shutdown();
				}
				LocationHelper.providers.clear();
			}
		}
	}
	
    /**
     * Overwrites the cache file with the current list, then removes only this instance's requests
     * from the shared list.
     */
    public final void release()
    {
    	Log.d("LocationHelper", "Release");

    	Context theContext = this.appContext;
    	if (cachedFixes != null && cachedFixes.size() > 0) {
			if (theContext != null) {
				synchronized (lock) {
					File cacheRoot = theContext.getCacheDir();
					File cacheDir = new File(cacheRoot, "locations_cache");
					if ((cacheDir.exists() && cacheDir.isDirectory()) || 
						cacheDir.mkdir()) {
						File cache = new File(cacheDir, "locations");
						
						try {
							FileOutputStream outStream = new FileOutputStream(cache);
							ObjectOutputStream oOut = new ObjectOutputStream(outStream);
							oOut.writeObject(LocationHelper.cachedFixes);
							oOut.close();
							Log.d("LocationHelper", "Dumped location cache to file.");
							
						} catch (Exception e) {
							Log.e("LocationHelper", "Error", e);
						}
					}
				}
			}
    	}
    	
		for (Iterator<LocationRequest>  iter = requests.iterator(); iter.hasNext(); ) {
			LocationRequest request =  iter.next();
			synchronized (lock) {
				LocationHelper.activeRequests.remove(request);
			}
			iter.remove();
		}
    	
    	// A null fix tells ProviderListener to shut providers down if no active requests remain.
    	if (locationListener != null) locationListener.onLocationChanged(null);
   }

    final public void requestLocation(Context theContext, long maxAgeMs, long timeoutMs) {
    	if (locationListener == null) locationListener = new ProviderListener(this);
    	Log.d("LocationHelper", "Aquire");
    	// Seeded with the current fix so an existing fix can satisfy the request at once.
    	LocationRequest newRequest = new PersistentRequest(this, maxAgeMs, timeoutMs);
		newRequest.updateFix(currentFix);
   		if (theContext instanceof Activity) {
			// The requester name only appears in the listener's log of active requests.
			newRequest.requesterName = ((Activity)theContext).getClass().getSimpleName();
    	} else newRequest.requesterName = "Application";
   		
   		if (!providersBuilt) {
   			Log.w("LocationHelper", "Location requested before location services have been acquired, odds are a location wont be returned.");
   		}
   		
    	this.requests.add(newRequest);
		synchronized (lock) {
			LocationHelper.activeRequests.add(newRequest);
		}
    	buildProviders();
    }
	
    /**
     * Defaults to a 60 s maximum fix age and a 30 s timeout.
     */
    final public void requestLocation (Context theContext) {
    	this.requestLocation(theContext, 1000 * 60, 1000 * 30);
    }
}
