/*
 * Sets the contract between shop step fragments and their host activity: fragments report loading
 * and completion, read and extend shared form data and request error display. Util.asHost gives a
 * fragment its host and fails with an IllegalArgumentException when the activity does not
 * implement this interface.
 */
package de.velvario.app.gui;

import android.app.Activity;

import de.velvario.app.webinm.FormPoster;

import java.util.List;
import java.util.Map;

public interface ShopHost {

	Map<String, String> getFormData();

	void hideErrors();

	/**
	 * The response of the finished step is passed on to build the following step's fragment.
	 */
	void onStepCompleted(Step step, FormPoster.PostResponse response);

	void onStepLoading(Step step);

	/**
	 * Scroll activity scollview completly down.
	 */
	void scrollDown();

	/**
	 * Start the AGB activit.
	 */
	void showAgb();

	/**
	 * Show a ciritcal error.
	 *
	 * @param critError the message to display.
	 */
	void showCritError(final String critError);

	void showErrors(final List<String> errors);

	void updateFormData(final Map<String, String> formData);

	static enum Step {
		/**
		 * Constants are listed alphabetically; the flow order comes from onStepCompleted in
		 * ShopActivity.
		 */
		CAPTCHA, FIVE, FOUR, ONE, THREE, TWO
	}

	static final class Util {

		private Util() {
		}

		public static ShopHost asHost(final Activity activity) {
			if (!(activity instanceof ShopHost)) {
				throw new IllegalArgumentException(activity + " does not implement" + ShopHost.class.getSimpleName());
			}
			return (ShopHost) activity;
		}
	}

}
