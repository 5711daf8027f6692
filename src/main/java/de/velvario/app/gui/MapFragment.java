/*
 * Shows a Google map in a fragment and wraps it in a RelativeLayout with a filter-status bar, a
 * radial detail pager and a toggle button, then draws rated area polygons and nearby-place markers
 * on it. A spot is chosen by moveTo or by a long press followed by a tap on the location marker's
 * info window. Both paths call useLoader, whose FeatureLoader result reaches onLoadFinished, which
 * turns each feature into a polygon. mFeatures and mPolygons are kept index-parallel, so a
 * polygon's index names its feature when it is tapped. Camera moves recheck visibility and, past a
 * distance or zoom threshold, refetch places page by page in a background task.
 */
package de.velvario.app.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.model.Address;
import de.velvario.app.gui.model.ESRIPolygon;
import de.velvario.app.gui.model.ESRIRing;
import de.velvario.app.gui.model.FilterSetting;
import de.velvario.app.gui.model.POI;
import de.velvario.app.gui.model.POISetting;
import de.velvario.app.gui.parser.Feature;
import de.velvario.app.gui.parser.FeatureLoader;
import de.velvario.app.gui.parser.FeatureLoaderParam;
import de.velvario.app.gui.parser.FeatureStore;
import de.velvario.app.gui.ui.PixelUtil;
import de.velvario.app.gui.ui.RadialCompositeView;
import de.velvario.app.gui.ui.RadialPagerAdapter;
import de.velvario.app.gui.utils.GeoUtils;
import de.velvario.app.gui.utils.SettingsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback for loader id 0, so every useLoader call reconfigures and
 * force-loads that same FeatureLoader instead of creating a new one.
 */
public class MapFragment extends SupportMapFragment implements LoaderManager.LoaderCallbacks<FeatureStore> {

    public static final String TAG = DebugVelvario.mkTag(MapFragment.class);
    /**
     * Polygons may show from zoom 12 and place markers only from zoom 14, so between these levels
     * areas are visible without places.
     */
    public static final int MINIMUM_ZOOM_FOR_POLYGON_DRAWING = 12;
    public static final int MINIMUM_ZOOM_FOR_POI_DRAWING = 14;
    private static final int POSITION_ADDRESS_ZOOM = 13;
    private static final float POSITION_FALLBACK_TILT = 50;
    private static final float POSITION_ADDRESS_TILT = 50;
    private static double POSITION_FALLBACK_LATITUDE = 51.163375;
    private static double POSITION_FALLBACK_LONGITUDE = 10.447683;
    private static int POSITION_FALLBACK_ZOOM = 6;
    /**
     * Given in dp; onCreateView converts it to pixels once into mPolygonStrokeWidth, which every
     * drawn polygon uses.
     */
    public static final int POLYGON_STROKE_WIDTH = 1;
    
    private GoogleMap mMap;
    private int mPolygonStrokeWidth;
    private PolygonColorTable mColorTable;
    private FeatureLoader mFeatureLoader;
    private TextView mFilterIndicatorTv;
    private ImageView mShowCustomViewBtn;
    private RelativeLayout.LayoutParams mLayoutParams;
    private ViewPager mViewPager;
    private RelativeLayout.LayoutParams mFilterIndicatorParams;
    private RelativeLayout mRelativeLayout;
    /**
     * Gates updatePOIs in initMap and in the camera listener; nothing in this class assigns it
     * after its initializer.
     */
    private boolean autoPOIReload = true;
    /**
     * Last point passed to useLoader, so onFilterChanged can reload the same area; it is set back
     * to null when the filter is switched off while polygons are shown.
     */
    private LatLng mFeatureCenter;
    /**
     * mPoiCenter, mPoiZoom and both radii are one snapshot of the camera taken by
     * refreshPOIDrawingParameters; places are queried around this center, and later camera moves
     * are compared against it.
     */
    private LatLng mPoiCenter;
    private float mPoiZoom;
    private int mPoiRadius;
    private int mPoiOuterRadius;

