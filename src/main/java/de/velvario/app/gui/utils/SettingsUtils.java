/*
 * Builds the app's filter, map-layer and POI setting lists, and reads and writes their stored
 * values in the "settings" preferences file shared by this package. Filter sliders come from
 * string-array resources or a percent scale, and each is tied to an aspect key through
 * sAspectKeyMap. Layers are returned as an ordered map of preference key to label. POIs are a
 * fixed list whose enabled flags default to true, and filter-active state is a separate boolean
 * flag.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.velvario.app.R;
import de.velvario.app.gui.model.FilterSetting;
import de.velvario.app.gui.model.POISetting;
import de.velvario.app.gui.parser.FeatureAspect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SettingsUtils {


	public static final String APP_START_COUNT_KEY = "startcount";
	public static final String APP_RATED_KEY = "rated";

	private static final String FILTER_ACTIVE_KEY = "filteractive";

    private SettingsUtils() {
    }

    /**
     * The settings classes in this package open this same file name, so changing it orphans every
     * stored value.
     */
    public static final String PREFERENCES_FILE_NAME = "settings";

    public static final String QUOTA = "QUOTA";
    public static final String FAMILY_STATUS = "FAMILY_STATUS";
    public static final String STREET_TYPE = "STREET_TYPE";
    public static final String AGE = "AGE";
    public static final String BUILDING = "BUILDING";
    public static final String DOCTORS = "DOCTORS";
    public static final String SCHOOLS = "SCHOOLS";
    public static final String SUPERMARKETS = "SUPERMARKETS";
    public static final String TELECOMS = "TELECOMS";
    public static final String DEMOGRAPHY = "DEMOGRAPHY";
    public static final String ROOM = "ROOM";

    /**
     * Maps each filter property to the aspect key passed into its FilterSetting; ROOM has no entry
     * and is used only as a layer, never as a filter.
     */
    public static final TreeMap<String, FeatureAspect.AspectKeys> sAspectKeyMap = new TreeMap<String, FeatureAspect.AspectKeys>();
    static {
    	sAspectKeyMap.put(AGE, FeatureAspect.AspectKeys.EW);
    	sAspectKeyMap.put(FAMILY_STATUS, FeatureAspect.AspectKeys.LCFAM);
    	sAspectKeyMap.put(TELECOMS, FeatureAspect.AspectKeys.MULTIMEDIA);
    	sAspectKeyMap.put(STREET_TYPE, FeatureAspect.AspectKeys.S_TP);
    	sAspectKeyMap.put(BUILDING, FeatureAspect.AspectKeys.B_TP);
    	sAspectKeyMap.put(DOCTORS, FeatureAspect.AspectKeys.DOC);
    	sAspectKeyMap.put(SCHOOLS, FeatureAspect.AspectKeys.SCHOOL);
    	sAspectKeyMap.put(SUPERMARKETS, FeatureAspect.AspectKeys.SHOP);
    	sAspectKeyMap.put(DEMOGRAPHY, FeatureAspect.AspectKeys.POP);
    	sAspectKeyMap.put(QUOTA, FeatureAspect.AspectKeys.WOHN);
    }

    public static ArrayList<FilterSetting> getFilterSettings(final Context context) {
        ArrayList<FilterSetting> filterSettings = new ArrayList<FilterSetting>();

        final Context ctx = context.getApplicationContext();

        // The order of these calls is the order callers get the filters in, and it differs from
        // the layer order in getLayerSettings.
        putArray(filterSettings, ctx, AGE, R.string.layer_age, R.array.ages);
        putArray(filterSettings, ctx, FAMILY_STATUS, R.string.layer_family_status, R.array.familytypes);
        put(filterSettings, ctx, QUOTA, R.string.layer_quota, true);
        putArray(filterSettings, ctx, BUILDING, R.string.layer_buildings, R.array.buildings);
        putArray(filterSettings, ctx, DOCTORS, R.string.layer_doctors, R.array.infrastructure);
        putArray(filterSettings, ctx, SCHOOLS, R.string.layer_schools, R.array.infrastructure);
        putArray(filterSettings, ctx, SUPERMARKETS, R.string.layer_supermarkets, R.array.infrastructure);
        putArray(filterSettings, ctx, STREET_TYPE, R.string.layer_street_type, R.array.streettypes);
        putArray(filterSettings, ctx, TELECOMS, R.string.layer_telecom, R.array.DSL);
        putArray(filterSettings, ctx, DEMOGRAPHY, R.string.layer_demography, R.array.demography);

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        for (FilterSetting filterSetting : filterSettings) {
            // Each filter's stored value is read under its property name, and -1 marks a filter
            // never saved, which the putArray label lookup treats as out of range.
            int progress = prefs.getInt(filterSetting.getPropertyName(), -1);
            filterSetting.setFilterValue(progress);
        }

        return filterSettings;
    }

    private static void put(final List<FilterSetting> list, final Context ctx, final String propertyName, final int labelId, final boolean isPercent) {
        // The filters_ prefix keeps filter keys apart from the layers_ keys built for the same
        // property names.
        final String name = "de.velvario.app.SettingsUtils.filters_" + propertyName;
        // A percent filter such as QUOTA runs 0 to 100 in steps of 10; others run 0 to 5 in steps
        // of 1.
        int max = isPercent ? 100 : 5;
        int stepsize = isPercent ? 10 : 1;
        // The aspect key is looked up by the bare property name, not by the prefixed key.
        FilterSetting fs = new FilterSetting(name, ctx.getString(labelId), max , stepsize, "mindestens" , isPercent ? "%" : "",
        		sAspectKeyMap.get(propertyName));
        list.add(fs);
    }

    private static void putArray(final List<FilterSetting> list, final Context ctx, final String propertyName, final int labelId, final int valuesResourceId) {
		final String[] texts = ctx.getResources().getStringArray(valuesResourceId);
        final String name = "de.velvario.app.SettingsUtils.filters_" + propertyName;

        // The scale comes from the label array: with six labels the max is 5 and the step argument
        // is 6.
        FilterSetting fs = new FilterSetting(name, ctx.getString(labelId), texts.length-1, texts.length, "", "",
        		sAspectKeyMap.get(propertyName)) {
            @Override
            protected boolean createProgressString(StringBuilder dstStringBuilder, final int progress) {
                // Progress indexes the label array directly, so 0 shows the first label; anything
                // outside 0..length-1, including the unsaved -1, produces no text and returns
                // false.
                if (progress >= 0 && progress < texts.length) {
                    dstStringBuilder.append(texts[progress]);
                    return true;
                }
                return false;
            }

            // the age slider stops one entry short of the last label
            @Override
            public int getSliderMax () {
            	// With six age labels this returns 4, while the other arrays of six return 5.
            	if (propertyName.equals(AGE)) {
            		return texts.length-2;
            	}
            	return texts.length-1;
            }
        };
        list.add(fs);
    }

    public static Map<String, String> getLayerSettings(final Context ctx) {
        // A LinkedHashMap keeps the insertion order below, so layers come back in this order
        // rather than sorted.
        final LinkedHashMap<String, String> layers = new LinkedHashMap<String, String>();
        put(layers, ctx, AGE, R.string.layer_age);
        put(layers, ctx, QUOTA, R.string.layer_quota);
        put(layers, ctx, BUILDING, R.string.layer_buildings);
        put(layers, ctx, DOCTORS, R.string.layer_doctors);
        put(layers, ctx, SCHOOLS, R.string.layer_schools);
        put(layers, ctx, SUPERMARKETS, R.string.layer_supermarkets);
        put(layers, ctx, STREET_TYPE, R.string.layer_street_type);
        put(layers, ctx, FAMILY_STATUS, R.string.layer_family_status);
        put(layers, ctx, TELECOMS, R.string.layer_telecom);
        put(layers, ctx, DEMOGRAPHY, R.string.layer_demography);

        // ROOM is offered as a layer only; it has no filter or aspect key.
        put(layers, ctx, ROOM, R.string.layer_room);

        return layers;
    }

    private static void put(final Map<String, String> map, final Context ctx, final String propertyName, final int labelId) {
        final String name = "de.velvario.app.SettingsUtils.layers_" + propertyName;
        // Keys are the prefixed preference names and values are the localized labels; a repeated
        // property name would overwrite the earlier entry.
        map.put(name, ctx.getString(labelId));
    }

    public static ArrayList<POISetting> getPOISettings(Context context) {

        ArrayList<POISetting> poiSettings = new ArrayList<POISetting>();

        // Labels are hard-coded German strings rather than string resources, so they are not
        // localized.
        poiSettings.add(new POISetting("pharmacy", "Apotheken"));
        poiSettings.add(new POISetting("bank", "Banken"));
        poiSettings.add(new POISetting("bus_station", "Bus"));
        poiSettings.add(new POISetting("fire_station", "Feuerwehren"));
        poiSettings.add(new POISetting("airport", "Flughafen"));
        poiSettings.add(new POISetting("cemetery", "Friedhöfe"));
        poiSettings.add(new POISetting("park", "Grünanlagen"));
        poiSettings.add(new POISetting("transit_station", "Haltestellen"));
        poiSettings.add(new POISetting("church", "Kirchen"));
        poiSettings.add(new POISetting("museum", "Museen"));
        poiSettings.add(new POISetting("parking", "Parkplätze/häuser"));
        poiSettings.add(new POISetting("police", "Polizeistationen"));
        poiSettings.add(new POISetting("post_office", "Post"));
        poiSettings.add(new POISetting("synagogue", "Synagogen"));
        poiSettings.add(new POISetting("gas_station", "Tankstellen"));
        poiSettings.add(new POISetting("subway_station", "U-Bahn"));
        poiSettings.add(new POISetting("moving_company", "Umzugsunternehmen"));
        poiSettings.add(new POISetting("university", "Universitäten"));
        poiSettings.add(new POISetting("laundry", "Wäschereien"));
        poiSettings.add(new POISetting("zoo", "Zoos"));
        poiSettings.add(new POISetting("train_station", "Zug"));

        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        for (POISetting poiSetting : poiSettings) {
            // A missing preference means enabled, so on a fresh install every POI is on.
            poiSetting.setEnabled(prefs.getBoolean(poiSetting.getKey(), true));
        }

        return poiSettings;
    }

    public static boolean hasEnabledPOIs(Context context) {
        // Rebuilds the whole list and rereads the preferences on every call.
        ArrayList<POISetting> pois = getPOISettings(context);
        boolean result = false;
        // The loop stops at the first enabled POI; the result is false only when every flag is
        // stored as false, since missing flags default to true.
        for (int i = 0; !result && i < pois.size(); i++) {
            result = pois.get(i).isEnabled();
        }

        return result;
    }


	public static boolean isFilterActive(final Context context) {
		// Reads false until setFilterActive has stored a value.
		return context.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getBoolean(FILTER_ACTIVE_KEY, false);
	}

	public static void setFilterActive(final Context context, final boolean filterActive) {
		final SharedPreferences prefs = context.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so an isFilterActive call right after this sees the new
		// value.
		prefs.edit().putBoolean(FILTER_ACTIVE_KEY, filterActive).commit();
	}
}
