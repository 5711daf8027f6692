/*
 * Swaps an old price text for the current one from string resources, either in any string or in
 * two fixed text views of a price box layout.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.velvario.app.R;

public final class PriceUtil {

	public static String getPrice(Context context) {
			return context.getResources().getString(R.string.price_july_2016);		
	}
	
	public static void initPricebox(View priceBox) {
		
		TextView tv2 = (TextView) priceBox.findViewById(R.id.textView2);
		String tv2Str = String.valueOf(tv2.getText());
		tv2.setText(replacePrice(priceBox.getContext(), tv2Str));
		
		TextView tv3b = (TextView) priceBox.findViewById(R.id.textView3b);
		String tv3bStr = String.valueOf(tv3b.getText());
		tv3b.setText(replacePrice(priceBox.getContext(), tv3bStr));
		
	}
	
	public static String replacePrice(Context context, String string) {
		String july2016Price =  context.getResources().getString(R.string.price_july_2016);
		String oldPrice =  context.getResources().getString(R.string.price_old);
		// Every occurrence of the old price is replaced; a string without it comes back unchanged.
		return string.replace(oldPrice, july2016Price);
	}
	
	
	
}
