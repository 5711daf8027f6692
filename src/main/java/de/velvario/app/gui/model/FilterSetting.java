package de.velvario.app.gui.model;

import de.velvario.app.gui.parser.FeatureAspect;

/**
 * One filter slider. Its value is the slider position: 0 is "off", -1 "never set". Without an
 * override the slider runs from 0 to max / stepSize and shows position * stepSize, e.g. max 100,
 * step 10 and position 3 shows "mindestens 30 %".
 */
public class FilterSetting {

	private final String mPropertyName;
	private final String mLabel;
	private final int mMax;
	private final int mStepSize;
	private final String mPrefix;
	private final String mSuffix;
	private final FeatureAspect.AspectKeys mKey;
	/**
	 * Stays -1 until setFilterValue() is called.
	 */
	private int mFilterValue = -1;

	/**
	 * @param propertyName the preference key the slider position is stored under
	 * @param key the aspect whose request name getFilterKey() gives
	 */
	public FilterSetting(final String propertyName, final String label, final int max,
			final int stepSize, final String prefix, final String suffix,
			final FeatureAspect.AspectKeys key) {
		mPropertyName = propertyName;
		mLabel = label;
		mMax = max;
		mStepSize = stepSize;
		mPrefix = prefix;
		mSuffix = suffix;
		mKey = key;
	}

	/**
	 * Appends the text for a slider position; returns false, appending nothing, for a position
	 * outside the slider.
	 */
	protected boolean createProgressString(final StringBuilder dstStringBuilder, final int progress) {
		// Positions run 0..getSliderMax() inclusive.
		if (progress < 0 || progress > getSliderMax()) {
			return false;
		}
		// An empty prefix or suffix adds no separating space.
		if (mPrefix.length() > 0) {
			dstStringBuilder.append(mPrefix).append(' ');
		}
		// Position 3 with step 10 appends 30.
		dstStringBuilder.append(progress * mStepSize);
		if (mSuffix.length() > 0) {
			dstStringBuilder.append(' ').append(mSuffix);
		}
		return true;
	}

	public int getSliderMax() {
		// Integer division: max 95 with step 10 gives 9, so 90 is the top value shown. A stepSize
		// of 0 throws ArithmeticException.
		return mMax / mStepSize;
	}

	/**
	 * The text for a slider position, empty for a position outside the slider.
	 */
	public String getProgressString(final int progress) {
		final StringBuilder sb = new StringBuilder();
		return createProgressString(sb, progress) ? sb.toString() : "";
	}

	public String getLabel() {
		return mLabel;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	/**
	 * The filter's name in the area analysis request.
	 */
	public String getFilterKey() {
		return FeatureAspect.getFilterKey(mKey);
	}

	public int getFilterValue() {
		return mFilterValue;
	}

	public void setFilterValue(final int filterValue) {
		mFilterValue = filterValue;
	}

	/**
	 * Only a position above 0 filters; 0 is "off" and -1 "never set".
	 */
	public boolean isEnabled() {
		// Negative positions count as off too.
		return mFilterValue > 0;
	}

}
