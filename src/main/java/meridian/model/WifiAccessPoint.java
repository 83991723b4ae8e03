/*
 * Builds an immutable access point from one JSON entry: its id, the BSSIDs of its radios in lower
 * case, and the map and position where it stands. A missing key or a wrong type makes the
 * constructor throw JSONException, so a partial object is never produced.
 */
package meridian.model;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A known Wi-Fi access point of the site: the BSSIDs of its radios and where it stands on which map.
 */
public final class WifiAccessPoint {
	public final String id;
	public final String[] addresses;
	public final String mapId;
	public final float xPosition;
	public final float yPosition;

	/**
	 * One entry of the app JSON "access_points" array: {"id", "bssids", "map_id", "x", "y"}.
	 */
	public WifiAccessPoint(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		JSONArray bssids = json.getJSONArray("bssids");
		this.addresses = new String[bssids.length()];
		// Scan results report BSSIDs in lower case.
		for (int i = 0; i < addresses.length; i++) {
			// Locale.US keeps the lowering the same whatever the device locale is, so the stored
			// strings compare equal to the scan results on every device.
			addresses[i] = bssids.getString(i).toLowerCase(Locale.US);
		}
		this.mapId = json.getString("map_id");
		this.xPosition = (float) json.getDouble("x");
		this.yPosition = (float) json.getDouble("y");
	}

	public final String getId() {
		return id;
	}
}
