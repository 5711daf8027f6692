package de.velvario.app.gui.model;

/**
 * A kind of place shown on the map: the Places type as key, and whether the user wants it shown.
 */
public class POISetting {

	private final String mKey;
	private final String mLabel;
	/**
	 * Starts false, so a setting is hidden until enabled.
	 */
	private boolean mEnabled;

	public POISetting(final String key, final String label) {
		mKey = key;
		mLabel = label;
	}

	public String getKey() {
		return mKey;
	}

	public String getLabel() {
		return mLabel;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(final boolean enabled) {
		mEnabled = enabled;
	}

}
