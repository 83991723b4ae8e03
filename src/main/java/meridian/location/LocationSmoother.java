/*
 * Smooths fixes by keeping those from the last windowMs milliseconds and returning a 2 by 2 box
 * centred on the mean of their box centres. The box carries the oldest kept fix's map, time and
 * source.
 */
package meridian.location;

import android.graphics.RectF;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class LocationSmoother
{
	long windowMs;
	private Queue <LocationEstimate> history;
	
	public LocationSmoother(long windowMs)
	{
		this.windowMs = windowMs;
		history = new LinkedList <LocationEstimate>();
	}
	
	private LocationEstimate computeAverage() {
		LocationEstimate result = null;
		float avgX = 0, avgY = 0;
		int count = history.size();
		
		Iterator <LocationEstimate> i = history.iterator();
		while (i.hasNext()) {
			LocationEstimate current = i.next();
			// The result is a copy of the first fix in history, so the fixes in the window keep
			// their own bounds.
			if (result == null) result = new LocationEstimate(current.mapId, current.bounds, current.time, current.source);
			
			// Each centre is divided by count before summing, so centres (0,0) and (4,2) give
			// (2,1) and a box of (1,0,3,2).
			avgX += (current.bounds.centerX() / (float)count);
			avgY += (current.bounds.centerY() / (float)count);
		}
		
		if (result != null) result.bounds = new RectF(avgX - 1, avgY - 1, avgX + 1, avgY + 1);
		
		return result;
	}

	public final LocationEstimate smooth(LocationEstimate currentFix) {
		history.offer(currentFix);
		long cutoff = new Date().getTime() - this.windowMs;
		while (history.peek().time.getTime() < cutoff) history.poll();
		return computeAverage();
	}
	
}
