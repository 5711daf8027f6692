/*
 * Builds the query string for a feature request. A location gives the X and Y coordinates, and
 * fields added through field, readSetting or readAllSettings are gathered into one JSON array that
 * build appends together with the radius. The setters return the builder so calls can be chained,
 * and build only reads the state, so it can run more than once.
 */
package de.velvario.app.gui.parser;

import com.google.android.gms.maps.model.LatLng;

import de.velvario.app.DebugVelvario;
import de.velvario.app.gui.model.FilterSetting;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fluent builder for WFS parameters
 * 
 */
public final class FeatureLoaderParam {
    /**
     * Log tag
     */
    public static final String TAG = DebugVelvario.mkTag(FeatureLoaderParam.class);
    /**
     * JSONArray holding the WFS parameters
     */
    private JSONArray mFields;
    /**
     * Location position holding the location coordinates
     */
    private LatLng mPosition;
    /**
     * Request radius
     */
    private int mRadius = 2000;

    /**
     * Constructor without filter
     * 
     * @param location
     */
    public FeatureLoaderParam(LatLng location) {
        // No filter array is created here, so build emits only the coordinates until a field is
        // added.
        mPosition = location;
    }

    public FeatureLoaderParam(LatLng location, List<FilterSetting> settingList) {
        super();
        mPosition = location;
        // Settings are read during construction, so the list must not be null or the loop fails.
        readAllSettings(settingList);
    }

    public final String build() {
        try {
            final StringBuilder geoUrlSb = new StringBuilder();

            // Longitude goes into X and latitude into Y; a position at latitude 52.5 and longitude
            // 13.4 with no fields gives X=13.4&Y=52.5.
            geoUrlSb.append("X=").append(mPosition.longitude);
            geoUrlSb.append("&Y=").append(mPosition.latitude);

            // R and Filter are appended only once at least one field exists, so a radius on its
            // own is never sent.
            if (mFields != null) {
                JSONObject filterObj;
                geoUrlSb.append("&R=").append(mRadius);

                filterObj = new JSONObject();
                filterObj.put("fields", mFields);
                geoUrlSb.append("&Filter=").append(filterObj.toString());
            }
            DebugVelvario.vlog(TAG, geoUrlSb.toString());
            return geoUrlSb.toString();
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a filter field to the service request
     * 
     * @param filterName
     * @param value
     * @return
     */
    public final FeatureLoaderParam field(String filterName, int value) {
        JSONObject field;
        try {
            field = new JSONObject();
            // A null or empty name is logged and dropped, and the array stays unchanged.
            if (filterName == null || filterName.equals("")) {
                DebugVelvario.elog(TAG, "NO WEBSERVICE NAME FOR : " + this);
            } else {
                field.put("name", filterName);
                field.put("value", value);
                if (mFields == null) {
                    mFields = new JSONArray();
                }
                mFields.put(field);
            }
        } catch (final JSONException jse) {
            DebugVelvario.elog(TAG, jse);
        }
        return this;
    }

    public final FeatureLoaderParam radius(int radius) {
        // Negative values are stored as positive, so radius(-500) later yields R=500.
        mRadius = Math.abs(radius);
        return this;
    }

    public void readAllSettings(List<FilterSetting> settingList) {
        for (FilterSetting setting : settingList) {
            readSetting(setting);
        }
    }

    /**
     * Adds a {@link FilterSetting}
     * 
     * @param setting
     */
    public void readSetting(FilterSetting setting) {
        // A value of -1 or lower marks the setting as unused and it is skipped, while 0 is still
        // sent.
        if (setting.getFilterValue() > -1) {
            field(setting.getFilterKey(), setting.getFilterValue());
        }
    }
}
