/*
 * Base for the app's HTTP calls to the shop backend: a subclass supplies the URL, the method and a
 * Callable that performs the request. load() hands that Callable to a BasicExecutor, which runs it
 * on a background thread and delivers the Result to the registered ResultHandler on the thread
 * that called load(). A cookie string set beforehand reaches the Callable through
 * getCookieString(). getCookies() turns a reply's Set-Cookie headers into a string for the next
 * call. Exceptions thrown by the result handler go out as a local broadcast with action "error".
 */
package de.velvario.app.webinm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AbstractWebInmCall<T> {

    public static final String TAG = DebugVelvario.mkTag(AbstractWebInmCall.class);

    protected static final String GET = "GET";

    protected static final String SET_COOKIE = "Set-Cookie";

    protected static final String COOKIE = "Cookie";

    /**
     * Context to get access to string resources.
     */
    protected Context context;

    /**
     * Null until setResultHandler is called; load() passes it on as is, and
     * BasicExecutor.setHandler then installs its default handler, which throws for an error
     * result.
     */
    private ResultHandler<T> mResultHandler;

    private final LocalBroadcastManager mLbm;

    /**
     * Starts empty, and subclass callables read it when they build the Cookie header.
     */
    private String mCookieString = "";

    public AbstractWebInmCall(Context context) {
        this.context = context;
        mLbm = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Joins every Set-Cookie header value, each trimmed and followed by "; ", so values "a=1;
     * Path=/" and "b=2" give "a=1; Path=/; b=2; "; a null header array gives an empty string.
     */
    protected static String getCookies(HttpRequest request) {
        String[] cookieHeaders = request.headers(SET_COOKIE);
        final String cookieString;
        if (cookieHeaders == null) {
            cookieString = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String field : cookieHeaders) {
                sb.append(field.trim()).append("; ");
            }
            cookieString = sb.toString();
        }
        return cookieString;
    }

    /**
     * A BasicExecutor runs the callable created in {@link #createCall(HttpRequest)} off the main thread; errors raised while
     * handling the result are broadcast on the main thread.
     */
    private class MyBasicExecutor extends BasicExecutor<T> {

        @Override
        public void onPostExecError(Exception e) {
            AbstractWebInmCall.this.broadcastError(e);
        }
    }

    protected final String getCookieString() {
        return mCookieString;
    }

    /**
     * Receivers must register for action "error" with the app's LocalBroadcastManager and read the
     * Exception from the Serializable extra "exception".
     */
    private void broadcastError(Exception e) {
        DebugVelvario.elog(TAG, "Broadcasting: " + e);
        Intent intent = new Intent();
        intent.setAction("error");
        intent.putExtra("exception", e);
        mLbm.sendBroadcast(intent);
    }

    protected abstract String getUrl();

    protected abstract String getMethod();

    protected abstract Callable<T> createCall(HttpRequest request);

    /**
     * Each load builds a new executor, so repeated loads run on separate threads. createCall runs
     * here on the calling thread, and the returned Callable later runs on the worker. The calling
     * thread needs a Looper, because the executor posts the result back through a Handler bound to
     * Looper.myLooper().
     */
    public final void load() {
        MyBasicExecutor executor = new MyBasicExecutor();
        executor.setHandler(mResultHandler);

        HttpRequest request = new HttpRequest(getUrl(), getMethod());
        executor.setCallable(createCall(request));
        executor.exec();
    }

    public final AbstractWebInmCall setCookieString(String c) {
        mCookieString = c;
        return this;
    }

    public AbstractWebInmCall setResultHandler(ResultHandler<T> resultHandler) {
        mResultHandler = resultHandler;
        return this;
    }

    /**
     * External general and parameter entities are switched off where the parser supports those
     * features; if it rejects them, the exception is swallowed and parsing goes on with the
     * factory defaults.
     */
    protected final Document createXmlDoc(String text) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(text));
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(is);
    }

    /**
     * Debug method to print request headers and log it.
     */
    protected final void debugPrintRequest(HttpRequest request) {
        if (DebugVelvario.isDebug()) {
            Map<String, List<String>> map = request.headers();
            Set<Map.Entry<String, List<String>>> mapEntries = map.entrySet();
            // Output is the request's toString line, then one line per header such as
            // "Key:v1;v2;".
            StringBuilder sb = new StringBuilder(request.toString());
            sb.append("\n");
            for (Map.Entry<String, List<String>> entry : mapEntries) {
                sb.append(entry.getKey()).append(":");
                for (String value : entry.getValue()) {
                    sb.append(value).append(";");
                }
                sb.append("\n");
            }
            DebugVelvario.vlog(TAG, sb.toString());
        }
    }
}
