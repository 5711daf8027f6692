/*
 * Loads the gazetteer into GAZETTEER once, when the class is first used, and an unreadable file
 * makes that fail; each geocode request is then matched word by word against every entry.
 * GeocoderBackend and AnalysisServer read the same list.
 */
package de.velvario.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for Google's geocoding service (http://maps.google.com/maps/api/geocode/json, used by
 * gui/utils/Geocoder). The address text is matched against the gazetteer stubs/gazetteer.tsv (German
 * towns and streets): every word of the text must begin a word of the entry, one of them a word of its
 * name; a short number is the house number. Results inside the requested bounds come first. The answer
 * is in Google's format, ZERO_RESULTS when nothing matches.
 */
final class GeocodingServer implements StandInServer.Handler {

	/** One gazetteer line: a town or a street. */
	static final class Place {
		final boolean town;
		final String name, townName, postcode, state;
		final double lat, lng;

		Place(String[] cols) {
			town = cols[0].equals("town");
			name = cols[1];
			townName = cols[2];
			postcode = cols[3];
			state = cols[4];
			lat = Double.parseDouble(cols[5]);
			lng = Double.parseDouble(cols[6]);
		}
	}

	static final List<Place> GAZETTEER = new ArrayList<>();

	static {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/gazetteer.tsv"), StandardCharsets.UTF_8)) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					GAZETTEER.add(new Place(line.split("\t")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final int MAX_RESULTS = 10;

	@Override
	public StandInServer.Response handle(StandInServer.Request request) {
		if (!request.path.equals("/maps/api/geocode/json")) {
			return null;
		}
		final String address = request.query.get("address");
		if (address == null || address.trim().isEmpty()) {
			return StandInServer.json(StandInServer.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
		}
		final List<String> words = words(address);
		String number = null;
		for (String w : words) {
			if (w.matches("\\d{1,4}[a-z]?")) {
				number = w;
			}
		}
		words.remove(number);
		final double[] bounds = bounds(request.query.get("bounds"));
		final List<Object> inside = new ArrayList<>(), outside = new ArrayList<>();
		for (Place place : GAZETTEER) {
			if (matches(place, words)) {
				final boolean in = bounds != null && place.lat >= bounds[0] && place.lat <= bounds[2]
						&& place.lng >= bounds[1] && place.lng <= bounds[3];
				(in ? inside : outside).add(result(place, place.town ? null : number));
			}
		}
		inside.addAll(outside);
		final List<Object> results = inside.subList(0, Math.min(MAX_RESULTS, inside.size()));
		return StandInServer.json(StandInServer.obj("results", results, "status",
				results.isEmpty() ? "ZERO_RESULTS" : "OK"));
	}

	static List<String> words(String text) {
		final List<String> res = new ArrayList<>(Arrays.asList(
				text.toLowerCase(Locale.GERMAN).replace("ß", "ss").split("[^\\p{L}\\p{N}]+")));
		res.remove("");
		return res;
	}

	private static boolean matches(Place place, List<String> words) {
		final List<String> own = words(place.name);
		final List<String> all = words(place.name + " " + place.townName + " " + place.postcode + " " + place.state);
		boolean named = false;
		for (String w : words) {
			if (!startsAny(all, w)) {
				return false;
			}
			named |= startsAny(own, w);
		}
		return named;
	}

	private static boolean startsAny(List<String> words, String prefix) {
		for (String w : words) {
			if (w.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** "lat,lng|lat,lng" (southwest, northeast) as {south, west, north, east}; null when absent. */
	private static double[] bounds(String text) {
		try {
			final String[] c = text.split("[,|]");
			return new double[] { Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]),
					Double.parseDouble(c[3]) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A result in Google's format; a street with a number is a street address a little along the street. */
	private static Map<String, Object> result(Place place, String number) {
		final List<Object> components = new ArrayList<>();
		String formatted;
		final double lat = place.lat;
		double lng = place.lng;
		if (place.town) {
			formatted = place.name;
		} else {
			formatted = place.name + (number == null ? "" : " " + number) + ", " + place.postcode + " " + place.townName;
			if (number != null) {
				components.add(component(number, number, "street_number"));
				// Unlike Google, which places a house number where the building is, this only
				// moves the street's point east by the number's last two digits times 0.00004
				// degrees, so "12a" moves it 0.00048.
				lng += Integer.parseInt(number.replaceAll("\\D", "")) % 100 * 0.00004;
			}
			components.add(component(place.name, place.name, "route"));
		}
		components.add(component(place.townName, place.townName, "locality", "political"));
		components.add(component(place.state, place.state, "administrative_area_level_1", "political"));
		components.add(component("Deutschland", "DE", "country", "political"));
		if (!place.town) {
			components.add(component(place.postcode, place.postcode, "postal_code"));
		}
		formatted += ", Deutschland";
		// The viewport is a fixed box around the point, 0.1 degrees each way for a town and 0.003
		// for a street, and the place_id is only the hex hash of the formatted address, not a
		// Google place ID.
		final double span = place.town ? 0.1 : 0.003;
		return StandInServer.obj("address_components", components, "formatted_address", formatted,
				"geometry", StandInServer.obj("location", latLng(lat, lng),
						"location_type", place.town ? "APPROXIMATE" : number == null ? "GEOMETRIC_CENTER" : "ROOFTOP",
						"viewport", StandInServer.obj("northeast", latLng(lat + span, lng + span),
								"southwest", latLng(lat - span, lng - span))),
				"place_id", Integer.toHexString(formatted.hashCode()),
				"types", place.town ? Arrays.asList("locality", "political")
						: Arrays.asList(number == null ? "route" : "street_address"));
	}

	private static Map<String, Object> component(String longName, String shortName, String... types) {
		return StandInServer.obj("long_name", longName, "short_name", shortName, "types", Arrays.asList(types));
	}

	static Map<String, Object> latLng(double lat, double lng) {
		return StandInServer.obj("lat", Math.round(lat * 1e6) / 1e6, "lng", Math.round(lng * 1e6) / 1e6);
	}
}
