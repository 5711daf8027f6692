package de.velvario.app.gui.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A segment between two positions, on the line latitude = a * longitude + b (longitude as x).
 * A vertical segment (both ends at one longitude) has no slope; a and b are then 0.
 */
public class Line {

	/**
	 * Slope of a ray. The tilt keeps the ray clear of polygon corners at the exact latitude of the
	 * tested point, which would otherwise count twice, and is steep enough that rounding does not
	 * move a crossing near the point off the ray.
	 */
	private static final double RAY_SLOPE = 1e-3;

	private final LatLng mStart;
	private final LatLng mEnd;
	private final boolean mVertical;
	private final double mA;
	private final double mB;

	public Line(final LatLng start, final LatLng end) {
		mStart = start;
		mEnd = end;
		// Exact equality: ends that differ by any amount in longitude give a very steep but finite
		// slope.
		mVertical = start.longitude == end.longitude;
		if (mVertical) {
			mA = 0;
			mB = 0;
		} else {
			// The side from (50.0, 8.2) to (50.2, 8.0) gives a = 0.2 / −0.2 = −1 and b = 50.0 +
			// 8.2 = 58.2.
			mA = (end.latitude - start.latitude) / (end.longitude - start.longitude);
			mB = start.latitude - mA * start.longitude;
		}
	}

	/**
	 * A ray for the point-in-polygon test: from the point eastwards, slightly rising, to one degree
	 * of longitude beyond both the point and the bounds, so it ends outside every polygon within
	 * the bounds.
	 */
	public static Line createRay(final LatLng from, final LatLngBounds bounds) {
		// The +1 keeps the end east of the bounds even for a point at or beyond their east edge.
		final double endLongitude = Math.max(from.longitude, bounds.northeast.longitude) + 1;
		// From longitude 8.05 with bounds up to 8.2, the end is 9.2, and the ray rises 1e-3 × 1.15
		// = 0.00115.
		final double endLatitude = from.latitude + RAY_SLOPE * (endLongitude - from.longitude);
		return new Line(from, new LatLng(endLatitude, endLongitude));
	}

	public boolean isVertical() {
		return mVertical;
	}

	public double getA() {
		return mA;
	}

	public double getB() {
		return mB;
	}

	public LatLng getStart() {
		return mStart;
	}

	/**
	 * Whether the point lies within the segment's extent, ends included. For a point on the
	 * segment's line this means on the segment.
	 */
	public boolean isInside(final LatLng point) {
		// Bounds are inclusive, so a crossing exactly at a segment end counts.
		return Math.min(mStart.latitude, mEnd.latitude) <= point.latitude
				&& point.latitude <= Math.max(mStart.latitude, mEnd.latitude)
				&& Math.min(mStart.longitude, mEnd.longitude) <= point.longitude
				&& point.longitude <= Math.max(mStart.longitude, mEnd.longitude);
	}

}
