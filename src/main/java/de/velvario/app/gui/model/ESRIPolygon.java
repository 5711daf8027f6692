package de.velvario.app.gui.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An ESRI polygon: a list of rings, the first one being the outline.
 */
public class ESRIPolygon extends Geometry {

	/**
	 * Package-private, so Geometry.parse() can test for the same key.
	 */
	static final String RINGS = "rings";

	private final List<ESRIRing> mRings = new ArrayList<ESRIRing>();

	ESRIPolygon(final JSONArray rings) throws JSONException {
		for (int i = 0; i < rings.length(); i++) {
			// Each ring must be an array, or getJSONArray throws and the whole polygon fails.
			mRings.add(new ESRIRing(rings.getJSONArray(i)));
		}
	}

	public List<ESRIRing> getRings() {
		return mRings;
	}

}
