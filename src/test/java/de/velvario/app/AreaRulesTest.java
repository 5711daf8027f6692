package de.velvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.velvario.app.gui.PolygonColorTable;
import de.velvario.app.gui.model.ESRIPolygon;
import de.velvario.app.gui.parser.Feature;
import de.velvario.app.gui.parser.FeatureAspect;
import de.velvario.app.gui.parser.FeatureStore;
import de.velvario.app.gui.parser.JSONParser;
import de.velvario.app.gui.utils.GeoUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Area rules: the area analysis' ESRI JSON as JSONParser reads it, the point-in-polygon test that a
 * tap on the map runs on a parsed ring, and the fill colour steps of a rating.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaRulesTest {

	/**
	 * Two areas in [x = longitude, y = latitude] pairs, closed as ESRI rings are: a U open to the
	 * north (notch at longitude 8.1..8.2, latitude 50.1..50.3) and a triangle with a slanted side.
	 */
	private static final String SAMPLE = "{\"fieldAliases\":{\"miet_quote\":\"Mieteranteil\"},\"features\":["
			+ "{\"geometry\":{\"rings\":[[[8.0,50.0],[8.3,50.0],[8.3,50.3],[8.2,50.3],[8.2,50.1],"
			+ "[8.1,50.1],[8.1,50.3],[8.0,50.3],[8.0,50.0]]]},"
			+ "\"attributes\":{\"miet_quote\":62.5,\"SIM_INDEX\":0.8}},"
			+ "{\"geometry\":{\"rings\":[[[8.0,50.0],[8.2,50.0],[8.0,50.2],[8.0,50.0]]]},"
			+ "\"attributes\":{\"miet_quote\":40,\"SIM_INDEX\":0.1}}]}";

	@Test
	public void parseJSONReadsRingsAndDerivesComplements() throws Exception {
		// The field aliases come from "fieldAliases", separate from the features.
		FeatureStore store = JSONParser.parseJSON(SAMPLE);
		assertEquals("Mieteranteil", store.getFieldAlias("miet_quote"));
		List<Feature> features = store.getFeatures();

		assertEquals(2, features.size());
		Feature u = features.get(0);
		List<LatLng> points = ring(u);
		// Nine points: the closing repeat of the first point is kept.
		assertEquals(9, points.size());
		// The pair [8.3, 50.0] turns into latitude 50.0, longitude 8.3.
		assertEquals(new LatLng(50.0, 8.3), points.get(1));
		assertEquals(0.8, u.getIndexRating(), 1e-9);
		// The parser derives the complement 100 − 62.5 = 37.5.
		assertEquals(37.5, Double.parseDouble(u.getProperty("miet_quote_1")), 1e-9);
		// The complement of the index is 1 − 0.8 = 0.2.
		assertEquals(0.2, Double.parseDouble(u.getProperty("SIM_INDEX_COMPLEMENT")), 1e-9);
	}

	@Test
	public void missingValuesReadAsEmptyOrZero() throws Exception {
		// The sample's areas have no school count.
		Feature u = JSONParser.parseJSON(SAMPLE).getFeatures().get(0);
		FeatureAspect schools = FeatureAspect.from(RuntimeEnvironment.getApplication(), u, "SCHOOL", "Schulen");
		// A missing count gives the user text INFR_0.
		assertEquals(FeatureAspect.INFR_0, schools.getAttributes().iterator().next().getUserText());
		// A record without geometry stops its parse before the attributes.
		assertEquals("", Feature.parse(new JSONObject("{}"), null).getProperty(FeatureAspect.SIM_INDEX));
	}

	@Test
	public void containsTellsInsideFromOutsideOfSlantedSide() throws Exception {
		List<LatLng> triangle = ring(JSONParser.parseJSON(SAMPLE).getFeatures().get(1));
		// The bounds are the triangle's extent, so the ray ends at longitude 9.2.
		LatLngBounds bounds = new LatLngBounds(new LatLng(50.0, 8.0), new LatLng(50.2, 8.2));

		// The ray crosses the slanted side once; beyond that side it crosses nothing.
		assertTrue(GeoUtils.contains(triangle, new LatLng(50.05, 8.05), bounds));
		assertFalse(GeoUtils.contains(triangle, new LatLng(50.15, 8.15), bounds));
	}

	@Test
	public void containsCountsEveryCrossingOfConcaveRing() throws Exception {
		List<LatLng> u = ring(JSONParser.parseJSON(SAMPLE).getFeatures().get(0));
		// The bounds equal the U's extent, so each ray ends at longitude 9.3.
		LatLngBounds bounds = new LatLngBounds(new LatLng(50.0, 8.0), new LatLng(50.3, 8.3));

		// In the notch the ray crosses the right arm twice: outside.
		assertFalse(GeoUtils.contains(u, new LatLng(50.2, 8.15), bounds));
		// Level with the notch's floor corners the ray passes them and crosses three sides: inside.
		assertTrue(GeoUtils.contains(u, new LatLng(50.1, 8.05), bounds));
	}

	@Test
	public void colorTableStepsAtRadialThresholds() {
		Context ctx = RuntimeEnvironment.getApplication();
		PolygonColorTable table = new PolygonColorTable(ctx);
		int red = ctx.getResources().getColor(R.color.polygon_fill_red);
		int darkOrange = ctx.getResources().getColor(R.color.polygon_fill_dark_orange);
		int orange = ctx.getResources().getColor(R.color.polygon_fill_orange);
		int green = ctx.getResources().getColor(R.color.polygon_fill_green);

		assertEquals(red, table.getColor(0.0));
		// Just below a threshold stays in the lower step; the threshold itself belongs to the next
		// one.
		assertEquals(red, table.getColor(0.29));
		assertEquals(darkOrange, table.getColor(0.3));
		// 0.6 is the dark-orange threshold and so already orange.
		assertEquals(orange, table.getColor(0.6));
		assertEquals(orange, table.getColor(0.89));
		assertEquals(green, table.getColor(0.9));
		assertEquals(green, table.getColor(1.0));
		for (int color : new int[] { red, darkOrange, orange, green }) {
			// Translucent means alpha strictly between 0 and 255, so the map shows through.
			assertTrue("translucent", Color.alpha(color) > 0 && Color.alpha(color) < 0xFF);
		}
	}

	private static List<LatLng> ring(Feature feature) {
		// Only the first ring, the outline, is tested. A feature whose geometry is no polygon
		// fails here.
		return ((ESRIPolygon) feature.getGeometry()).getRings().get(0).getPoints();
	}
}
