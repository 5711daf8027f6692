// Stands in for Google Play services (no map tiles, nothing fetched): a polygon on the stand-in map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private final GoogleMap mMap;
	private final List<LatLng> mPoints;
	private final int mFillColor;
	private int mStrokeColor;
	private float mStrokeWidth;
	private boolean mVisible = true;

	/**
	 * Made by GoogleMap.addPolygon.
	 */
	public Polygon(PolygonOptions options, GoogleMap map) {
		mMap = map;
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mFillColor = options.mFillColor;
		mStrokeColor = options.mStrokeColor;
		mStrokeWidth = options.mStrokeWidth;
	}

	/**
	 * Returns the live list, so edits show on the map; Play services returns a copy.
	 */
	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
		mMap.redraw();
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(float width) {
		mStrokeWidth = width;
		mMap.redraw();
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mMap.redraw();
	}

	public void remove() {
		mMap.remove(this);
	}
}
