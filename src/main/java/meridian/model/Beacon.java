/*
 * Immutable beacon record built from one JSON entry; the required keys throw JSONException when
 * absent, which aborts the whole app parse.
 */
package meridian.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A known BLE beacon of the site: its iBeacon major/minor id and where it hangs on which map.
 */
public final class Beacon {
	public final String id;
	public final String mapId;
	public final float xPosition;
	public final float yPosition;

	/**
	 * One entry of the app JSON "beacons" array: {"major", "minor", "map_id", "x", "y"}.
	 */
	public Beacon(JSONObject json) throws JSONException {
		// The id has the form BeaconParser gives a sighting, "major/minor".
		this.id = json.getInt("major") + "/" + json.getInt("minor");
		// getString and getDouble throw rather than default, so a beacon never has partial data.
		this.mapId = json.getString("map_id");
		this.xPosition = (float) json.getDouble("x");
		this.yPosition = (float) json.getDouble("y");
	}

	/**
	 * The key AppConfig indexes beacons under.
	 */
	public final String getId() {
		return id;
	}
}
