/*
 * Checks the filter rules against real shared preferences in a Robolectric context. Each test
 * writes slider positions with save and then reads back the FilterSetting list that
 * SettingsUtils.getFilterSettings builds from them. Single settings are picked out of that list by
 * their full property name. The whole list goes on to FeatureLoaderParam to check the request
 * string, or to FeatureFilter to check which parsed areas stay. Within a test, later saves add to
 * earlier ones, so the order of save calls decides what each read sees.
 */
package de.velvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import de.velvario.app.gui.model.FilterSetting;
import de.velvario.app.gui.parser.FeatureFilter;
import de.velvario.app.gui.parser.FeatureLoaderParam;
import de.velvario.app.gui.parser.JSONParser;
import de.velvario.app.gui.utils.SettingsUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Filter rules: the sliders SettingsUtils builds from the saved positions, and the request
 * FeatureLoaderParam makes of them.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

	/**
	 * SettingsUtils puts this prefix before a property name, both for the preference key and for
	 * the FilterSetting's property name; save and setting must use the same prefix, or their
	 * lookups miss.
	 */
	private static final String KEY_PREFIX = "de.velvario.app.SettingsUtils.filters_";
	/**
	 * Latitude 50.1, longitude 8.6; the request writes it longitude first, as X=8.6&Y=50.1.
	 */
	private static final LatLng POSITION = new LatLng(50.1, 8.6);

	/**
	 * Robolectric's application context; save and getFilterSettings both reach the same
	 * preferences file through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void quotaSliderCountsPercentInTens() {
		// Position 3 is saved before the settings are read, so the quota setting is built from it.
		save(SettingsUtils.QUOTA, 3);
		FilterSetting quota = setting(SettingsUtils.getFilterSettings(ctx), SettingsUtils.QUOTA);

		assertEquals(ctx.getString(R.string.layer_quota), quota.getLabel());
		// Ten steps of ten percent: position 3 reads as 30 %, the top position 10 as 100 %, and
		// 11, past the slider's maximum, gives an empty string instead of a label.
		assertEquals(10, quota.getSliderMax());
		assertEquals("mindestens 30 %", quota.getProgressString(3));
		assertEquals("mindestens 100 %", quota.getProgressString(10));
		assertEquals("", quota.getProgressString(11));
		// The filter value is the raw slider position, not the percentage, and a saved position
		// makes the setting enabled.
		assertEquals(3, quota.getFilterValue());
		assertTrue(quota.isEnabled());
	}

	@Test
	public void ageSliderShowsLabelsAndStopsShortOfLast() {
		// No age position is saved in this test, so the setting is read in its unset state.
		FilterSetting age = setting(SettingsUtils.getFilterSettings(ctx), SettingsUtils.AGE);

		// Six labels, "no criterion" first; the slider ends at the fifth.
		assertEquals(4, age.getSliderMax());
		assertEquals(ctx.getString(R.string.no_criterion), age.getProgressString(0));
		assertEquals(ctx.getString(R.string.EWp5064), age.getProgressString(4));
		// Position -1 has no label; it is also the filter value of an unset setting, and such a
		// setting is disabled.
		assertEquals("", age.getProgressString(-1));
		assertEquals(-1, age.getFilterValue());
		assertFalse(age.isEnabled());
	}

	@Test
	public void buildSendsSetAndZeroSettingsButNotUnsetOnes() {
		// Quota gets position 3 and doctors gets position 0; every other filter stays unset.
		save(SettingsUtils.QUOTA, 3);
		save(SettingsUtils.DOCTORS, 0);
		FeatureLoaderParam param = new FeatureLoaderParam(POSITION, SettingsUtils.getFilterSettings(ctx));

		// A position of 0 is still sent as a field with value 0, while unset settings are left out
		// of the fields list.
		assertEquals("X=8.6&Y=50.1&R=2000&Filter={\"fields\":[{\"name\":\"miet_quote\",\"value\":3},"
				+ "{\"name\":\"aer_int\",\"value\":0}]}", param.build());
	}

	@Test
	public void buildWithOnlyUnsetSettingsSendsPositionAlone() {
		FeatureLoaderParam param = new FeatureLoaderParam(POSITION, SettingsUtils.getFilterSettings(ctx));

		// With no field to send, R and Filter are dropped as well, rather than being sent with an
		// empty list.
		assertEquals("X=8.6&Y=50.1", param.build());
	}

	@Test
	public void featureFilterCountsAMissingValueAsZero() throws Exception {
		// One square area whose attributes hold miet_quote 50 and SIM_INDEX but no aer_int, the
		// field that the doctors filter sends.
		FeatureFilter filter = new FeatureFilter(JSONParser.parseJSON("{\"fieldAliases\":{},\"features\":["
				+ "{\"geometry\":{\"rings\":[[[8.0,50.0],[8.1,50.0],[8.0,50.1],[8.0,50.0]]]},"
				+ "\"attributes\":{\"miet_quote\":50,\"SIM_INDEX\":0.5}}]}").getFeatures());
		save(SettingsUtils.DOCTORS, 0);
		// With doctors at 0, the missing aer_int counts as zero and the area passes.
		assertEquals("0 accepts every area", 1, filter.filter(SettingsUtils.getFilterSettings(ctx)).size());
		save(SettingsUtils.QUOTA, 3);
		// With quota position 3 added to the saved doctors 0, the same area no longer passes.
		assertTrue(filter.filter(SettingsUtils.getFilterSettings(ctx)).isEmpty());
	}

	/**
	 * Writes a position the way SettingsUtils reads it: the same preferences file and the prefixed
	 * key. The commit makes it visible to the next getFilterSettings call.
	 */
	private void save(String property, int position) {
		ctx.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(KEY_PREFIX + property, position).commit();
	}

	/**
	 * Finds a setting by its prefixed property name. If SettingsUtils builds no such slider, an
	 * AssertionError naming the property fails the test.
	 */
	private static FilterSetting setting(List<FilterSetting> settings, String property) {
		for (FilterSetting s : settings) {
			if (s.getPropertyName().equals(KEY_PREFIX + property)) {
				return s;
			}
		}
		throw new AssertionError(property);
	}
}
