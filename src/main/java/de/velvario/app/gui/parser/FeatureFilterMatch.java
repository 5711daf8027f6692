/*
 * Pairs a Feature with a float matching score. Both can be replaced through setters, and no range
 * is enforced on the score.
 */
package de.velvario.app.gui.parser;

public class FeatureFilterMatch {

    public FeatureFilterMatch(Feature feature,
            float matching) {
        mFeature = feature;
        mMatching = matching;
    }
    private Feature mFeature;
    public Feature getFeature() {
        return mFeature;
    }
    public float getMatching() {
        return mMatching;
    }
    public void setFeature(Feature feature) {
        mFeature = feature;
    }
    public void setMatching(float matching) {
        mMatching = matching;
    }

    private float mMatching;

}
