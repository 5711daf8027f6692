package de.velvario.app.gui.parser;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.github.kevinsawicki.http.HttpRequest;

import de.velvario.app.DebugVelvario;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Async task loader for WFS requests
 * 
 */
public class FeatureLoader extends AsyncTaskLoader<FeatureStore> {
    /**
     * Loads features for the query string set via setRequestParameter; the last result is kept in
     * mFeatureStore and handed back on restart.
     */
    public static final String TAG = DebugVelvario.mkTag(FeatureLoader.class);
    private FeatureStore mFeatureStore;
    private double mLatitude;
    private double mLongitude;
    private int mRadius = 1000;
    private static final int TIMEOUT = 30000;
    protected String mRequestParameter;

    public FeatureLoader(Context context) {
        super(context);
        mFeatureStore = new FeatureStore();
    }

    /**
     * Called when asynchronous loading has successfully completed. Sets the
     * local field for the FeatureStore.
     */
    @Override
    public void deliverResult(FeatureStore fs) {
        // A result arriving after reset is not kept for delivery, so its resources are released at
        // once.
        if (isReset() && fs != null) {
            onReleaseResources(fs);
            return;
        }
        FeatureStore oldFeatureStore = mFeatureStore;
        mFeatureStore = fs;

        if (isStarted()) {
            // If loader is started super.deliverResult() calls everything
            // needed to deliver the results
            super.deliverResult(mFeatureStore);
        }
        // The previous store is released only after the new one has been delivered, and never when
        // the same instance is delivered again.
        if (oldFeatureStore != null && oldFeatureStore != fs) {
            onReleaseResources(oldFeatureStore);
        }
    }

    @Override
    public FeatureStore loadInBackground() {
        // mFeatureStore is written only on the main thread, in deliverResult and onReset.
        FeatureStore featureStore = mFeatureStore;
        try {

            // mRequestParameter must have been set before the load starts; a null value would fail
            // on URLEncoder.encode below.
            HttpRequest request = new HttpRequest(DebugVelvario.getGeoUrl()
                    + "?" + mRequestParameter, "GET");

            request.connectTimeout(TIMEOUT).readTimeout(TIMEOUT);
            request.header(URLEncoder.encode(mRequestParameter, "UTF-8"));

            StringWriter sw = new StringWriter();

            request.receive(sw);
            // Only status 200 replaces the store; any other code, or a caught exception, returns
            // the previous store unchanged, which may be null after a reset.
            if (request.code() == HttpURLConnection.HTTP_OK) {

                featureStore = JSONParser.parseJSON(sw.toString());
                DebugVelvario.vlog(TAG, request + " : [ OK ]");
            } else {
                DebugVelvario.elog(TAG, request + " : [" + request.code()
                        + "]");
            }
        } catch (final JSONException je) {
            DebugVelvario.elog(TAG, je);
        } catch (final UnsupportedEncodingException ue) {
            DebugVelvario.elog(TAG, ue);
        } catch (final HttpRequest.HttpRequestException re) {
            DebugVelvario.elog(TAG, re);
        }
        return featureStore;
    }

    @Override
    public void onCanceled(FeatureStore data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        onReleaseResources(data);
    }

    /**
     * Builds the query once; later changes to the builder are not seen until this is called again.
     */
    public void setRequestParameter(FeatureLoaderParam builder) {
        mRequestParameter = builder.build();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {

        // Cancels any running load before the held store is released and cleared.
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the
        // current FeatureStore if needed.
        if (mFeatureStore != null) {
            onReleaseResources(mFeatureStore);
            mFeatureStore = null;
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Starting again only redelivers a cached result; it does not force a new load.
        if (mFeatureStore != null) {
            // Deliver any previously loaded result immediately
            deliverResult(mFeatureStore);
        }

    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {

        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    /**
     * Release the allocated resources
     * 
     * @param data
     */
    protected void onReleaseResources(FeatureStore data) {
    }
}
