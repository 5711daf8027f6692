package de.velvario.app.gui.utils;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import de.velvario.app.gui.model.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for location helper methods.
 */
public class GeoUtils {

	/**
	 * Formats an address into a readable string. Format is 
	 * street_address, locality, country
	 */
	public static String addressToString(Address address) {
		// Each missing part becomes empty, and replace removes the doubled comma, e.g. "Main St, ,
		// Germany" becomes "Main St, Germany".
		final String locality = address.getLocality();
		final String country = address.getCountryName();

		// Create a tidy string with all address information
		return String.format("%s, %s, %s", 
				(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""),
				(locality == null ? "" : locality),
				(country == null ? "" : country)).replace(", ,", ",");
	}

	/**
	 * Formats an address into a readable string. Format is 
	 * street_address, locality
	 */
	public static String addressToStreetAddressString(Address address) {
		final String locality = address.getLocality();

		// Create a tidy string with all address information
		return String.format("%s, %s", 
				(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""),
				(locality == null ? "" : locality)).replace(", ,", ",");
	}

	/**
	 * Formats an address into a readable string. Format is 
	 * country
	 */
	public static String addressToCountry(Address address) {
		final String country = address.getCountryName();

		return country != null ? country : "";
	}


	/**
	 * Checks if a point is inside a polygon.
	 * 
	 * The test is done by drawing a ray from the point. Then the number of the
	 * intersection positions of the ray and the borders of the polygon are counted.
	 * If the number of crossings is an odd number then the point is within the
	 * polygon otherwise it's outside the polygon.
	 */
	public static boolean contains(List<LatLng> polyLinePoints, LatLng latLng, LatLngBounds latLngBounds) {
		// Even-odd rule: a point inside crosses an odd number of sides, e.g. 1 crossing means
		// inside, 2 means outside.
		Line ray = Line.createRay(latLng, latLngBounds);
		int crossings = 0;

		for(Line side : getSidesForLatLngList(polyLinePoints)) {
			if(intersect(ray,side))
				crossings++;
		}
		return crossings % 2 != 0;
	}

	/**
	 * Returns the distance in meters between the two given positions.
	 */
	public static float distanceBetween(LatLng latLng1, LatLng latLng2) {
		float[] results = new float[1];
		Location.distanceBetween(latLng1.latitude, latLng1.longitude,
				latLng2.latitude, latLng2.longitude, results);
		return results[0];
	}

	/**
	 * Compute the bounds around the given Polygon whereby the bounds are basically
	 * the smallest box that contains the entire polygon.
	 */
	public static LatLngBounds getBoundsForPolygon(Polygon polygon) {
		// Starting at the extreme values lets the first point set all four bounds; with an empty
		// polygon the bounds stay inverted.
		double minLatitude = Double.MAX_VALUE, minLongitude = Double.MAX_VALUE;
		double maxLatitude = -Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;

		for (LatLng latLng : polygon.getPoints()) {
			if (latLng.latitude < minLatitude) {
				minLatitude = latLng.latitude;
			}
			if (latLng.latitude > maxLatitude) {
				maxLatitude = latLng.latitude;
			}

			if (latLng.longitude < minLongitude) {
				minLongitude = latLng.longitude;
			}
			if (latLng.longitude > maxLongitude) {
				maxLongitude = latLng.longitude;
			}
		}
		return new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
	}

	public static List<Line> getSidesForLatLngList(List<LatLng> latLngs){
		List<Line> sides = new ArrayList<Line>();
		// The list must hold at least one point; an empty list throws when the closing side is
		// added.
		for(int i = 1; i < latLngs.size(); i ++){
			sides.add(new Line(latLngs.get(i-1), latLngs.get(i)));
		}
		// Add last line from last to first point
		sides.add(new Line(latLngs.get(latLngs.size() - 1), latLngs.get(0)));
		return sides;
	}

	private static boolean intersect(Line l1, Line l2){
		LatLng intersectPoint = null;

		if(!l1.isVertical() && !l2.isVertical()){
			// Equal slopes mean the lines are parallel, so they are counted as not crossing, even
			// when they overlap.
			if (l1.getA() - l2.getA() == 0) {
				return false;
			}
			// Solves a1*x + b1 = a2*x + b2 with longitude as x, e.g. a1=1, b1=0, a2=-1, b2=2 gives
			// longitude 1 and latitude 1.
			double longitude = (l2.getB() - l1.getB()) / (l1.getA() - l2.getA());
			double latitude = (l2.getA() * longitude) + l2.getB();
			intersectPoint = new LatLng(latitude,longitude);
		} else if(l1.isVertical() && !l2.isVertical()){
			double longitude = l1.getStart().longitude;
			double latitude = (l2.getA() * longitude) + l2.getB();
			intersectPoint = new LatLng(latitude,longitude);
		} else if(!l1.isVertical() && l2.isVertical()){
			double longitude = l2.getStart().longitude;
			double latitude = (l1.getA() * longitude) + l1.getB();
			intersectPoint = new LatLng(latitude,longitude);
		} else {
			// Both lines vertical: treated as no intersection
			return false;
		}

		// The point where the infinite lines meet counts only if it lies on both segments.
		if (l2.isInside(intersectPoint) && l1.isInside(intersectPoint)) {
			return true;
		} else {
			return false;
		}
	}

}
