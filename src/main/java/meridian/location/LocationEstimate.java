/*
 * Holds one position fix as a rectangle on a map, together with the map id, the time and the
 * provider name. It also ranks fixes so that a sorted list puts the best one first. fromLocation
 * turns a platform Location into map units, projectTo carries a box onto the default map, and
 * getAccuracy turns box size into meters. compareQuality, which compareTo calls, returns 1 when
 * the candidate is better, so Collections.sort leaves the best fix at index 0. The bounds are
 * transient and are written by hand during serialization.
 */
package meridian.location;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import meridian.model.AppConfig;
import meridian.model.MapInfo;

/*
 * Stores information about an object such as userLocation
 */
public final class LocationEstimate implements Serializable, Comparable
{
	// A description of the provider that monitored the entity e.g. "QUIPS".
	public String source;
	// The map-id of the map that contains the box
	public String mapId;
	//The location that corresponds to the confidence associated with the object on a map.
	public transient RectF bounds;
	//The time associated with the location.
	public Date time;
	
	/**
	 * Source starts as an empty string, so a fix built with this constructor never matches the
	 * named sources in compareQuality.
	 */
	public LocationEstimate(String mapId, RectF boundingBox, Date dateTime) {
		super();
		this.mapId = "";
		this.source = "";
		this.mapId = mapId;
		this.bounds = boundingBox;
		this.time = dateTime;
	}
	
	public LocationEstimate(String mapId, RectF boundingBox, Date dateTime, String source) {
		this(mapId, boundingBox, dateTime);
		this.source = source;
	}
	
