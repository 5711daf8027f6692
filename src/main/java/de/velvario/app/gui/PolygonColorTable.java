package de.velvario.app.gui;

import android.content.Context;
import android.content.res.Resources;

import de.velvario.app.R;
import de.velvario.app.gui.ui.RadialView;

/**
 * Maps an index rating (0..1) to a translucent fill colour, in the same steps as the radial
 * footers: red below 0.3, dark orange below 0.6, orange below 0.9, green from 0.9 on.
 */
public class PolygonColorTable {

	private final int mRed;
	private final int mDarkOrange;
	private final int mOrange;
	private final int mGreen;

	/**
	 * Resolves the four colours once, so getColor() needs no Resources.
	 */
	public PolygonColorTable(final Context context) {
		final Resources res = context.getResources();
		mRed = res.getColor(R.color.polygon_fill_red);
		mDarkOrange = res.getColor(R.color.polygon_fill_dark_orange);
		mOrange = res.getColor(R.color.polygon_fill_orange);
		mGreen = res.getColor(R.color.polygon_fill_green);
	}

	/**
	 * Ratings below 0 count as red and above 1 as green.
	 */
	public int getColor(final double rating) {
		// The thresholds are exclusive upper bounds: exactly 0.3 is dark orange. NaN fails every
		// comparison and gives green.
		return rating < RadialView.RED_THRESHOLD ? mRed
				: rating < RadialView.DARK_ORANGE_THRESHOLD ? mDarkOrange
						: rating < RadialView.ORANGE_THRESHOLD ? mOrange : mGreen;
	}

}
