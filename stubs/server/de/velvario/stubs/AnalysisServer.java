package de.velvario.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the area analysis service (DebugVelvario.getGeoUrl(), read by FeatureLoader): answers
 * {@code ?X=<lng>&Y=<lat>[&R=<m>&Filter={"fields":[{"name":..,"value":..}]}]} with ESRI JSON. The areas
 * are the cells of a fixed grid that touch the circle of R (1000 m without R) around the point: 0.04 by
 * 0.06 degrees in the country, split 8 by 8 within 5 km of a gazetteer town. Each area's attributes come
 * from its cell, so a place always gets the same values; SIM_INDEX (0..1) says how well they meet the
 * Filter fields (names from FeatureAspect.getFilterKey, values the slider positions).
 */
final class AnalysisServer implements StandInServer.Handler {

	private static final double CELL_LAT = 0.04, CELL_LNG = 0.06, METRES_PER_DEGREE = 111320;
	private static final int SPLIT = 8, URBAN_RADIUS = 5000, DEFAULT_RADIUS = 1000;
	/** Attribute groups of shares in percent, by filter name, with their number of parts. */
	private static final Map<String, Integer> SHARES = new LinkedHashMap<>();
	/** Attributes holding a level (0 .. levels - 1), by filter name, with their number of levels. */
	private static final Map<String, Integer> LEVELS = new LinkedHashMap<>();

	static {
		SHARES.put("alt_int", 5);
		SHARES.put("leb_int", 4);
		SHARES.put("str_int", 6);
		SHARES.put("geb_int", 4);
		SHARES.put("mul_int", 4);
		LEVELS.put("bev_int", 3);
		LEVELS.put("sch_int", 4);
		LEVELS.put("aer_int", 4);
		LEVELS.put("ein_int", 4);
	}

