/*
 * Turns one JSON feature object into a Feature. The geometry goes through Geometry.parse, the
 * attributes object is kept for string lookups, and two derived attributes are added to it. parse
 * logs any JSON error and still returns the feature with whatever was set before the failure, so
 * getGeometry can be null and getProperty then falls back to an empty string. FeatureAspect reads
 * the stored index rating and the attributes through getProperty.
 */
package de.velvario.app.gui.parser;

import de.velvario.app.DebugVelvario;
import de.velvario.app.gui.model.Geometry;

import org.json.JSONException;
import org.json.JSONObject;

public class Feature {

    private static final String TAG = DebugVelvario
            .mkTag(Feature.class);
    public static final String GEOMETRY = "geometry";
    public static final String PROPERTIES = "attributes";
    private JSONObject mAliases;
    private static final String FIELD_ALIASES = "fieldAliases";

    public static Feature parse(JSONObject jsonObject, JSONObject aliases) {
        Feature newFeature = new Feature();
        JSONObject geometry;
        try {


            geometry = jsonObject.getJSONObject(GEOMETRY);
            Geometry geom = Geometry.parse(geometry);
            newFeature.setGeometry(geom);

            newFeature.mProperties = jsonObject.getJSONObject(PROPERTIES);
            newFeature.mAliases = aliases;

            // The derived miet_quote_1 is the rest of 100, so the pair always adds to 100. For
            // example, miet_quote 62.5 gives 37.5. A missing or non-numeric miet_quote throws
            // here, which skips the index rating and the complement below.
            newFeature.mProperties
                    .put("miet_quote_1",
                            (100. - newFeature.mProperties
                                    .getDouble(FeatureAspect.WOHN1)));
            newFeature.mIndexRating = newFeature.mProperties
                    .getDouble(FeatureAspect.SIM_INDEX);

            // The complement lets the SCORE aspect show the index against its rest. For example, a
            // SIM_INDEX of 0.8 is stored next to about 0.2.
            newFeature.mProperties
                    .put(FeatureAspect.SIM_INDEX_COMPLEMENT, 1.0 - newFeature.mIndexRating);
        } catch (JSONException e) {
            DebugVelvario.elog(TAG, e);
        }

        return newFeature;
    }

    private JSONObject mProperties;
    private Geometry mGeometry;
    /**
     * parse never sets the type, so it stays null unless setType is called.
     */
    private String mType;
    private double mIndexRating;

    public Geometry getGeometry() {
        return mGeometry;
    }

    public double getIndexRating() {
        return mIndexRating;
    }

    /**
     * An absent key gives "" just like a failed parse, so callers cannot tell a missing value from
     * an empty one.
     */
    public final String getProperty(String key) {
        String s = "";
        try {
            // mProperties is null when the parse failed before the attributes were read.
            if (mProperties != null) {
                s = mProperties.getString(key);
            }
        } catch (JSONException e) {
            // ignored
        }
        return s;
    }

    public String getType() {
        return mType;
    }

    public void setGeometry(Geometry geom) {
        mGeometry = geom;
    }

    public void setType(String type) {
        mType = type;
    }

}
