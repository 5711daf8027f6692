package de.velvario.app.gui.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geometry of the ESRI JSON format delivered by the area analysis.
 */
public abstract class Geometry {

	/**
	 * Only polygons ("rings") are read; any other geometry gives null.
	 */
	public static Geometry parse(final JSONObject json) throws JSONException {
		// The callers must expect null for points, polylines and every other geometry.
		if (json.has(ESRIPolygon.RINGS)) {
			return new ESRIPolygon(json.getJSONArray(ESRIPolygon.RINGS));
		}
		return null;
	}

}
