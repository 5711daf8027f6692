/*
 * Stores whether onboarding has been shown as one boolean in the shared "settings" preferences
 * file. It is read with a default of false and written synchronously with commit, so marking and
 * resetting overwrite the same key.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class OnboardingSettings {

    private final Context mApplicationContext;

    public OnboardingSettings(final Context context) {
        // Keeping the application context rather than the passed one avoids holding an activity
        // alive through this object.
        mApplicationContext = context.getApplicationContext();
    }


    private final String ONBOARDING_SHOWN = "de.velvario.app.gui.utils.OnboardingSettings.ONBOARDING_SHOWN";


    public final boolean hasOnboardingBeenShown() {
        return getSp().getBoolean(ONBOARDING_SHOWN, false);
    }

    public void markOnboardingAsShown() {
        getSp().edit().putBoolean(ONBOARDING_SHOWN, true).commit();
    }

    public final void resetOnBoarding() {
        getSp().edit().putBoolean(ONBOARDING_SHOWN, false).commit();
    }

    private SharedPreferences getSp() {
        return mApplicationContext.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

}
