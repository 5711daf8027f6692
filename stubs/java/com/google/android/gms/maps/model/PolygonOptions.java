// Stands in for Google Play services (no map tiles, nothing fetched): what a new polygon looks like.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	final List<LatLng> mPoints = new ArrayList<LatLng>();
	int mFillColor = 0;
	int mStrokeColor = 0xFF000000;
	float mStrokeWidth = 10;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			mPoints.add(point);
		}
		return this;
	}

	public PolygonOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}
}
