/*
 * Small string helpers for number formatting, truncation, emptiness checks and measuring the
 * longest newline-separated segment.
 */
package de.velvario.app.gui.utils;

import de.velvario.app.DebugVelvario;

import java.util.Locale;

public final class StringUtils {

    public static final String TAG = DebugVelvario.mkTag(StringUtils.class);

    public String formatDouble(final String in) {
        try {
            // German locale gives dot grouping and comma decimals, so "1234.5" becomes "1.234,50";
            // unparseable input is logged and returned as is.
            return String.format(Locale.GERMAN, "%1$,.2f", Double.parseDouble(in));
        } catch (final NumberFormatException nfe) {
            DebugVelvario.elog(TAG, "Unable to parse '" + in + "' as DOUBLE");
            return in;
        }
    }

	public String shorten(String aValue, int aMaxlen, String aIndicator) {
		String result = aValue;
		if (aValue.length() > (aMaxlen+1)) {
			// Keeps aMaxlen+1 characters: "abcdef" with aMaxlen 3 and "..." gives "abcd...".
			result = aValue.substring(0, aMaxlen+1) +aIndicator;
		}
		return result;
	}

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }
    
    public static int getMaxSegmentLength(String aString) {
    	// calculates the length of the longest line of text (up to a '\n')
    	int idx1 = aString.indexOf("\n");
       	int maxlength = idx1;
    	
    	int idx2 = 0;
    	
    	while (idx1 >= 0) {
    		idx2 = aString.indexOf("\n", idx1 + 1);
    		
    		// Segment lengths include the leading newline: for "ab\ncde" the first segment is 2
    		// and the last is 6-2=4, so 4 is returned.
    		int sublength = (idx2 - idx1);
    		if (idx2 == -1) {
    			sublength = aString.length() - idx1;
    		}
    		if (sublength > maxlength) {
    			maxlength = sublength;
    		}
    		idx1 = idx2;
    	}
    	// A string without a newline leaves -1 here, so the whole string length is returned.
    	if ((maxlength == 0) || (maxlength == -1)) maxlength = aString.length();
    	
    	return maxlength;
    }
    
}