    /**
     * Index-parallel with mPolygons: entry i of one belongs to entry i of the other, which
     * drawFeatures, redrawSelected and processPolygonMatching all rely on.
     */
    private List<Feature> mFeatures = new ArrayList<Feature>();
    private Marker locationMarker;
    /**
     * Visible region after the latest camera change; it stays null until the first change and is
     * what getVisibleArea returns.
     */
    private LatLngBounds latLngBounds;
    /**
     * Registered in onResume and unregistered in onPause, so the filter bar only follows filter
     * broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DrawerRightFragment.FILTER_ACTIVE_CHANGED)) {
                updateFilterIndicator();
            }
        }
    };
    /**
     * Keyed by place id so a place returned by several pages or queries gets at most one marker
     * from addCustomPOIMarker; insertion order is kept.
     */
    private LinkedHashMap<String, Marker> mPOIMarkers = new LinkedHashMap<String, Marker>();
    private List<Polygon> mPolygons = new ArrayList<Polygon>();
    private Feature mSelectedFeature = null;
    /**
     * -1 means no chosen index; moveTo and the info-window click reset it before loading so
     * onLoadFinished hit-tests the location marker instead of reselecting an old index.
     */
    private int mSelectedFeatureIdx = -1;

    /**
     * Nulling the field makes the next setLocationMarker call create a new marker rather than move
     * a removed one.
     */
    public void clearLocationMarker() {
        if (locationMarker != null) {
            locationMarker.hideInfoWindow();
            locationMarker.remove();
            locationMarker = null;
        }
    }

