package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.velvario.app.R;

/**
 * This class creates an intent that can be used to either rate
 * the app in the store or to start an email.
 */
public final class FeedbackIntentCreator {

	/**
	 * Builds intents for rating the app or writing feedback, and records in preferences that one
	 * was used.
	 */
	private final Context mContext;
	private final String mPreferencesFileName;

	/**
	 * @param context This will be used to create the intent.
	 * @param preferencesFileName If you want to store preferences privately
	 * then this name will be used to create or open a preferences file.
	 */
	public FeedbackIntentCreator(Context context, String preferencesFileName) {
		this.mContext = context;
		this.mPreferencesFileName = preferencesFileName;
	}

	/**
	 * Creates a chooser intent which is used to open an email app with a
	 * predefined subject.
	 */
	public Intent createEmailIntent() {
		// ACTION_SEND_MULTIPLE with no stream extras attached only carries the subject; the
		// "text/xml" type decides which apps appear in the chooser.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/xml");
		
		// Use internal resources for email template
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(de.velvario.app.R.string.feedback_email_header));

		// A chooser is used so the user picks the mail app every time.
		return Intent.createChooser(emailIntent, mContext.getString(de.velvario.app.R.string.feedback_email_chooser_message));
	}

	/**
	 * This method will create an intent with the store link.
	 */
	public Intent createRatingIntent() {
		String url = mContext.getString(de.velvario.app.R.string.feedback_store_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		return i;
	}

	/**
	 * Store that this intent was used.
	 */
	public void signalIntentUsed() {
		SharedPreferences settings = mContext.getSharedPreferences(mPreferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = settings.edit();
		// "rated" is the key other code must read to tell whether feedback was already given.
		editor.putBoolean(SettingsUtils.APP_RATED_KEY, true);

		// commit() writes synchronously, so the flag is on disk before this method returns.
		editor.commit();
	}

}
