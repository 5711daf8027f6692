package de.velvario.app.gui.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place from the Places nearby search, shown as a marker.
 */
public class POI {

	public String id;
	public String name;
	public String vicinity;
	/** URL of the place's icon. */
	public String icon;
	public LatLng location;

	/**
	 * Reads one entry of the "results" array. The id is "place_id", or "id" where that is
	 * missing.
	 */
	public static POI fromJSON(final JSONObject json) throws JSONException {
		final POI poi = new POI();
		// place_id is preferred. When both keys are missing, getString throws and the place is not
		// read.
		poi.id = json.has("place_id") ? json.getString("place_id") : json.getString("id");
		// optString gives "" for a missing name, vicinity or icon, but geometry.location must
		// exist.
		poi.name = json.optString("name");
		poi.vicinity = json.optString("vicinity");
		poi.icon = json.optString("icon");
		final JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
		poi.location = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
		return poi;
	}

}
