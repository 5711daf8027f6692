// Stands in for Google Play services (no map tiles, nothing fetched): where the map looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;

	private CameraPosition(LatLng target, float zoom, float tilt) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;
		private float mTilt;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			mTilt = tilt;
			return this;
		}

		/**
		 * No checks; Play services rejects a null target or tilt outside 0..90.
		 */
		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt);
		}
	}
}
