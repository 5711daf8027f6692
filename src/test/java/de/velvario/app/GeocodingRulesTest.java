/*
 * Checks how Geocoder.getAddressesFromString turns a geocoding JSON answer into Address objects
 * without any network access. The geocoder helper overrides getLocationFromString to return a
 * given string, so the parsing runs on that text alone, and geocode then insists on exactly one
 * result. A null answer plays the part of a failed request. The last test feeds an
 * android.location.Address straight into GeoUtils to check the text written on the long-press
 * marker.
 */
package de.velvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.velvario.app.gui.model.Address;
import de.velvario.app.gui.utils.GeoUtils;
import de.velvario.app.gui.utils.Geocoder;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Geocoding rules: the service's JSON answer as Geocoder.getAddressesFromString reads it with Gson,
 * and what the search suggestions take from each result (short form, federal state check); the
 * platform geocoder's address as GeoUtils writes it on the long-press marker.
 */
public class GeocodingRulesTest {

	/**
	 * Type string of the federal state component, which hasAdministrativeArea is checked against.
	 */
	private static final String LEVEL_1 = "administrative_area_level_1";
	/**
	 * A box around Germany passed as the visible bounds; the overridden fetch ignores it.
	 */
	private static final LatLngBounds GERMANY = new LatLngBounds(new LatLng(47.2, 5.8), new LatLng(55.1, 15.1));

	@Test
	public void streetResultDropsCountryAndHasFederalState() {
		// One street result with route, state and country components; the expected short form
		// below drops the trailing country name.
		Address street = geocode("{\"results\":[{\"formatted_address\":\"Friedrichstraße 43, 10117 Berlin, Deutschland\","
				+ "\"address_components\":["
				+ "{\"long_name\":\"Friedrichstraße\",\"short_name\":\"Friedrichstraße\",\"types\":[\"route\"]},"
				+ "{\"long_name\":\"Berlin\",\"short_name\":\"BE\",\"types\":[\"" + LEVEL_1 + "\",\"political\"]},"
				+ "{\"long_name\":\"Deutschland\",\"short_name\":\"DE\",\"types\":[\"country\",\"political\"]}],"
				+ "\"geometry\":{\"location\":{\"lat\":52.51263,\"lng\":13.39035}}}],\"status\":\"OK\"}");

		assertEquals("Friedrichstraße 43, 10117 Berlin, Deutschland", street.getFormattedAddress());
		// The short form cuts ", Deutschland", which the full form keeps.
		assertEquals("Friedrichstraße 43, 10117 Berlin", street.getFormattedAddressShort());
		assertTrue(street.hasAdministrativeArea(LEVEL_1));
		assertEquals(new LatLng(52.51263, 13.39035), street.getGeometry().getLocationLatLng());
	}

	@Test
	public void countryResultKeepsItsNameAndHasNoFederalState() {
		Address country = geocode("{\"results\":[{\"formatted_address\":\"Deutschland\",\"address_components\":["
				+ "{\"long_name\":\"Deutschland\",\"short_name\":\"DE\",\"types\":[\"country\",\"political\"]}],"
				+ "\"geometry\":{\"location\":{\"lat\":51.165691,\"lng\":10.451526}}}],\"status\":\"OK\"}");

		// When the country is the whole address, the short form keeps it instead of becoming
		// empty.
		assertEquals("Deutschland", country.getFormattedAddressShort());
		assertFalse(country.hasAdministrativeArea(LEVEL_1));
	}

	@Test
	public void failedRequestGivesNoAddresses() {
		// A null answer gives an empty list, not an exception.
		assertTrue(geocoder(null).getAddressesFromString("Friedrichstraße", GERMANY).isEmpty());
	}

	@Test
	public void platformAddressWithOneLineKeepsItsStreet() {
		android.location.Address address = new android.location.Address(Locale.GERMANY);
		address.setAddressLine(0, "Krämerbrücke 1");
		address.setLocality("Erfurt");
		address.setCountryName("Deutschland");

		assertEquals("Krämerbrücke 1, Erfurt", GeoUtils.addressToStreetAddressString(address));
		assertEquals("Krämerbrücke 1, Erfurt, Deutschland", GeoUtils.addressToString(address));
	}

	private static Address geocode(final String answer) {
		List<Address> results = geocoder(answer).getAddressesFromString("Friedrichstraße", GERMANY);
		// Exactly one result is required, so a parse that drops or duplicates the result fails
		// here.
		assertEquals(1, results.size());
		return results.get(0);
	}

	/** Hands in the answer where Geocoder would fetch it; null for a failed request. */
	private static Geocoder geocoder(final String answer) {
		// Only the fetch is replaced, so getAddressesFromString parses the given text as it would
		// a service reply.
		return new Geocoder() {
			@Override
			public String getLocationFromString(String searchString, LatLngBounds visibleBounds) {
				return answer;
			}
		};
	}
}
