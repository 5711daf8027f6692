package de.velvario.app.gui.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Value Object Store holding the parsed features and their field aliases
 * 
 * 
 */
public class FeatureStore {
    /**
     * List of all path attributes
     */
    private final List<Feature> mFeatures = new ArrayList<Feature>();
    /**
     * List of all path attribute aliases
     */
    private final HashMap<String, String> mFieldAliases = new HashMap<String, String>();

    /**
     * Only classes in this package can create a store.
     */
    FeatureStore() {
        super();
    }

    /**
     * Returns a copy of all {@link Feature}s
     * 
     * @return
     */
    public List<Feature> getFeatures() {
        final List<Feature> res = new ArrayList<Feature>(mFeatures.size());
        res.addAll(mFeatures);
        return res;
    }

    /**
     * Reads an alias by the features field name
     * 
     * @param fieldName
     * @return
     */
    public String getFieldAlias(String fieldName) {
        return mFieldAliases.get(fieldName);
    }

    /**
     * Returns a copy of all field aliases
     * 
     * @return
     */
    public HashMap<String, String> getFieldAliases() {
        final HashMap<String, String> res = new HashMap<String, String>();
        res.putAll(mFieldAliases);
        return res;
    }

    /**
     * Replaces the whole feature list; the store keeps its own list, so later changes to the
     * argument are not seen.
     */
    public void setFeatures(List<Feature> features) {
        mFeatures.clear();
        mFeatures.addAll(features);
    }

    public void setFieldAliases(HashMap<String, String> fieldAliases) {
        // Aliases are merged into the map, so keys from earlier calls are kept unless overwritten.
        mFieldAliases.putAll(fieldAliases);
    }
}
