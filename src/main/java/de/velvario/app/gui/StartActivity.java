/*
 * Splash screen that shows a disclaimer on first launch and then opens MainActivity. onResume
 * checks the preferences for the disclaimer key: without it the DisclaimerFragment is shown, and
 * with it fakeLoading posts a delayed start of MainActivity, but only when Google Play Services
 * are available. A Play Services problem the user can fix shows the library's error dialog, whose
 * result comes back through onActivityResult with SERVICE_REQUEST_CODE. The pending start is
 * cleared in onPause, so a paused splash does not launch the next screen.
 */
package de.velvario.app.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.SettingsUtils;

public class StartActivity extends ActionBarActivity {

	/**
	 * Request code for the Play Services error dialog, matched again in onActivityResult.
	 */
	public static final int SERVICE_REQUEST_CODE = 9000;
	/**
	 * Preference key whose presence means the disclaimer was accepted; its value is the acceptance
	 * time in milliseconds.
	 */
	private static final String DISCLAIMER = "de.velvario.app.gui.StartActivity.DISCLAIMER";
	private static final String TAG = DebugVelvario.mkTag(StartActivity.class);
	/**
	 * Delay in milliseconds before MainActivity is started.
	 */
	private static final int SPLASHSCREEN_DURATION = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Back finishes the activity at once, also while the disclaimer fragment is shown.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void onDisclaimerAccepted() {
		SharedPreferences prefs = getSharedPreferences();
		// The timestamp is written only the first time, so a repeat acceptance keeps the earlier
		// time; commit writes it synchronously.
		if (!prefs.contains(DISCLAIMER)) {
			long time = System.currentTimeMillis();
			prefs.edit().putLong(DISCLAIMER, time).commit();
			DebugVelvario.vlog(TAG, "Disclaimer accepted at : " + time);
		}
		// Removes the disclaimer and resets the start layout before the delayed start is
		// scheduled.
		getSupportFragmentManager().popBackStackImmediate();
		setContentView(R.layout.activity_start);
		fakeLoading();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode == SERVICE_REQUEST_CODE) {
			switch (responseCode) {
			// Once the user has resolved the Play Services problem, MainActivity starts at once
			// without the splash delay; any other result closes the splash.
			case RESULT_OK:
				startActivity(new Intent(this, MainActivity.class));
				finish();
				break;
			default:
				finish();
			}
		}
		super.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_start);
	}

	@Override
	protected void onPause() {
		// The pending start is dropped here; onResume posts it again.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!getSharedPreferences().contains(DISCLAIMER)) {
			showDisclaimer();
		} else {
			fakeLoading();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens here.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void fakeLoading() {
		// When Play Services are unavailable nothing is posted, and the activity stays on the
		// splash until the error dialog resolves or is cancelled.
		if (isGooglePlayServicesAvailable()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(StartActivity.this, MainActivity.class));
					overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
					finish();
				}
			};
			mHandler.postDelayed(r, SPLASHSCREEN_DURATION);
		}
	}

	private SharedPreferences getSharedPreferences() {
		return getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, MODE_PRIVATE);
	}

	private boolean isGooglePlayServicesAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean res;
		if (errorCode == ConnectionResult.SUCCESS) {
			res = true;
		} else {
			// An error the user cannot fix shows no dialog and only leads to a false result.
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
				        SERVICE_REQUEST_CODE);
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the error dialog closes the splash.
						finish();
					}
				});
				errorDialog.show();
			}
			res = false;
		}
		return res;
	}

	private void showDisclaimer() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.start_rl_main, new DisclaimerFragment());
		ft.commit();
	}

}