	@Override
	public StandInServer.Response handle(StandInServer.Request request) {
		if (!request.path.equals("/geo/RequestServlet")) {
			return null;
		}
		final double lng = Double.parseDouble(request.query.get("X"));
		final double lat = Double.parseDouble(request.query.get("Y"));
		final String r = request.query.get("R");
		final double radius = r == null ? DEFAULT_RADIUS : Double.parseDouble(r);
		final String filter = request.query.get("Filter");
		final List<JsonElement> fields = new ArrayList<>();
		if (filter != null) {
			JsonParser.parseString(filter).getAsJsonObject().getAsJsonArray("fields").forEach(fields::add);
		}
		final double dLat = radius / METRES_PER_DEGREE, dLng = dLat / Math.cos(Math.toRadians(lat));
		final List<Object> features = new ArrayList<>();
		for (int i = (int) Math.floor((lat - dLat) / CELL_LAT); i <= (int) Math.floor((lat + dLat) / CELL_LAT); i++) {
			for (int j = (int) Math.floor((lng - dLng) / CELL_LNG); j <= (int) Math.floor((lng + dLng) / CELL_LNG); j++) {
				final boolean urban = isUrban(i * CELL_LAT, j * CELL_LNG, (i + 1) * CELL_LAT, (j + 1) * CELL_LNG);
				final int split = urban ? SPLIT : 1;
				for (int a = 0; a < split; a++) {
					for (int b = 0; b < split; b++) {
						final double south = i * CELL_LAT + a * CELL_LAT / split, west = j * CELL_LNG + b * CELL_LNG / split;
						final double north = south + CELL_LAT / split, east = west + CELL_LNG / split;
						if (distance(lat, lng, south, west, north, east) <= radius) {
							features.add(feature(StandInServer.random(urban, i, j, a, b), urban, fields,
									south, west, north, east));
						}
					}
				}
			}
		}
		final Map<String, Object> aliases = new LinkedHashMap<>();
		for (String key : attributes(features.get(0)).keySet()) {
			aliases.put(key, key);
		}
		return StandInServer.json(StandInServer.obj("displayFieldName", "", "fieldAliases", aliases,
				"geometryType", "esriGeometryPolygon", "spatialReference", StandInServer.obj("wkid", 4326),
				"features", features));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> attributes(Object feature) {
		return (Map<String, Object>) ((Map<String, Object>) feature).get("attributes");
	}

	private static boolean isUrban(double south, double west, double north, double east) {
		for (GeocodingServer.Place place : GeocodingServer.GAZETTEER) {
			if (place.town && distance(place.lat, place.lng, south, west, north, east) <= URBAN_RADIUS) {
				return true;
			}
		}
		return false;
	}

	/** Metres from the point to the nearest point of the rectangle (0 inside). */
	private static double distance(double lat, double lng, double south, double west, double north, double east) {
		final double dy = (Math.max(south, Math.min(north, lat)) - lat) * METRES_PER_DEGREE;
		final double dx = (Math.max(west, Math.min(east, lng)) - lng) * METRES_PER_DEGREE * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static Map<String, Object> feature(Random random, boolean urban, List<JsonElement> fields,
			double south, double west, double north, double east) {
		final Map<String, Object> attributes = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> group : SHARES.entrySet()) {
			final double[] weights = new double[group.getValue()];
			double sum = 0;
			for (int k = 0; k < weights.length; k++) {
				sum += weights[k] = 0.2 + random.nextDouble();
			}
			for (int k = 0; k < weights.length; k++) {
				attributes.put(group.getKey() + "_" + k, round(100 * weights[k] / sum, 10));
			}
		}
		attributes.put("miet_quote", round(urban ? 40 + 55 * random.nextDouble() : 5 + 40 * random.nextDouble(), 10));
		for (Map.Entry<String, Integer> level : LEVELS.entrySet()) {
			attributes.put(level.getKey(), random.nextInt(level.getValue()));
		}
		double score = 0;
		int criteria = 0;
		for (JsonElement field : fields) {
			final JsonObject f = field.getAsJsonObject();
			final Double s = score(attributes, f.get("name").getAsString(), f.get("value").getAsInt());
			if (s != null) {
				score += s;
				criteria++;
			}
		}
		attributes.put("SIM_INDEX", criteria == 0 ? 1.0 : round(score / criteria, 100));
		final List<List<Double>> ring = Arrays.asList(point(west, south), point(west, north), point(east, north),
				point(east, south), point(west, south));
		return StandInServer.obj("attributes", attributes,
				"geometry", StandInServer.obj("rings", Arrays.asList(ring)));
	}

	/**
	 * How well an area meets one criterion, 0..1; null for no criterion (position 0) or an unknown name.
	 * Position p asks for share group part p - 1 (scored against the group's largest part), for at
	 * least level p (scored by the levels missing), or for a rental quote of at least p * 10 percent.
	 */
	private static Double score(Map<String, Object> attributes, String name, int position) {
		if (position <= 0) {
			return null;
		}
		if (SHARES.containsKey(name)) {
			double max = 0;
			for (int k = 0; k < SHARES.get(name); k++) {
				max = Math.max(max, (Double) attributes.get(name + "_" + k));
			}
			return (Double) attributes.get(name + "_" + (Math.min(position, SHARES.get(name)) - 1)) / max;
		}
		if (LEVELS.containsKey(name)) {
			final int levels = LEVELS.get(name), missing = Math.min(position, levels - 1) - (Integer) attributes.get(name);
			return 1 - Math.max(0, missing) / (levels - 1.0);
		}
		if (name.equals("miet_quote")) {
			return Math.min(1, (Double) attributes.get(name) / (position * 10));
		}
		return null;
	}

	private static List<Double> point(double lng, double lat) {
		return Arrays.asList(round(lng, 1e6), round(lat, 1e6));
	}

	private static double round(double value, double scale) {
		return Math.round(value * scale) / scale;
	}
}
