package de.velvario.app.gui.ui;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Utility class for density independent pixels
 * 
 */
public class PixelUtil {

    private final DisplayMetrics mDisplayMetrics;

    /**
     * Default constructor accepts a {@link Context} as param
     * 
     * @param context
     *            {@link Context} compontent to read display metrics
     */
    public PixelUtil(Context context) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Converts dp to px
     * 
     * @param dp
     *            density independent pixel value
     * @return
     */
    public int dpToPx(float dp) {
        // Uses the physical horizontal dpi rather than the density bucket; at 320 xdpi, 220 dp
        // gives 440 px.
        return Math.round((mDisplayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * dp);
    }

    /**
     * Converts px to dp
     * 
     * @param px
     *            pixel value
     * @return
     */
    public float pxToDp(float px) {
        // The result is rounded to a whole dp before it is returned as a float.
        return Math.round(px / (mDisplayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
