package de.velvario.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform geocoder's backend (on a phone Google's geocoding service, behind
 * android.location.Geocoder.getFromLocation, used by MapFragment.ReverseGeocodingTask). Registered as a
 * Robolectric shadow in src/test/resources/robolectric.properties; it shadows only getFromLocation. The
 * answer is the entries of the geocoding stand-in's gazetteer (stubs/gazetteer.tsv), nearest first, with
 * what MapFragment reads through GeoUtils: the address lines as the platform gives them (the street,
 * "postcode town" and the country), the locality and the country name.
 */
@Implements(Geocoder.class)
public class GeocoderBackend {

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		final List<GeocodingServer.Place> places = new ArrayList<>(GeocodingServer.GAZETTEER);
		places.sort(Comparator.comparingDouble(place -> PlacesServer.distance(latitude, longitude, place.lat, place.lng)));
		final List<Address> res = new ArrayList<>();
		for (GeocodingServer.Place place : places.subList(0, Math.min(maxResults, places.size()))) {
			final Address address = new Address(Locale.GERMANY);
			int line = 0;
			if (!place.town) {
				address.setAddressLine(line++, place.name);
			}
			address.setAddressLine(line++, place.postcode + " " + place.townName);
			address.setAddressLine(line, "Deutschland");
			address.setLocality(place.townName);
			address.setCountryName("Deutschland");
			res.add(address);
		}
		return res;
	}
}