	/**
	 * Returns null when pos or the map config is missing, or when no enabled map with a
	 * non-identity matrix fully contains the fix box. A non-default map replaces any earlier
	 * match, while the default map is used only if nothing matched before it.
	 */
	public static LocationEstimate fromLocation (Location pos) {
		LocationEstimate result = null;
		
		if (pos != null && AppConfig.getInstance() != null && AppConfig.getInstance().maps != null) {
			// Uses 111131.745 meters per degree, so a 50 m accuracy gives a half-width of about
			// 0.00045.
			double threshold = pos.getAccuracy() / 111131.745; // meters of error as fraction of a degree lat/lng

			for (MapInfo map : AppConfig.getInstance().maps.values()) {
				if (!map.enabled || map.matrix.isIdentity()) continue;
				// This is the frame before the matrix is applied: x is longitude times map.scale
				// and y is negated latitude, the same frame that LocationHelper.toMapCoordinates
				// uses.
				PointF mapCoordinates = new PointF((float)(pos.getLongitude() * map.scale), (float)(-1d * pos.getLatitude()));
				RectF bounds = new RectF(mapCoordinates.x, mapCoordinates.y, mapCoordinates.x, mapCoordinates.y);
				bounds.inset((float)-threshold, (float)-threshold);

				float[] pt = new float[] {mapCoordinates.x, mapCoordinates.y};
				map.matrix.mapPoints(pt);
				RectF projectedBounds = new RectF(bounds);
				map.matrix.mapRect(projectedBounds);
				
				// The whole projected box must lie inside the map image, not just its centre.
				boolean containsPoint = new RectF(0,0,map.width, map.height).contains(projectedBounds);
				if (containsPoint) {
					if (result == null || map != MapInfo.getDefault()) {
						result = new LocationEstimate(map.id, projectedBounds, new Date(pos.getTime()));
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Never returns 0. For example, with both sources QUIPS, this fix 5000 ms old and the
	 * candidate 1000 ms old, the delta of 4000 exceeds the 3000 ms limit, so the result is 1.
	 */
	public final int compareQuality(LocationEstimate candidate) {
		 int result = 1;
		 
		 if (candidate == null) return 1;
		 
		 // Positive when the candidate is newer.
		 long candidateAgeDelta = getAge() - candidate.getAge();
		 
		 // Fixes of similar age from different sources: QUIPS wins, then MSE.
		 final int acceptDelta = 20000;
		 // Source priority applies only within 20 s and only when both sources are non-null and
		 // differ.
		 if (Math.abs(candidateAgeDelta) <= acceptDelta && candidate.source != null && this.source != null && !candidate.source.equals(this.source)) {
			 if (candidate.source.equals("QUIPS")) return 1;
			 if (this.source.equals("QUIPS")) return -1;
			 if (candidate.source.equals("MSE")) return 1;
			 if (this.source.equals("MSE")) return -1;
		 }
		 
		 long maxAge;
		 if (this.source.equals("QUIPS")) maxAge = 3000;
		 else maxAge = 10000;
		 if (this.source.equals("MSE")) maxAge = 8000;
		 
		 // This fix is stale when it is older than the candidate by more than maxAge; the
		 // candidate is stale in the reverse case.
		 boolean currentTooOld = candidateAgeDelta > maxAge;
		 boolean candidateTooOld = candidateAgeDelta < -maxAge;
		 boolean candidateNewer = candidateAgeDelta > 0;
		 
		 // Age check first.
		 if (currentTooOld) return 1;
		 else if (candidateTooOld) return -1;
		 
		 // On the same map, a newer candidate wins in every branch below, and an older one wins
		 // only when its accuracy value is more than 30 smaller.
		 if (this.mapId.equals(candidate.mapId)) {
			 float candidateDelta = this.getAccuracy() - candidate.getAccuracy();
			 boolean currentMoreAccurate = candidateDelta > 30;
			 boolean candidateMoreAccurate = candidateDelta < -30;
			 boolean candidateSimilarAccuracy = candidateDelta < 0;
			 
			 if (candidateSimilarAccuracy && candidateNewer) return 1;
			 else if (candidateNewer && !candidateMoreAccurate) return 1;
			 else if (!candidateNewer && currentMoreAccurate) return 1;
		 }
		 
		 // Across maps, or when accuracy did not decide, the newer fix wins, and an equal age
		 // keeps this one.
		 if (candidateNewer) result = 1;
		 else result = -1;
		 
		 return result;
	}
	
	/**
	 * Returns an empty rectangle when either map is unknown, when the target is not the default
	 * map, or when either matrix is the identity. For the same map it returns this.bounds itself,
	 * so changing the result changes this fix.
	 */
	public final RectF projectTo(MapInfo otherMap) {
		RectF result;
		
		MapInfo sourceMap = getFloor();
		if (sourceMap == null || otherMap == null) {
			result = new RectF();
		} else if (otherMap.id.equals(sourceMap.id)) {
			result = this.bounds;
		} else if (otherMap != MapInfo.getDefault() || sourceMap.matrix.isIdentity() || otherMap.matrix.isIdentity()) {
			result = new RectF();
		} else {
			// Undoes the source matrix to reach the scaled-longitude and negated-latitude frame,
			// rescales x from the source map's scale to the target's, then applies the target
			// matrix.
			result = new RectF();
			Matrix toLatLng = new Matrix();
			sourceMap.matrix.invert(toLatLng);
			toLatLng.mapRect(result, this.bounds);
			double adjustScale = otherMap.scale / sourceMap.scale;
			result.left *= adjustScale;
			result.right *= adjustScale;
			otherMap.matrix.mapRect(result);
		}
		
		return result;
	}
	
	// RectF itself is not Serializable, so the four edges of the bounds are written here
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The write order is the default fields, then a presence flag, then left, top, right and
		// bottom; readObject must read in exactly this order.
		out.defaultWriteObject();
		out.writeBoolean(bounds != null);
		if (bounds != null) {
			out.writeFloat(bounds.left);
			out.writeFloat(bounds.top);
			out.writeFloat(bounds.right);
			out.writeFloat(bounds.bottom);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Arguments are evaluated left to right, so the four floats land as left, top, right and
		// bottom. When the flag is false, bounds stays null.
		if (in.readBoolean()) bounds = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}

	/**
	 * Null when the config or its map table is missing, or when mapId is not in it.
	 */
	public final MapInfo getFloor()
	{
		return AppConfig.getInstance() != null && AppConfig.getInstance().maps != null ? AppConfig.getInstance().maps.get(mapId) : null;
	}
	
	public final PointF getCenter() { return new PointF(this.bounds.centerX(), this.bounds.centerY()); }
	
	/**
	 * Milliseconds since time; negative when time is in the future.
	 */
	public final long getAge() { return System.currentTimeMillis() - this.time.getTime(); }
	
	public final int compareTo(Object o) {	
		return compareQuality((LocationEstimate) o);
	}
	
	/**
	 * Smaller is better. With no bounds it returns Float.MAX_VALUE, so such a fix loses accuracy
	 * checks. With an unknown map it returns the larger side in map units. Otherwise it returns
	 * the larger side times metersPerUnit, so a 4 by 2 box at 0.5 gives 2.
	 */
	public final float getAccuracy() {
		if (bounds == null) return Float.MAX_VALUE;
		
		MapInfo currentMap = getFloor();
		if (currentMap == null) return Math.abs(Math.max(bounds.width(), bounds.height()));
		
		return Math.max((bounds.width() * currentMap.metersPerUnit), (bounds.height() * currentMap.metersPerUnit));
	}
	
	public final String toString() {
		// Requires non-null bounds, because getCenter reads them.
		return String.format(Locale.getDefault(), "Meridian Location(%s): %s (%.1f,%.1f), confidence: %.1f age: %d", source, (getFloor() == null) ? "NotLoaded" : (getFloor().name != null) ?  getFloor().name : "NULL", getCenter().x, getCenter().y, getAccuracy(), getAge());
	}
}
