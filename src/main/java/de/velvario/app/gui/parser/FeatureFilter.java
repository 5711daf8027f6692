/*
 * Reduces a fixed feature list to those whose numeric properties reach every enabled threshold.
 * Each enabled FilterSetting names a property, and the property text is truncated to an int before
 * comparison. Disabled settings are skipped, and the first failed setting rejects the feature.
 */
package de.velvario.app.gui.parser;

import de.velvario.app.DebugVelvario;
import de.velvario.app.gui.model.FilterSetting;

import java.util.ArrayList;
import java.util.List;

public class FeatureFilter {

    public static final String TAG = DebugVelvario
            .mkTag(FeatureFilter.class);

    private List<Feature> mAllFeatures;

    public FeatureFilter(List<Feature> allFeatures) {
        mAllFeatures = allFeatures;
    }

    public List<Feature> filter(
            List<FilterSetting> filterSettings) {
        List<Feature> res;
        // Without settings, the stored list itself comes back, not a copy. Any other call builds a
        // new list.
        if (filterSettings == null) {
            res = mAllFeatures;
        } else {
            res = new ArrayList<Feature>();
            for (Feature f : mAllFeatures) {
                boolean matchFilter = true;
                for (FilterSetting filterSetting : filterSettings) {
                    if (!filterSetting.isEnabled()) {
                        continue;
                    }
                    String valueString = f.getProperty(filterSetting.getPropertyName());
                    // An empty or non-numeric property counts as 0.
                    int value;
                    try {
                        // For example, "3.7" becomes 3. An empty property from getProperty throws
                        // NumberFormatException and so counts as 0.
                        value = Double.valueOf(valueString).intValue();
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    // For example, a filter value of 2 keeps a value of 3 and drops a value of 1.
                    // A negative filter value meets neither branch, so it rejects every feature.
                    int filterValue = filterSetting.getFilterValue();
                    // A filter value of 0 accepts everything, otherwise the value must reach it
                    if (!(filterValue == 0 || filterValue > 0
                            && value >= filterValue)) {
                        matchFilter = false;
                        break;
                    }
                }
                if (matchFilter) {
                    res.add(f);
                }
            }
        }
        return res;
    }
}
