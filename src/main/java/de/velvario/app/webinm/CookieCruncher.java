package de.velvario.app.webinm;

import de.velvario.app.DebugVelvario;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Simple cookie cruncher to handle cookies.
 * <p/>
 * {@link #addCookieHeader(String)} method allows to add cookie headers like from http response headers.
 * <p/>
 * Call {@link #getCookieString()} to get a well formated string of cookies that were added by the {@link #addCookieHeader(String)} method.
 */
public class CookieCruncher {

    private static final String TAG = DebugVelvario.mkTag(CookieCruncher.class);

    final private Object mLock = new Object();

    /**
     * Keyed by cookie name, so a later value replaces an earlier one. The TreeMap keeps the output
     * sorted by name, not in the order cookies arrived.
     */
    private final Map<String, String> mCookies = new TreeMap<String, String>();

    public CookieCruncher() {

    }

    /**
     * List of set cookies from client response
     * <code>request.headers(SET_COOKIE)</code>, typically looks like
     * <code>[JSESSIONID=b18gybr4wcv2p1pxq9n92qh7b; Path=/, vtVisitorDetail=dRAknhsIn; Expires=Mon, 07-Feb-22 10:39:32 GMT; Path=/; Domain=.somewhere.com, vtUniqueDailyVisit=dqt7a; Expires=Mon, 07-Feb-22 10:39:32 GMT; Path=/; Domain=.somewhere.com, vtUniqueVisitor=7hF8mb8EBa; Expires=Mon, 07-Feb-22 10:39:32 GMT; Path=/; Domain=.somewhere.com, vtLastVisit=80572a3b; Expires=Mon, 07-Feb-22 10:39:32 GMT; Path=/; Domain=.somewhere.com]</code>
     * <p/>
     * Format: <code>name=value; name2=value2; [...];</code>
     */
    public final void addCookieHeader(String cookieString) {
        synchronized (mLock) {
            // Splitting on ';' also turns attributes such as "Path=/" or "Expires=..." into
            // entries of their own, keyed by the attribute name.
            StringTokenizer stringTokenizer = new StringTokenizer(cookieString, ";", false);
            while (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken().trim();
                addField(token);
            }
        }
    }

    /**
     * Based on received cookies create the string sent back to server with the next client request.
     *
     * @return cookies to be sent back to server
     */
    final public String getCookieString() {
        synchronized (mLock) {
            StringBuilder sb = new StringBuilder();
            // Each stored token is followed by ';' with no space, e.g. "a=1;b=2;". An empty map
            // gives "".
            for (String value : mCookies.values()) {
                sb.append(value).append(';');
            }
            DebugVelvario.vlog(TAG, sb.toString());
            return sb.toString();
        }
    }

    /**
     * Internal method to add field token to the cookie map.
     * <p/>
     * Duplicates are replaced by using the part before '=' (or the whole token) as key.
     */
    private void addField(String token) {
        if (token == null || token.length() == 0) {
            return;
        }
        int pos = token.indexOf('=');
        if (pos == -1) {
            // A token without '=' is used as both key and value, so repeats of it collapse into
            // one.
            mCookies.put(token, token);
        } else {
            String key = token.substring(0, pos);
            mCookies.put(key, token);
        }
    }

}
