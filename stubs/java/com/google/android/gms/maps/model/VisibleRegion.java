// Stands in for Google Play services (no map tiles, nothing fetched): the part of the map on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	/**
	 * Only the bounds; Play services also gives nearLeft, nearRight, farLeft and farRight.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
