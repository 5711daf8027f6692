// Stands in for Google Play services (no map tiles, nothing fetched): a marker on the stand-in map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private static int sNextId;

	/** The icon drawn instead of the plain pin, or null; read by the stand-in map. */
	public final Bitmap icon;
	private final String mId = "m" + sNextId++;
	private final GoogleMap mMap;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private boolean mVisible = true;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options, GoogleMap map) {
		icon = options.mIcon == null ? null : options.mIcon.bitmap;
		mMap = map;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mMap.redraw();
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mMap.redraw();
	}

	/**
	 * Builds the info window from the marker's current title and snippet; later changes show
	 * on the next call.
	 */
	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mMap.hideInfoWindow(this);
	}

	public void remove() {
		mMap.remove(this);
	}
}
