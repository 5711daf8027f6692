package de.velvario.app.gui.parser;

import android.content.Context;

import de.velvario.app.DebugVelvario;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads all data delivered by the WFS service
 * 
 */
public final class JSONParser {
    private JSONParser() {
        super();
    }

    /**
     * Json keys for key name reference
     */
    public static final String FEATURES = "features";
    public static final String FIELD_ALIASES = "fieldAliases";
    /**
     * Log tag
     */
    private static final String LOGTAG = DebugVelvario.mkTag(JSONParser.class);

    /**
     * Parses all data into a {@link FeatureStore}
     * 
     * @return
     */
    public static FeatureStore parse(Context context) {
        FeatureStore fs;
        String bufferString;
        int size;
        InputStream is;

        fs = null;
        bufferString = null;
        size = 0;
        is = null;
        try {
            is = context.getAssets().open("newdata_radius_1km.json");
            // available() is taken as the full asset length, and a single read() call is expected
            // to fill the buffer.
            size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decodes with the platform default charset.
            bufferString = new String(buffer);
            fs = parseJSON(bufferString);
        } catch (IOException e) {
            DebugVelvario.elog(LOGTAG, e);
        } catch (final JSONException e) {
            DebugVelvario.elog(LOGTAG, e);
        }
        // Returns null when the asset cannot be read or parsed.
        return fs;

    }

    /**
     * For a given Json-formatted string, this method builds the corresponding
     * data objects and puts them into the FeatureStore
     * 
     * @param jsonString
     *            the json-string to parse
     * @return the FeatureStore holding the parsed results
     * @throws JSONException
     */
    public static FeatureStore parseJSON(String jsonString)
            throws JSONException {
        final FeatureStore fs;
        final List<Feature> feats;
        final HashMap<String, String> fieldAliases;
        final JSONObject json, aliases;
        final JSONArray jfeatures;

        fs = new FeatureStore();
        feats = new ArrayList<Feature>();
        fieldAliases = new HashMap<String, String>();
        json = new JSONObject(jsonString);
        // Both "features" and "fieldAliases" are required; if either is missing a JSONException is
        // thrown.
        jfeatures = json.getJSONArray(FEATURES);
        aliases = json.getJSONObject(FIELD_ALIASES);

        for (int i = 0; i < jfeatures.length(); i++) {
            final JSONObject jsonFeature = jfeatures.getJSONObject(i);
            final Feature feat = Feature.parse(jsonFeature, aliases);
            feats.add(feat);
        }

        final JSONObject jfieldAliases = json.getJSONObject(FIELD_ALIASES);

        fs.setFeatures(feats);
        Iterator<String> iterator = jfieldAliases.keys();
        while (iterator.hasNext()) {
            String jfieldKey = iterator.next();
            final String jfieldEntry = jfieldAliases.getString(jfieldKey);
            fieldAliases.put(jfieldKey, jfieldEntry);
        }
        // The store copies the map, so it is handed over once the loop has filled it.
        fs.setFieldAliases(fieldAliases);

        return fs;
    }
}
