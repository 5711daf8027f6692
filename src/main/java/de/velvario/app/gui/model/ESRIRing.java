package de.velvario.app.gui.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One ring of an ESRI polygon, read from its [x, y] pairs: x is the longitude, y the latitude.
 */
public class ESRIRing {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();

	ESRIRing(final JSONArray points) throws JSONException {
		for (int i = 0; i < points.length(); i++) {
			final JSONArray point = points.getJSONArray(i);
			// ESRI gives [x, y], but LatLng takes latitude first, hence index 1 before 0. Further
			// values in a point are ignored.
			mPoints.add(new LatLng(point.getDouble(1), point.getDouble(0)));
		}
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

}
