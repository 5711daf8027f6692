/*
 * Posts form fields as multipart data to the backend URL joined with the set action, and returns
 * the reply with merged cookies as a PostResponse. Fields collect in a sorted map through
 * addFields, and createCall copies them, so fields added after load() do not reach that request.
 * The stored cookie string is sent, and a CookieCruncher merges stored and newly set cookies for
 * the result.
 */
package de.velvario.app.webinm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FormPoster extends AbstractWebInmCall<FormPoster.PostResponse> {

    private final static String TAG = FormPoster.class.getSimpleName();

    private static final String XML_OUTPUT = "xmlOutput";

    private static final String TRUE = "true";

    private static final String SUBMITTED = "submitted";

    private static final String URL = DebugVelvario.getShopBackendUrl();

    /**
     * Sorted by field name; a later addFields call overwrites the value for any name already
     * present.
     */
    private final Map<String, String> mMap = new TreeMap<String, String>();

    private String mAction;

    public FormPoster(Context context) {
        super(context);
    }

    public final FormPoster addFields(Map<String, String> data) {
        mMap.putAll(data);
        return this;
    }

    public final Map<String, String> getData() {
        return new TreeMap<String, String>(mMap);
    }

    public final FormPoster setAction(String action) {
        mAction = action;
        return this;
    }

    @Override
    protected final Callable<PostResponse> createCall(final HttpRequest request) {
        return new Callable<PostResponse>() {

            private Map<String, String> copy = new TreeMap<String, String>(mMap);

            public PostResponse call() {
                // set origin cookie
                String cookieString = getCookieString();
                request.header(COOKIE, cookieString);
                // The fixed parts xmlOutput, dbg and submitted go first, then the copied fields in
                // name order.
                request.part(XML_OUTPUT, TRUE);
                request.part("dbg", "on");
                request.part(SUBMITTED, TRUE);
                Set<Map.Entry<String, String>> entries = copy.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    Log.v(TAG, entry.getKey());
                    request.part(entry.getKey(), entry.getValue());
                }
                // Merging by cookie name lets a new Set-Cookie value replace the stored one.
                // Stored "a=1; b=2;" plus new "b=3; Path=/; " gives "Path=/;a=1;b=3;", because
                // keys sort with uppercase before lowercase.
                CookieCruncher cruncher = new CookieCruncher();
                cruncher.addCookieHeader(getCookieString());
                cruncher.addCookieHeader(getCookies(request));
                cookieString = cruncher.getCookieString();
                String data = request.body();
                return new PostResponse(data, cookieString);
            }
        };
    }

    @Override
    protected final String getMethod() {
        return HttpRequest.METHOD_POST;
    }

    @Override
    protected final String getUrl() {
        return URL + mAction;
    }

    public static class PostResponse extends WebinmotionResponse implements Parcelable {

        public PostResponse(String doc, String cookieString) {
            super(doc, cookieString);
        }

        public static final Parcelable.Creator<PostResponse> CREATOR =
                new Parcelable.Creator<PostResponse>() {
                    // Reads the document first and the cookie string second, so whatever writes
                    // the parcel must use that order.
                    public PostResponse createFromParcel(Parcel in) {
                        String doc = in.readString();
                        String cookieString = in.readString();
                        return new PostResponse(doc, cookieString);
                    }

                    public PostResponse[] newArray(int size) {
                        return new PostResponse[size];
                    }
        };

    }
}
