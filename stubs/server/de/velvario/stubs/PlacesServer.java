package de.velvario.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for Google Places nearby search (https://maps.googleapis.com/maps/api/place/nearbysearch/json,
 * used by MapFragment.GetPlacesTask): places of the requested type near the location, ordered by distance,
 * 20 a page with a next_page_token, at most 60 as Google gives. The places come from a fixed grid of about
 * 1 km cells: whether a cell holds a place of a type, and where, follows from the cell and the type. The
 * key is not checked. Icons point to Google's icon host, which is not served here.
 */
final class PlacesServer implements StandInServer.Handler {

	private static final double CELL_LAT = 0.01, CELL_LNG = 0.015;
	private static final int REACH = 5, PAGE = 20, MAX_RESULTS = 60;

	@Override
	public StandInServer.Response handle(StandInServer.Request request) {
		if (!request.path.equals("/maps/api/place/nearbysearch/json")) {
			return null;
		}
		// A page token holds the whole query: type, location and the offset of the page.
		final String token = request.query.get("pagetoken");
		final String[] q = token != null
				? new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\\|")
				: new String[] { request.query.get("type"), request.query.get("location"), "0" };
		// A request without a type is refused here, though Google treats type as optional. The
		// radius parameter is never read: the search always spans the cells within REACH of the
		// location.
		if (q[0] == null || q[1] == null) {
			return StandInServer.json(StandInServer.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
		}
		final String type = q[0];
		final String[] location = q[1].split(",");
		final double lat = Double.parseDouble(location[0]), lng = Double.parseDouble(location[1]);
		final int offset = Integer.parseInt(q[2]);
		// Share of cells holding a place of this type: 15 to 64 percent.
		final double density = 0.15 + Math.floorMod(type.hashCode(), 50) / 100.;
		final List<double[]> places = new ArrayList<>();
		final int ci = (int) Math.floor(lat / CELL_LAT), cj = (int) Math.floor(lng / CELL_LNG);
		for (int i = ci - REACH; i <= ci + REACH; i++) {
			for (int j = cj - REACH; j <= cj + REACH; j++) {
				final Random random = StandInServer.random(type, i, j);
				if (random.nextDouble() < density) {
					final double pLat = (i + random.nextDouble()) * CELL_LAT, pLng = (j + random.nextDouble()) * CELL_LNG;
					places.add(new double[] { distance(lat, lng, pLat, pLng), pLat, pLng, i, j });
				}
			}
		}
		places.sort(Comparator.comparingDouble(p -> p[0]));
		final int total = Math.min(MAX_RESULTS, places.size()), end = Math.min(total, offset + PAGE);
		final List<Object> results = new ArrayList<>();
		for (double[] p : places.subList(Math.min(offset, end), end)) {
			results.add(place(type, p[1], p[2], (int) p[3], (int) p[4]));
		}
		final Map<String, Object> answer = StandInServer.obj("html_attributions", new ArrayList<>(),
				"results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		// This token works at once, whereas Google's becomes valid only after a short delay.
		if (end < total) {
			answer.put("next_page_token", Base64.getUrlEncoder().encodeToString(
					(type + "|" + q[1] + "|" + end).getBytes(StandardCharsets.UTF_8)));
		}
		return StandInServer.json(answer);
	}

	private static Map<String, Object> place(String type, double lat, double lng, int i, int j) {
		final String id = type + "-" + i + "-" + j;
		final StringBuilder name = new StringBuilder();
		for (String w : type.split("_")) {
			name.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
		}
		// The vicinity is the nearest gazetteer entry: a street (with a house number) or a town.
		GeocodingServer.Place near = GeocodingServer.GAZETTEER.get(0);
		for (GeocodingServer.Place p : GeocodingServer.GAZETTEER) {
			if (distance(lat, lng, p.lat, p.lng) < distance(lat, lng, near.lat, near.lng)) {
				near = p;
			}
		}
		final String vicinity = near.town ? near.name : near.name + " " + (1 + Math.floorMod(id.hashCode(), 80))
				+ ", " + near.townName;
		return StandInServer.obj("geometry", StandInServer.obj("location", GeocodingServer.latLng(lat, lng)),
				"icon", "https://maps.gstatic.com/mapfiles/place_api/icons/generic_business-71.png",
				"id", Integer.toHexString(id.hashCode()), "name", name.append(near.townName).toString(),
				"place_id", id, "types", Arrays.asList(type, "point_of_interest", "establishment"),
				"vicinity", vicinity);
	}

	/** Metres between two points (flat approximation, good for a few kilometres). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		final double dy = (lat2 - lat1) * 111320, dx = (lng2 - lng1) * 111320 * Math.cos(Math.toRadians(lat1));
		return Math.sqrt(dx * dx + dy * dy);
	}
}