    /**
     * Returns true only if the pager was showing and got hidden; onCustomViewBtnClick uses this to
     * toggle the pager with one button.
     */
    public boolean dismissRadialView() {
        boolean retVal = false;
        if (mViewPager.getVisibility() == View.VISIBLE) {
            mViewPager.setVisibility(View.GONE);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Zoom 13 passes the polygon threshold of 12 but stays below the place threshold of 14, so the
     * camera listener fetches no places after this move; the marker gets the short address as
     * title and the full one as snippet.
     */
    public final void moveTo(Address address) {
        LatLng latLng = address.getGeometry().getLocationLatLng();
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(POSITION_ADDRESS_ZOOM)
                .tilt(POSITION_ADDRESS_TILT).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        setLocationMarker(latLng, address.getFormattedAddressShort(), address.getFormattedAddress(), true);
        mSelectedFeatureIdx = -1;
        useLoader(latLng);
    }

    /**
     * Called only the first time initLoader runs for id 0; useLoader then works with the loader
     * that initLoader returns.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        mFeatureLoader = new FeatureLoader(this.getActivity());
        return mFeatureLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Builds the view tree around the map view: the filter bar and its params must exist before
     * the map is placed, mRelativeLayout must exist before the pager is inflated against it and
     * the button is added to it, and the stroke width and colour table are set before any load
     * result is drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        createFilterIndicatorTv();
        mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The 35 top margin is in raw pixels, since setMargins takes pixels.
        mLayoutParams.setMargins(0, 35, 0, 0);

        mRelativeLayout = new RelativeLayout(getActivity());
        mLayoutParams.addRule(RelativeLayout.BELOW, mFilterIndicatorTv.getId());
        mRelativeLayout.addView(v, mLayoutParams);
        mRelativeLayout.addView(mFilterIndicatorTv, mFilterIndicatorParams);
        mViewPager = createViewPager(inflater);
        mRelativeLayout.addView(mViewPager);
        addCustomViewButton();
        updateFilterIndicator();
        mPolygonStrokeWidth = new PixelUtil(getActivity()).dpToPx(POLYGON_STROKE_WIDTH);
        mColorTable = new PolygonColorTable(getActivity().getApplicationContext());
        initMap(savedInstanceState);
        return mRelativeLayout;
    }

    /**
     * Acts only while polygons are on the map: with the filter on, it reloads at the last load
     * center so fill colours follow the new settings; with it off, it clears polygons, marker,
     * button and selection.
     */
    public void onFilterChanged() {
        dismissRadialView();
        if (mPolygons.size() > 0) {
            if (SettingsUtils.isFilterActive(getActivity())) {
                useLoader(mFeatureCenter);
            } else {
                removePolygons();
                clearLocationMarker();
                mShowCustomViewBtn.setVisibility(View.GONE);
                mSelectedFeature = null;
                mSelectedFeatureIdx = -1;
                mFeatureCenter = null;
            }
        }
    }

    /**
     * Replaces the drawn area set with the loader result and then picks a selection in one of
     * three ways: a single feature is highlighted directly; several features with a location
     * marker and no chosen index are hit-tested at the marker; a chosen index is reselected. For
     * example, after moveTo the index is -1 and the marker exists, so with five features the
     * marker's point decides which polygon gets selected.
     */
    @Override
    public void onLoadFinished(Loader<FeatureStore> listLoader, FeatureStore featureStore) {
        // reset all storages
        removePolygons();
        mFeatures = featureStore.getFeatures();
        mSelectedFeature = null;
        drawFeatures();
        updatePOIs();
        // Visibility is set before matching because processPolygonMatching only tests polygons
        // that are currently visible.
        determineVisiblePolygons();
        // Hides the indeterminate progress spinner that useLoader showed.
        getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        if (mFeatures.size() == 1) {
            mPolygons.get(0).setStrokeColor(applyAlpha(0x44, getResources().getColor(R.color.red)));
            mPolygons.get(0).setStrokeWidth(7f);
            mSelectedFeature = mFeatures.get(0);
        } else if (mFeatures.size() > 1 && locationMarker != null && mSelectedFeatureIdx == -1) {
            processPolygonMatching(locationMarker.getPosition());
            mShowCustomViewBtn.setVisibility(View.VISIBLE);
        } else if (mSelectedFeatureIdx > -1) {
            mSelectedFeature = mFeatures.get(mSelectedFeatureIdx);
            selectFeature(mSelectedFeatureIdx);
        }
        // The custom-view button is shown after every load, whatever the branch above chose.
        mShowCustomViewBtn.setVisibility(View.VISIBLE);
        dismissRadialView();
    }

    /**
     * Besides unregistering the receiver, it casts the host to ActionBarActivity and removes all
     * action bar tabs.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
        ActionBarActivity host = (ActionBarActivity) getActivity();
        ActionBar bar = host.getSupportActionBar();
        bar.removeAllTabs();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(DrawerRightFragment.FILTER_ACTIVE_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        super.onResume();
    }

    /**
     * Every polygon gets a grey stroke; a fill colour taken from the colour table by rating is set
     * only while the filter is active, otherwise the map's default fill applies.
     */
    public PolygonOptions preparePolygonForDrawing(ESRIRing ring, double rating) {
        PolygonOptions poptions = new PolygonOptions().addAll(ring.getPoints())
                .strokeColor(getResources().getColor(R.color.polygon_transparent_ltgrey))
                .strokeWidth(mPolygonStrokeWidth);
        if (SettingsUtils.isFilterActive(getActivity())) {
            poptions.fillColor(mColorTable.getColor(rating));
        }
        return poptions;
    }

    /**
     * Drops every place marker and refetches only when at least one place type is enabled, so
     * disabling all types leaves the map empty of places.
     */
    public void redrawPOIs() {
        removeAllPOIs();
        if (SettingsUtils.hasEnabledPOIs(getActivity())) {
            updatePOIs();
        }
    }

    /**
     * The first call creates the marker at latLng; later calls move it. On an existing marker, the
     * else branch applies title and snippet as given even when null, while on a new marker null
     * values leave them unset.
     */
    public void setLocationMarker(LatLng latLng, String title, String snippet, boolean showInfoWindow) {
        if (locationMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            locationMarker = mMap.addMarker(options);
        } else {
            locationMarker.setPosition(latLng);
            locationMarker.setTitle(title);
            locationMarker.setSnippet(snippet);
        }

        if (title != null) {
            locationMarker.setTitle(title);
        }

        if (snippet != null) {
            locationMarker.setSnippet(snippet);
        }

        if (showInfoWindow) {
            locationMarker.showInfoWindow();
        }
    }

    /**
     * Replaces the previous view tagged "overlay"; the passed layout must carry that tag itself to
     * be replaced by the next call, and it is laid out like the map, below the filter bar.
     */
    public final void showOverlay(View layout) {
        View view = mRelativeLayout.findViewWithTag("overlay");
        if (view != null) {
            mRelativeLayout.removeView(view);
        }
        mRelativeLayout.addView(layout, mLayoutParams);
    }

    /**
     * Skips ids already in mPOIMarkers. The marker is added only when Picasso reports back: on
     * success with the icon halved, for example 48×48 becoming 24×24, and on error with the
     * default marker icon.
     */
    private void addCustomPOIMarker(final POI poi) {
        if (!mPOIMarkers.containsKey(poi.id)) {
            final MarkerOptions options = new MarkerOptions().position(poi.location).title(poi.name)
                    .snippet(poi.vicinity);
            Picasso.with(getActivity()).load(poi.icon).fetch(new Target() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // TODO: make POI icon size changable
                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
                            bitmap.getHeight() / 2, false);
                    options.icon(BitmapDescriptorFactory.fromBitmap(smallerBitmap));
                    Marker marker = mMap.addMarker(options);
                    mPOIMarkers.put(poi.id, marker);
                }

                @Override
                public void onError() {
                    Marker marker = mMap.addMarker(options);
                    mPOIMarkers.put(poi.id, marker);

                }
            });
        }
    }

    /**
     * Creates the 40dp square button that opens the radial pager, anchored bottom right, 10dp from
     * the right edge and 130dp from the bottom, and hidden until a load or selection shows it.
     */
    private void addCustomViewButton() {
        mShowCustomViewBtn = new ImageView(getActivity());
        mShowCustomViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomViewBtnClick();
            }
        });
        mShowCustomViewBtn.setVisibility(View.GONE);
        mShowCustomViewBtn.setImageResource(R.drawable.custom_view);
        mShowCustomViewBtn.setScaleType(ImageView.ScaleType.FIT_XY);

        mShowCustomViewBtn.setBackgroundResource(R.drawable.background_black_corner);
        PixelUtil pixelConverter = new PixelUtil(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelConverter.dpToPx(40),
                pixelConverter.dpToPx(40));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, pixelConverter.dpToPx(10), pixelConverter.dpToPx(130));
        mRelativeLayout.addView(mShowCustomViewBtn, params);
    }

    /**
     * Example: alpha 0x44 with colour 0xFFFF0000 gives 0x44000000 | 0x00FF0000 = 0x44FF0000.
     */
    private int applyAlpha(int alpha, int color) {
        // The colour's own alpha byte is replaced by the given one.
        return alpha << 24 | (color & 0xFFFFFF);
    }

    /**
     * Padding is in pixels and the text size of 14 is in sp, the default unit of
     * setTextSize(float); the bar is pinned to the top of the layout.
     */
    private void createFilterIndicatorTv() {
        mFilterIndicatorTv = new TextView(getActivity());
        mFilterIndicatorTv.setPadding(15, 3, 15, 3);
        mFilterIndicatorTv.setTextSize(14);
        mFilterIndicatorTv.setGravity(Gravity.CENTER);
        mFilterIndicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mFilterIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mFilterIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * Inflates with mRelativeLayout only for layout params and does not attach. The tab strip
     * inside is looked up by R.id.pager, non-primary tabs are drawn at alpha 0x88 of 0xFF, and up
     * to 10 pages on each side stay alive. The pager starts hidden.
     */
    private ViewPager createViewPager(LayoutInflater inflater) {
        ViewPager viewPager = (ViewPager) inflater.inflate(R.layout.radial_pager, mRelativeLayout, false);
        PagerTabStrip tabStrip = (PagerTabStrip) viewPager.findViewById(R.id.pager);
        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.velvario_primary));
        tabStrip.setTextColor(getResources().getColor(R.color.black));
        tabStrip.setBackgroundResource(R.color.white);
        tabStrip.setNonPrimaryAlpha(0x88);
        RadialPagerAdapter adapter = new RadialPagerAdapter(getActivity());
        adapter.setOnDismissListener(new RadialCompositeView.OnDismissListener() {
            @Override
            public void onDismiss() {
                mViewPager.setVisibility(View.GONE);
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(10);
        viewPager.setVisibility(View.GONE);
        return viewPager;
    }

    /**
     * A marker shows only when its position is inside the visible bounds and the zoom is at least
     * 14; otherwise it stays on the map hidden.
     */
    private void determineVisiblePOIs() {
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        float zoom = mMap.getCameraPosition().zoom;
        for (Map.Entry<String, Marker> entry : mPOIMarkers.entrySet()) {
            Marker marker = entry.getValue();
            // TODO: make this dependant on chosen POI size
            marker.setVisible(bounds.contains(marker.getPosition()) && zoom >= MINIMUM_ZOOM_FOR_POI_DRAWING);
        }
    }

    /**
     * Each polygon's flag turns true at its first vertex inside the view and stays true, so after
     * its last vertex the polygon is visible if any vertex lies in view at zoom 12 or more. At
     * zoom 11 every polygon is hidden.
     */
    private void determineVisiblePolygons() {
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        float zoom = mMap.getCameraPosition().zoom;
        for (Polygon polygon : mPolygons) {
            boolean visible = false;
            for (LatLng latLng : polygon.getPoints()) {
                if (bounds.contains(latLng) && zoom >= MINIMUM_ZOOM_FOR_POLYGON_DRAWING) {
                    visible = true;
                }
                polygon.setVisible(visible);
            }
        }
    }

    /**
     * Only the first ring of each feature's geometry is drawn, and the geometry is cast to
     * ESRIPolygon. Polygons are appended in feature order, so mPolygons must be empty beforehand
     * for indices to match.
     */
    private void drawFeatures() {
        for (int i = 0; i < mFeatures.size(); i++) {
            Feature feature = mFeatures.get(i);
            ESRIRing ring = ((ESRIPolygon) feature.getGeometry()).getRings().get(0);
            double rating = feature.getIndexRating();
            Polygon polygon = mMap.addPolygon(preparePolygonForDrawing(ring, rating));
            mPolygons.add(polygon);
        }
    }

    /**
     * Keeps mPolygons order, so in processPolygonMatching the earliest visible polygon containing
     * the point wins.
     */
    private List<Polygon> getVisiblePolygons() {
        List<Polygon> visiblePolys = new ArrayList<Polygon>();
        for (Polygon polygon : mPolygons) {
            if (polygon.isVisible()) {
                visiblePolys.add(polygon);
            }
        }
        return visiblePolys;
    }

    /**
     * Configures the map, wires its listeners and starts the camera at the fallback position. The
     * listeners share state with the rest of the fragment through mSelectedFeatureIdx,
     * locationMarker and the place snapshot fields.
     */
    private void initMap(final Bundle savedInstanceState) {
        mMap = getMap();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Visibility is rechecked on every move; places are refetched only when the center left
        // the snapshot radius or the zoom went past the snapshot zoom, and the zoom is at least
        // 14. Example: a 2000-unit view diagonal gives a 1000 radius, so panning 1200 away at zoom
        // 15 triggers a refetch, after which the snapshot moves to the new view.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                determineVisiblePolygons();
                determineVisiblePOIs();
                if ((isCenterOutside(position.target) || isZoomedIn(position.zoom))
                        && mMap.getCameraPosition().zoom >= MINIMUM_ZOOM_FOR_POI_DRAWING) {
                    refreshPOIDrawingParameters();
                    if (SettingsUtils.hasEnabledPOIs(getActivity())) {
                        // Runs after the snapshot refresh, so distances are measured from the new
                        // center and outer radius.
                        removeOuterPOIs();
                        if (autoPOIReload) {
                            updatePOIs();
                        }
                    }
                }
            }
        });

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Inflates with the savedInstanceState captured when initMap ran.
                View v = getLayoutInflater(savedInstanceState).inflate(R.layout.info_window_layout, null);
                TextView title = (TextView) v.findViewById(R.id.info_window_tv_title);
                TextView snippet = (TextView) v.findViewById(R.id.info_window_tv_snippet);
                title.setText(marker.getTitle());
                snippet.setText(marker.getSnippet());
                return v;
            }
        });

        // Only the location marker reacts: its point is loaded, and if the zoom is below 12 the
        // camera zooms to 12 so the new polygons can become visible.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                mSelectedFeatureIdx = -1;
                if (locationMarker != null && marker.getId().equals(locationMarker.getId())) {
                    marker.showInfoWindow();
                    useLoader(marker.getPosition());
                    if (mMap.getCameraPosition().zoom < MINIMUM_ZOOM_FOR_POLYGON_DRAWING) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                                MINIMUM_ZOOM_FOR_POLYGON_DRAWING));
                    }
                }
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // The geocoder runs off the UI thread; the marker is placed at once with a "..."
                // title, which the task's onPostExecute replaces.
                new ReverseGeocodingTask(getActivity()).execute(latLng);
                setLocationMarker(latLng, "...", "", true);
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any plain tap hit-tests the polygons, so a tap beside all of them clears the
                // selection.
                processPolygonMatching(latLng);
            }
        });

        // Start view used before any address or long press has been chosen.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(POSITION_FALLBACK_LATITUDE, POSITION_FALLBACK_LONGITUDE))
                .zoom(POSITION_FALLBACK_ZOOM).tilt(POSITION_FALLBACK_TILT).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Taken from the camera as it stands now, since animateCamera only starts the animation;
        // this sets mPoiCenter before the camera listener or updatePOIs read it.
        refreshPOIDrawingParameters();

        if (autoPOIReload) {
            updatePOIs();
        }
    }

    /**
     * Uses a bounding-box check before the exact GeoUtils.contains test and stops at the first
     * visible hit. A new feature is highlighted and the pager opens; tapping the selected one
     * again deselects it; no hit clears the selection, and the marker too when no polygons exist.
     */
    private void processPolygonMatching(LatLng latLng) {
        boolean matchPolygon = false;
        for (Polygon polygon : getVisiblePolygons()) {
            LatLngBounds bounds = GeoUtils.getBoundsForPolygon(polygon);
            if (bounds.contains(latLng) && GeoUtils.contains(polygon.getPoints(), latLng, bounds)) {
                int idx = mPolygons.indexOf(polygon);
                // Restores the old selection's normal styling first; redrawSelected swaps the
                // polygon at the same index, so idx stays valid.
                redrawSelected();
                Feature oldFeature = mSelectedFeature;
                if (mFeatures.size() > idx && idx >= 0) {
                    mSelectedFeature = mFeatures.get(idx);
                    if (oldFeature == null || oldFeature == null || !oldFeature.equals(mSelectedFeature)) {
                        mSelectedFeatureIdx = idx;
                        selectFeature(idx);
                        onMapFeatureClick(mSelectedFeature);
                    } else if (oldFeature != null && oldFeature.equals(mSelectedFeature)) {
                        // clicking the selected polygon again deselects it
                        mSelectedFeature = null;
                        mSelectedFeatureIdx = -1;
                        mShowCustomViewBtn.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            }
        }
        if (!matchPolygon) {
            unselectFeature();
            if (mPolygons.size() == 0) {
                clearLocationMarker();
            }
        }
    }

    /**
     * Selection style is a red stroke at alpha 0x44 and 7 pixels wide; onLoadFinished applies the
     * same style inline for a single result.
     */
    private void selectFeature(int idx) {
        mPolygons.get(idx).setStrokeColor(applyAlpha(0x44, getResources().getColor(R.color.red)));
        mPolygons.get(idx).setStrokeWidth(7f);
    }

    /**
     * Does nothing when nothing is selected, so the button keeps its state.
     */
    private void unselectFeature() {
        if (mSelectedFeature != null) {
            redrawSelected();
            mSelectedFeature = null;
            mSelectedFeatureIdx = -1;
            mShowCustomViewBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Compares distance from the snapshot center with half the snapshot diagonal, in
     * GeoUtils.distanceBetween's units.
     */
    private boolean isCenterOutside(LatLng newLatLng) {
        return GeoUtils.distanceBetween(mPoiCenter, newLatLng) > mPoiRadius;
    }

    /**
     * Only zooming in past the snapshot zoom counts; zooming out never triggers a refetch by
     * itself.
     */
    private boolean isZoomedIn(float newZoom) {
        return newZoom > mPoiZoom;
    }

    /**
     * One button toggles the pager: a showing pager is hidden; otherwise a fresh adapter is shown
     * for the selection, and nothing happens with no selection.
     */
    private void onCustomViewBtnClick() {
        if (!dismissRadialView() && mSelectedFeature != null) {
            resetViewPagerAdapter();
            mViewPager.setVisibility(View.VISIBLE);
            ((RadialPagerAdapter) mViewPager.getAdapter()).setFeature(mSelectedFeature);
        }
    }

    /**
     * Shows the field mSelectedFeature, which the only caller sets to the same feature just
     * before.
     */
    private void onMapFeatureClick(Feature feature) {
        mShowCustomViewBtn.setVisibility(View.VISIBLE);
        resetViewPagerAdapter();
        mViewPager.setVisibility(View.VISIBLE);
        ((RadialPagerAdapter) mViewPager.getAdapter()).setFeature(mSelectedFeature);
    }

    /**
     * Removes the selected feature's polygon and inserts a freshly styled one at the same index,
     * dropping the highlight while keeping mPolygons parallel to mFeatures. The index is found by
     * equals in mFeatures.
     */
    private void redrawSelected() {
        if (mSelectedFeature != null) {
            int idx = mFeatures.indexOf(mSelectedFeature);
            if (idx >= 0 && idx < mFeatures.size()) {
                Polygon polygon = mPolygons.get(idx);
                polygon.remove();
                ESRIRing ring = ((ESRIPolygon) mSelectedFeature.getGeometry()).getRings().get(0);
                Polygon newPoly = mMap.addPolygon(preparePolygonForDrawing(ring, mSelectedFeature.getIndexRating()));
                mPolygons.remove(idx);
                mPolygons.add(idx, newPoly);
            }
        }
    }

    /**
     * Example: a visible diagonal of 3000 gives mPoiRadius 1500 and mPoiOuterRadius 3000, both
     * truncated to int, plus the current zoom and center.
     */
    private void refreshPOIDrawingParameters() {
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        float radius = GeoUtils.distanceBetween(visibleRegion.latLngBounds.northeast, visibleRegion.latLngBounds.southwest);
        mPoiRadius = (int) (radius / 2f);
        mPoiOuterRadius = (int) (radius);
        mPoiZoom = mMap.getCameraPosition().zoom;
        mPoiCenter = mMap.getCameraPosition().target;
    }

    /**
     * Removes each marker from the map before clearing the map of ids, so no marker is left drawn
     * without an entry.
     */
    private void removeAllPOIs() {
        for (Map.Entry<String, Marker> entry : mPOIMarkers.entrySet()) {
            entry.getValue().remove();
        }
        mPOIMarkers.clear();
    }

    /**
     * Keys are collected and removed after the loop to avoid modifying the map while iterating it.
     * A marker is dropped only when it is both beyond the outer radius and currently hidden.
     */
    private void removeOuterPOIs() {
        List<String> removeIDs = new ArrayList<String>();
        for (Map.Entry<String, Marker> entry : mPOIMarkers.entrySet()) {
            float distance = GeoUtils.distanceBetween(mPoiCenter, entry.getValue().getPosition());
            if (distance > mPoiOuterRadius && !entry.getValue().isVisible()) {
                // remove markers outside current radius
                entry.getValue().remove();
                removeIDs.add(entry.getKey());
            }
        }
        for (String key : removeIDs) {
            mPOIMarkers.remove(key);
        }
    }

    /**
     * Removes every polygon from the map and empties the list; callers that redraw must rebuild
     * mFeatures-parallel order afterwards.
     */
    private void removePolygons() {
        for (Polygon polygon : mPolygons) {
            polygon.remove();
        }
        mPolygons.clear();
    }

    /**
     * A new adapter per showing rebuilds all pages for the new feature; its dismiss listener hides
     * the pager as the first adapter's does.
     */
    private void resetViewPagerAdapter() {
        if (mViewPager != null) {
            RadialPagerAdapter newAdapter = new RadialPagerAdapter(getActivity());
            newAdapter.setOnDismissListener(new RadialCompositeView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mViewPager.setVisibility(View.GONE);
                }
            });
            mViewPager.setAdapter(newAdapter);
        }
    }

    /**
     * Sets background colour and text from the current filter state; onCreateView and the filter
     * broadcast both call it.
     */
    private void updateFilterIndicator() {
        if (SettingsUtils.isFilterActive(getActivity())) {
            mFilterIndicatorTv.setBackgroundResource(R.color.filter_green);
            mFilterIndicatorTv.setText("meine Kriterien aktiviert");
        } else {
            mFilterIndicatorTv.setBackgroundResource(R.color.filter_red);
            mFilterIndicatorTv.setText("meine Kriterien deaktiviert");
        }
    }

    /**
     * Fetches only at POI zoom or closer. It uses mPoiCenter, so refreshPOIDrawingParameters must
     * have run first, as it does in initMap and the camera listener.
     */
    private void updatePOIs() {
        // The query uses the snapshot center, not the live camera target. All settings are passed,
        // and the task skips disabled ones.
        if (mMap.getCameraPosition().zoom >= MINIMUM_ZOOM_FOR_POI_DRAWING) {
            double lat = mPoiCenter.latitude;
            double lng = mPoiCenter.longitude;
            List<POISetting> poiSettings = SettingsUtils.getPOISettings(getActivity());
            new GetPlacesTask(lat, lng).execute(poiSettings.toArray(new POISetting[poiSettings.size()]));
        }
    }

    /**
     * Utilizes the feature loader to retrieve the list of polygons for a given
     * position
     * 
     * @param latLng
     */
    private void useLoader(LatLng latLng) {
        // Stored before loading so onFilterChanged can repeat the request.
        mFeatureCenter = latLng;
        // After the first call initLoader returns the existing loader for id 0; forceLoad below
        // starts a new load even if it already holds data.
        FeatureLoader loader = (FeatureLoader) getActivity().getSupportLoaderManager().initLoader(0, null, this);
        FeatureLoaderParam param = new FeatureLoaderParam(latLng);
        ArrayList<FilterSetting> filterSettingsList = SettingsUtils.getFilterSettings(getActivity());
        // Without an active filter the parameter carries only the position.
        if (SettingsUtils.isFilterActive(getActivity())) {
            param.readAllSettings(filterSettingsList);
        }
        loader.setRequestParameter(param);
        loader.forceLoad();
        // Shows the spinner that onLoadFinished hides.
        getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
    }

    /**
     * Places arrive as progress: each successful page is published so markers appear per page on
     * the UI thread, while the final list goes only to the empty onPostExecute.
     */
    private class GetPlacesTask extends AsyncTask<POISetting, POI, List<POI>> {
        private double lat;
        private double lng;
        private String key;

        public GetPlacesTask(double latitude, double longitude) {
            this.lat = latitude;
            this.lng = longitude;
            // Read here on the main thread: the activity may be gone while the pages load.
            this.key = getString(R.string.GOOGLE_PLACES_API_KEY);
        }

        /**
         * For each enabled type, one client fetches pages until no non-empty page token remains,
         * then shuts down. A non-200 status ends that type's loop, since the token was reset
         * before the request.
         */
        @Override
        protected List<POI> doInBackground(POISetting... poiSettings) {
            List<POI> results = new LinkedList<POI>();
            List<POI> buffer = new LinkedList<POI>();
            for (POISetting poiSetting : poiSettings) {
                if (poiSetting.isEnabled()) {
                    HttpClient placesClient = new DefaultHttpClient();
                    String nextpageToken = null;
                    do {
                        StringBuilder placesBuilder = new StringBuilder();
                        // Cleared per page so publishProgress carries only this page's places
                        // while results gathers all of them.
                        buffer.clear();

                        String placeSearchURL = getPlacesUrl(nextpageToken, poiSetting.getKey());
                        // Resetting before the request means a failed or token-less page ends the
                        // loop instead of repeating the previous token.
                        nextpageToken = null;
                        try {
                            HttpGet placesGet = new HttpGet(placeSearchURL);
                            HttpResponse placesResponse = placesClient.execute(placesGet);
                            StatusLine placeSearchStatus = placesResponse.getStatusLine();
                            if (placeSearchStatus.getStatusCode() == HttpStatus.SC_OK) {
                                // get place data response
                                HttpEntity placesEntity = placesResponse.getEntity();
                                InputStream placesContent = placesEntity.getContent();
                                InputStreamReader placesInput = new InputStreamReader(placesContent);
                                BufferedReader placesReader = new BufferedReader(placesInput);
                                String lineIn;
                                while ((lineIn = placesReader.readLine()) != null) {
                                    placesBuilder.append(lineIn);
                                }

                                JSONObject resultObject = new JSONObject(placesBuilder.toString());
                                JSONArray placesArray = resultObject.getJSONArray("results");
                                if (resultObject.has("next_page_token")) {
                                    nextpageToken = resultObject.getString("next_page_token");
                                }

                                for (int p = 0; p < placesArray.length(); p++) {
                                    POI poi = POI.fromJSON(placesArray.getJSONObject(p));
                                    buffer.add(poi);
                                    results.add(poi);
                                }

                                placesReader.close();
                                placesInput.close();
                                placesContent.close();
                                // Reached only after the whole page parsed; an error earlier skips
                                // both the closes and the publish.
                                publishProgress(buffer.toArray(new POI[buffer.size()]));
                            }
                        } catch (IOException e) {
                            // The error is logged; the loop continues only if this response's page
                            // token had already been read.
                            DebugVelvario.elog(TAG, e);
                        } catch (JSONException e) {
                            DebugVelvario.elog(TAG, e);
                        }
                    } while (nextpageToken != null && nextpageToken.length() > 0);
                    placesClient.getConnectionManager().shutdown();
                }
            }
            return results;
        }

        @Override
        protected void onProgressUpdate(POI... values) {
            super.onProgressUpdate(values);
            for (POI poi : values) {
                addCustomPOIMarker(poi);
            }
            determineVisiblePOIs();
        }

        @Override
        protected void onPostExecute(List<POI> result) {
            super.onPostExecute(result);
        }

        /**
         * Builds a nearby search around the center fixed at construction, ranked by distance, one
         * place type per request, with the page token appended when continuing.
         */
        private String getPlacesUrl(String nextpageToken, String poiKey) {
            Uri.Builder uriBuilder = new Uri.Builder().scheme("https").authority("maps.googleapis.com")
                    .path("maps/api/place/nearbysearch/json").appendQueryParameter("location", lat + "," + lng)
                    .appendQueryParameter("rankby", "distance").appendQueryParameter("sensor", "false")
                    .appendQueryParameter("key", key);
            uriBuilder.appendQueryParameter("type", poiKey);
            if (nextpageToken != null) {
                uriBuilder.appendQueryParameter("pagetoken", nextpageToken);
            }
            return uriBuilder.build().toString();
        }
    }

    /**
     * Null until the first camera change sets latLngBounds.
     */
    public LatLngBounds getVisibleArea() {
        return latLngBounds;
    }

    /**
     * Looks up at most one address for a long-pressed point with German locale and writes it into
     * the location marker.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, android.location.Address> {
        Context mContext;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        // Finding address using reverse geocoding
        @Override
        protected android.location.Address doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.GERMANY);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<android.location.Address> addressList = null;

            try {
                // Null is returned when the geocoder finds nothing or fails with an IOException.
                addressList = geocoder.getFromLocation(latitude, longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    return addressList.get(0);
                }
            } catch (IOException e) {
                DebugVelvario.elog(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(android.location.Address address) {
            String addressText;
            try {
                addressText = GeoUtils.addressToStreetAddressString(address);
                locationMarker.setTitle(addressText);
                locationMarker.setSnippet(GeoUtils.addressToCountry(address));
                locationMarker.showInfoWindow();
            } catch (NullPointerException e) {
                DebugVelvario.elog(TAG, e);
            }
        }

    }
}
