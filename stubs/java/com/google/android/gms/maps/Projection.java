// Stands in for Google Play services (no map tiles, nothing fetched): screen pixels to lat/lng, Web Mercator.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Fixed to the camera and view size it was made with. The world is 256 px wide at zoom 0 and
 * doubles with each zoom step; the camera target sits at the view's centre, tilt is not shown.
 */
public final class Projection {

	private final double mWorld;
	private final int mWidth;
	private final int mHeight;
	private final double mLeft;
	private final double mTop;

	Projection(CameraPosition camera, int width, int height) {
		mWorld = 256 * Math.pow(2, camera.zoom);
		mWidth = width;
		mHeight = height;
		mLeft = x(camera.target) * mWorld - width / 2.0;
		mTop = y(camera.target) * mWorld - height / 2.0;
	}

	/** Share of the world's width from its left edge. */
	private static double x(LatLng latLng) {
		return (latLng.longitude + 180) / 360;
	}

	/** Share of the world's height from its top edge. */
	private static double y(LatLng latLng) {
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * The longitudes are cut to -180..180 when the view is wider than the world.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng sw = fromScreenLocation(new Point(0, mHeight));
		LatLng ne = fromScreenLocation(new Point(mWidth, 0));
		return new VisibleRegion(new LatLngBounds(new LatLng(sw.latitude, Math.max(sw.longitude, -180)),
				new LatLng(ne.latitude, Math.min(ne.longitude, 180))));
	}

	LatLng fromScreenLocation(Point point) {
		double longitude = (mLeft + point.x) / mWorld * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (mTop + point.y) / mWorld))));
		return new LatLng(latitude, longitude);
	}

	Point toScreenLocation(LatLng latLng) {
		return new Point((int) Math.round(x(latLng) * mWorld - mLeft), (int) Math.round(y(latLng) * mWorld - mTop));
	}
}
