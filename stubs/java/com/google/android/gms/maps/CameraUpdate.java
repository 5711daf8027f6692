// Stands in for Google Play services (no map tiles, nothing fetched): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final Float mTilt;

	/**
	 * A null tilt keeps the current one.
	 */
	CameraUpdate(LatLng target, float zoom, Float tilt) {
		mTarget = target;
		mZoom = zoom;
		mTilt = tilt;
	}

	CameraPosition apply(CameraPosition current) {
		return new CameraPosition.Builder().target(mTarget).zoom(mZoom).tilt(mTilt != null ? mTilt : current.tilt)
				.build();
	}
}
