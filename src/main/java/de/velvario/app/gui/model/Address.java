package de.velvario.app.gui.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One result of the geocoding service, as Gson reads it from the JSON answer.
 */
public class Address {

	@SerializedName("formatted_address")
	private String mFormattedAddress;

	@SerializedName("address_components")
	private List<Component> mComponents;

	@SerializedName("geometry")
	private AddressGeometry mGeometry;

	public AddressGeometry getGeometry() {
		return mGeometry;
	}

	public String getFormattedAddress() {
		return mFormattedAddress;
	}

	/**
	 * The formatted address without its trailing country part, e.g. "Hauptstraße 1, 10115 Berlin,
	 * Deutschland" gives "Hauptstraße 1, 10115 Berlin". Without a country component, or when the
	 * address does not end with it, the full address is returned.
	 */
	public String getFormattedAddressShort() {
		String result = mFormattedAddress;
		final Component country = getComponent("country");
		// Only a trailing ", " plus the country's long name is cut. A country named elsewhere in
		// the address stays.
		if (country != null && result != null && result.endsWith(", " + country.mLongName)) {
			// The extra 2 removes the ", ". "Berlin, Deutschland" has 19 chars, and 19 − 11 − 2 =
			// 6 gives "Berlin".
			result = result.substring(0, result.length() - country.mLongName.length() - 2);
		}
		return result;
	}

	/**
	 * Whether one of the address components has the given type, e.g.
	 * "administrative_area_level_1" for the federal state.
	 */
	public boolean hasAdministrativeArea(final String type) {
		return getComponent(type) != null;
	}

	private Component getComponent(final String type) {
		if (mComponents != null) {
			// When several components share a type, the first in the list wins.
			for (final Component component : mComponents) {
				if (component.mTypes != null && component.mTypes.contains(type)) {
					return component;
				}
			}
		}
		return null;
	}

	private static class Component {
		@SerializedName("long_name")
		private String mLongName;

		@SerializedName("types")
		private List<String> mTypes;
	}

	/**
	 * The "geometry" part of a result; only its "location" is read.
	 */
	public static class AddressGeometry {
		@SerializedName("location")
		private Location mLocation;

		public LatLng getLocationLatLng() {
			return new LatLng(mLocation.lat, mLocation.lng);
		}
	}

	private static class Location {
		private double lat;
		private double lng;
	}

}
