/*
 * Base class for location sources. Subclasses supply start, stop and getName, while setup and
 * shutdown use the running flag so each is acted on only once in turn. addFix keeps up to four
 * recent fixes sorted best-first and tells the listener whenever the best one changes.
 */
package meridian.location;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public abstract class LocationProvider
{
	// The local reference for the location callback.
	LocationListener2 listener;
	private ArrayList <LocationEstimate> recentFixes = new ArrayList<LocationEstimate>(4);
	private boolean running = false;	
	
	// Debug Logging
	protected void log(String message) {
		// Only logs when debug is set.
		if (debug) Log.d(TAG, this.getName() + "(" + String.valueOf(this.hashCode()) + "): " + message);
	}
	
	protected final void log(String format, Object... args) {
		log(String.format(Locale.getDefault(), format, args));
	}
	
	// Creating instance variable to store the enabling/disabling of the debug logging
    public boolean debug = false;
    private static final String TAG = LocationProvider.class.getSimpleName();
	
	/**
	 * Trims to three entries before adding, so the list holds at most four. Because compareQuality
	 * depends on the current time, re-sorting even with a null newFix can change the head and fire
	 * the listener.
	 */
	public final boolean addFix(LocationEstimate newFix) {
		while (recentFixes.size() >= 4) recentFixes.remove(3);
	
		LocationEstimate currentBest = (recentFixes.size() > 0) ? recentFixes.get(0) : null;
		if (newFix != null) recentFixes.add(newFix);
		Collections.sort(recentFixes);
		LocationEstimate newBest = (recentFixes.size() > 0) ? recentFixes.get(0) : null;
		
		// This is an identity check, so a new fix notifies only if it becomes the head.
		boolean newBestIsBetter = (currentBest != newBest);
		if (newBestIsBetter && this.listener != null) listener.onLocationChanged(newBest);
		
		// True if the best fix changed.
		return newBestIsBetter;
	}

	// Stop this provider.
	public abstract void stop();
	public abstract void start();
	public abstract String getName();
	
	public final void shutdown() {
		if (running) {
			this.stop();
			this.running = false;
		} else {
			log("Shutdown called before setup!");
		}
	}
	
	public final void setup() {
		if (!running) {
			this.start();
			this.running = true;
		} else {
			log("Setup called while already running!");
		}
	}
}
