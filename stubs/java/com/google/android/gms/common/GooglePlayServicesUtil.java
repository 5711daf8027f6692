// Stands in for Google Play services (no map tiles, nothing fetched): this stand-in is the services, so it is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike the real check of the device.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Every code other than SUCCESS counts as one the user can act on.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	/**
	 * A plain dialog naming the code; the request code is not used, nothing is started.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services unavailable (code " + errorCode + ")")
				.create();
	}
}
