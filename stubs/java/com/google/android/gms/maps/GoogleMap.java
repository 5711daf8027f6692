// Stands in for Google Play services (no map tiles, nothing fetched): the map, drawn plainly on a View.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a plain background, the polygons, the markers (a pin or their icon) and the shown info
 * window; nothing else. Taps and long presses on its view reach the listeners.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * getInfoWindow gives the whole window; when it is null, getInfoContents goes into a plain
	 * frame; when both are null the frame shows the title and snippet.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/** Size used while the view is not laid out, so the visible region is never empty. */
	private static final int DEFAULT_WIDTH = 1080;
	private static final int DEFAULT_HEIGHT = 1920;
	private static final int BACKGROUND = 0xFFE9E5DC;
	private static final int PIN_COLOR = 0xFFD8433A;

	final View mView;
	private final float mDensity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Polygon> mPolygons = new ArrayList<Polygon>();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private OnCameraChangeListener mCameraChangeListener;
	private OnMapClickListener mMapClickListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mInfoMarker;
	private View mInfoView;
	private boolean mInfoFramed;

	GoogleMap(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(new Point((int) e.getX(), (int) e.getY()));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mMapLongClickListener != null) {
					mMapLongClickListener.onMapLongClick(
							getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
				}
			}
		});
		mView = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		};
	}

	/**
	 * Ignored here; the real map switches its type.
	 */
	public final void setMapType(int type) {
	}

	/**
	 * Ignored here; the real map shows the my-location layer.
	 */
	public final void setMyLocationEnabled(boolean enabled) {
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	public final Projection getProjection() {
		return new Projection(mCamera, width(), mView.getHeight() > 0 ? mView.getHeight() : DEFAULT_HEIGHT);
	}

	/**
	 * The camera moves at once; the OnCameraChangeListener hears of it later, on the main looper.
	 */
	public final void animateCamera(CameraUpdate update) {
		final CameraPosition camera = update.apply(mCamera);
		mCamera = camera;
		mView.invalidate();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraChangeListener != null) {
					mCameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public final Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, this);
		mPolygons.add(polygon);
		mView.invalidate();
		return polygon;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	// Stand-in plumbing: Marker and Polygon report their changes through these.

	public void redraw() {
		mView.invalidate();
	}

	public void remove(Object shape) {
		hideInfoWindow(shape);
		mMarkers.remove(shape);
		mPolygons.remove(shape);
		mView.invalidate();
	}

	/**
	 * Builds the window's view now, measured to at most the map's width, and shows it in place of
	 * any other.
	 */
	public void showInfoWindow(Marker marker) {
		Context context = mView.getContext();
		View view = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
		mInfoFramed = view == null;
		if (view == null && mInfoWindowAdapter != null) {
			view = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (view == null) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			String[] texts = { marker.getTitle(), marker.getSnippet() };
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					TextView text = new TextView(context);
					text.setText(texts[i]);
					text.setTextColor(i == 0 ? Color.BLACK : Color.DKGRAY);
					text.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
					layout.addView(text);
				}
			}
			view = layout;
		}
		int maxWidth = width() - 2 * framePadding();
		view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		mInfoMarker = marker;
		mInfoView = view;
		mView.invalidate();
	}

	/**
	 * Hides the info window if it belongs to the given marker.
	 */
	public void hideInfoWindow(Object marker) {
		if (mInfoMarker == marker) {
			mInfoMarker = null;
			mInfoView = null;
			mView.invalidate();
		}
	}

	private int width() {
		return mView.getWidth() > 0 ? mView.getWidth() : DEFAULT_WIDTH;
	}

	private int framePadding() {
		return mInfoFramed ? (int) (8 * mDensity) : 0;
	}

	/**
	 * Where a marker is drawn: its icon, or the pin, stands on its position.
	 */
	private Rect markerRect(Marker marker, Projection projection) {
		Point p = projection.toScreenLocation(marker.getPosition());
		int w = marker.icon != null ? marker.icon.getWidth() : (int) (24 * mDensity);
		int h = marker.icon != null ? marker.icon.getHeight() : (int) (36 * mDensity);
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	/**
	 * Where the shown info window is drawn: centred above its marker, frame included.
	 */
	private Rect infoRect(Projection projection) {
		Rect marker = markerRect(mInfoMarker, projection);
		int w = mInfoView.getMeasuredWidth() + 2 * framePadding();
		int h = mInfoView.getMeasuredHeight() + 2 * framePadding();
		return new Rect(marker.centerX() - w / 2, marker.top - h, marker.centerX() - w / 2 + w, marker.top);
	}

	private boolean isInfoWindowShown() {
		return mInfoView != null && mInfoMarker.isVisible();
	}

	/**
	 * The info window goes first, then the markers from the top one down, then the map.
	 * A tap on the map hides the info window.
	 */
	private void onTap(Point point) {
		Projection projection = getProjection();
		if (isInfoWindowShown() && infoRect(projection).contains(point.x, point.y)) {
			if (mInfoWindowClickListener != null) {
				mInfoWindowClickListener.onInfoWindowClick(mInfoMarker);
			}
			return;
		}
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (marker.isVisible() && markerRect(marker, projection).contains(point.x, point.y)) {
				// Only the info window opens; by default the real map also moves the camera to the
				// tapped marker.
				marker.showInfoWindow();
				return;
			}
		}
		hideInfoWindow(mInfoMarker);
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(point));
		}
	}

	private void drawMap(Canvas canvas) {
		Projection projection = getProjection();
		canvas.drawColor(BACKGROUND);
		for (Polygon polygon : mPolygons) {
			List<LatLng> points = polygon.getPoints();
			if (!polygon.isVisible() || points.isEmpty()) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				Point p = projection.toScreenLocation(points.get(i));
				if (i == 0) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			path.close();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(polygon.getFillColor());
			canvas.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(polygon.getStrokeWidth());
			mPaint.setColor(polygon.getStrokeColor());
			canvas.drawPath(path, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		for (Marker marker : mMarkers) {
			if (!marker.isVisible()) {
				continue;
			}
			Rect r = markerRect(marker, projection);
			if (marker.icon != null) {
				canvas.drawBitmap(marker.icon, r.left, r.top, null);
			} else {
				// A round head on a point that stands on the position.
				float radius = r.width() / 2f;
				Path pin = new Path();
				pin.moveTo(r.centerX(), r.bottom);
				pin.lineTo(r.left + radius * 0.3f, r.top + radius * 1.6f);
				pin.lineTo(r.right - radius * 0.3f, r.top + radius * 1.6f);
				pin.close();
				pin.addCircle(r.centerX(), r.top + radius, radius, Path.Direction.CW);
				mPaint.setColor(PIN_COLOR);
				canvas.drawPath(pin, mPaint);
				mPaint.setColor(Color.WHITE);
				canvas.drawCircle(r.centerX(), r.top + radius, radius / 3, mPaint);
			}
		}
		if (isInfoWindowShown()) {
			Rect r = infoRect(projection);
			if (mInfoFramed) {
				mPaint.setColor(Color.WHITE);
				canvas.drawRoundRect(new RectF(r), 4 * mDensity, 4 * mDensity, mPaint);
			}
			canvas.save();
			canvas.translate(r.left + framePadding(), r.top + framePadding());
			mInfoView.draw(canvas);
			canvas.restore();
		}
	}
}
