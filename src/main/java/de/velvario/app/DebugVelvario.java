/*
 * Static helpers that gate logging and debug toasts behind one flag and supply the backend
 * endpoint strings. Because isDebug returns false, elog, vlog and toast return without logging or
 * showing anything. The URL getters build on each other: the portal URL extends the host URL with
 * a path, and the IBAN help URL extends the portal URL with a query.
 */
package de.velvario.app;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class DebugVelvario {
	
    private DebugVelvario() {
    } 
    
    public static void elog(final String tag, final Object error) {
        if (isDebug()) {
            Log.e(tag, String.valueOf(error));
        }
    }

    /**
     * For Exception arguments this overload is chosen over the Object one; it logs the message
     * followed by the full stack trace, or a fixed text when the exception is null.
     */
    public static void elog(final String tag, final Exception e) {
        if (isDebug()) {
            if (e == null) {
                Log.e(tag, "no error message");
            } else {
            	final StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                Log.e(tag, e.getMessage() + "\n" + writer.toString());
            }
        }
    }

    public static String getGeoUrl() {
        return "https://analysis.example/geo/RequestServlet";
    }
    
    public static String getShopBackendHostUrl() {
    	return "https://mobile.shop.example";
    }
    
    public static String getShopBackendUrl() {
    	return getShopBackendHostUrl() + "/inm/portal/";
    }
    
    public static String getIbanInfoUrl() {
    	return getShopBackendUrl() + "?iban_help=true";
    }

    public static boolean isDebug() {
        return false;
    }
    
    public static String mkTag(final Class<?> cl) {
        return cl.getSimpleName();
    }
    
    /**
     * The toast text is also logged verbosely under the tag, and both only happen in debug mode.
     */
    public static void toast(final Context context, final String tag, final Object msg) {
        if (isDebug()) {
            vlog(String.valueOf(tag), "Toast : " + msg);
            Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void vlog(final String tag, final Object msg) {
        if (isDebug()) {
            Log.v(tag, String.valueOf(msg));
        }
    }
    
}
