package de.velvario.app;

/** Special handling of AndroidManifest.xml. */
public final class Manifest {

	/** Permission names used in AndroidManifest.xml. */
	public static final class permission {
		/**
		 * This must match the permission name declared in the manifest, or the maps receive
		 * permission will not line up.
		 */
		public static final String MAPS_RECEIVE  = "de.velvario.app.supportmapfragment.permission.MAPS_RECEIVE";
	}

}
