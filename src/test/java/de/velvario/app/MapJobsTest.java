/*
 * Runs the map jobs end to end on a MainActivity with the onboarding marked as shown, built fresh
 * before each test, after the StandInServer servers have been started once. Input goes through
 * real touch events: toScreen turns a LatLng into a pixel of the map view by Web Mercator from the
 * camera, and tap, longPress and drag send down, move and up events. Work on background threads is
 * awaited with waitFor, which sleeps in real time and idles the main looper until a condition
 * holds. The map's polygons, markers and info marker are read from private GoogleMap fields by
 * reflection, and an area counts as selected when its stroke is 7 wide and red.
 */
package de.velvario.app;

import static de.velvario.app.TestViews.child;
import static de.velvario.app.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import de.velvario.app.gui.MainActivity;
import de.velvario.app.gui.MapFragment;
import de.velvario.app.gui.PolygonColorTable;
import de.velvario.app.gui.parser.FeatureAspect;
import de.velvario.app.gui.ui.RadialCompositeView;
import de.velvario.app.gui.ui.RadialPagerAdapter;
import de.velvario.app.gui.ui.RadialView;
import de.velvario.app.gui.utils.GeoUtils;
import de.velvario.app.gui.utils.OnboardingSettings;
import de.velvario.app.gui.utils.SettingsUtils;
import de.velvario.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map jobs, run from MainActivity against the stand-in servers: place lookup, address search,
 * area details, filter criteria and POIs. Taps and long presses go to the stand-in map's view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	/** Germany's centre, where the map starts (zoom 6). */
	private static final LatLng START = new LatLng(51.163375, 10.447683);
	/** A spot in the country, far from towns and from the edges of the analysis' large rural areas. */
	private static final LatLng RURAL = new LatLng(51.18, 10.47);

	/**
	 * All five fields are set anew by startMainScreen before each test.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ViewGroup mapLayout;
	private GoogleMap map;
	private View mapView;

	@BeforeClass
	public static void startServers() {
		StandInServer.start();
	}

	@Before
	public void startMainScreen() {
		new OnboardingSettings(RuntimeEnvironment.getApplication()).markOnboardingAsShown();
		// windowFocusChanged(true) gives the window focus; the search field's suggestions only
		// show in a focused window.
		controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		idle();
		MapFragment mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_map);
		map = mapFragment.getMap();
		mapLayout = (ViewGroup) mapFragment.getView();
		// The first child of the map fragment's layout is the view that takes touches. The pager,
		// corner button and indicator are found by type with child.
		mapView = mapLayout.getChildAt(0);
	}

	@Test
	public void longPressAndInfoWindowLoadTheAreasAround() throws Exception {
		lookUp(START);
		// The marker's title is "..." while its address loads, and the wait ends when it changes.
		waitFor("the address", () -> !"...".equals(infoMarker().getTitle()));
		assertEquals("the nearest gazetteer street", "Krämerbrücke, Erfurt", infoMarker().getTitle());
		assertEquals("Deutschland", infoMarker().getSnippet());
		// The tap on the info window moves the camera to zoom 12.
		assertEquals(12, map.getCameraPosition().zoom, 0);
		for (Polygon polygon : polygons()) {
			assertTrue(polygon.isVisible());
		}
		// Exactly one area is drawn as selected, and it contains the marker's position.
		assertEquals("the area under the marker", 1, selected().size());
		assertTrue(contains(selected().get(0), infoMarker().getPosition()));

		// The loader hands back the last areas at once, then the new ones.
		lookUp(RURAL);
		// Waiting for exactly one polygon skips past the areas handed back from the first look-up.
		waitFor("one area", () -> polygons().size() == 1);
		assertEquals("the only area is selected at once", 1, selected().size());
	}

	@Test
	public void addressSearchMovesThereAndLoadsTheAreas() throws Exception {
		// An area selected elsewhere first: the search then selects the one at the address.
		lookUp(START);
		// The action bar's custom view is the search field.
		AutoCompleteTextView search = (AutoCompleteTextView) activity.getSupportActionBar().getCustomView();
		search.requestFocus();
		// Part of an address is enough to start the suggestions.
		search.setText("Unter den Lin");
		// The popup is a private field of AutoCompleteTextView, so it is read by reflection.
		ListPopupWindow popup = (ListPopupWindow) field(AutoCompleteTextView.class, "mPopup").get(search);
		waitFor("suggestions", () -> popup.isShowing() && popup.getListView().getChildCount() > 0);
		View first = popup.getListView().getChildAt(0);
		assertEquals("Unter den Linden, 10117 Berlin",
				((TextView) first.findViewById(R.id.map_search_item_tv)).getText().toString());

		// Picking the first suggestion moves the camera and places the marker. The wait ends once
		// some loaded area contains the marker.
		popup.getListView().performItemClick(first, 0, 0);
		Marker marker = infoMarker();
		waitFor("the areas there", () -> {
			for (Polygon polygon : polygons()) {
				if (contains(polygon, marker.getPosition())) {
					return true;
				}
			}
			return false;
		});
		assertEquals("Unter den Linden, 10117 Berlin", marker.getTitle());
		// The camera is centred on the marker at zoom 13.
		assertEquals(marker.getPosition(), map.getCameraPosition().target);
		assertEquals(13, map.getCameraPosition().zoom, 0);
		assertTrue(contains(selected().get(0), marker.getPosition()));
	}

	@Test
	public void tapOnAnAreaShowsItsAspects() throws Exception {
		lookUp(START);
		// Picks an area other than the selected one: index 1 if the selected area is at 0,
		// otherwise index 0. This needs at least two areas from the look-up.
		Polygon area = polygons().get(polygons().indexOf(selected().get(0)) == 0 ? 1 : 0);
		// A tap at the area's centre selects it and shows its aspects in the pager.
		tap(mapView, toScreen(centre(area)));
		assertEquals(selected().get(0), area);
		ViewPager pager = child(mapLayout, ViewPager.class);
		assertEquals(View.VISIBLE, pager.getVisibility());
		RadialPagerAdapter pages = (RadialPagerAdapter) pager.getAdapter();
		// Ten aspect pages, the first titled Alter; each page carries its FeatureAspect as its
		// tag.
		assertEquals(10, pages.getCount());
		assertEquals("Alter", pages.getPageTitle(0));
		assertEquals("Lebensphase", ((FeatureAspect) pages.getItem(1).getTag()).getTitle());

		RadialCompositeView page = pages.getItem(0);
		RadialView radial = page.getRadialView();
		// The radial view is drawn first and then tapped at its middle, which expands it and shows
		// the footer.
		draw(radial);
		tap(radial, new Point(radial.getWidth() / 2, radial.getHeight() / 2));
		assertTrue(radial.isExpanded());
		assertEquals(View.VISIBLE, page.findViewById(R.id.radial_composite_footer_lin_layout).getVisibility());

		ImageView cornerButton = child(mapLayout, ImageView.class);
		// The corner button hides the pager and shows it again on the next click.
		cornerButton.performClick();
		assertEquals(View.GONE, pager.getVisibility());
		cornerButton.performClick();
		assertEquals(View.VISIBLE, pager.getVisibility());

		// A second tap on the selected area clears the selection.
		tap(mapView, toScreen(centre(area)));
		assertTrue(selected().isEmpty());
	}

	@Test
	public void filterCriteriaFillTheAreasBySimilarity() throws Exception {
		lookUp(START);
		TextView indicator = child(mapLayout, TextView.class);
		// The filter is off at the start, so the indicator is red with the deaktiviert text.
		assertIndicator(indicator, "meine Kriterien deaktiviert", R.color.filter_red);

		View drawer = openSettings();
		findByText(drawer, activity.getString(R.string.settings_tab_filter)).performClick();
		CompoundButton onOff = (CompoundButton) drawer.findViewById(R.id.filter_enable_item_checkbox);
		// Switching the filter on turns the indicator green and shows the criteria list and the
		// apply button.
		onOff.performClick();
		idle();
		assertIndicator(indicator, "meine Kriterien aktiviert", R.color.filter_green);
		ListView criteria = (ListView) drawer.findViewById(R.id.tab_filter_list_view);
		assertEquals(View.VISIBLE, criteria.getVisibility());
		View apply = drawer.findViewById(R.id.tab_filter_apply_btn);
		assertEquals(View.VISIBLE, apply.getVisibility());

		// The age slider (first row) dragged to its end: the last age group it offers.
		View ageRow = criteria.getChildAt(0);
		// After the drag the stored filter value is 4, the slider's end, and the row's label is
		// entry 4 of the ages array.
		drag((SeekBar) ageRow.findViewById(R.id.filter_item_seekbar));
		int age = SettingsUtils.getFilterSettings(activity).get(0).getFilterValue();
		assertEquals(4, age);
		assertEquals(activity.getResources().getStringArray(R.array.ages)[age],
				((TextView) ageRow.findViewById(R.id.filter_item_seekbar_label)).getText().toString());

		// Applying starts a reload; the wait ends when some polygon's fill differs from the colour
		// for index 1.
		apply.performClick();
		PolygonColorTable colors = new PolygonColorTable(activity);
		waitFor("areas filled by similarity", () -> {
			for (Polygon polygon : polygons()) {
				if (polygon.getFillColor() != colors.getColor(1)) {
					return true;
				}
			}
			return false;
		});
		// A less similar area shows its similarity index first, in the colour of its fill.
		Polygon area = null;
		// Keeps the last polygon whose fill differs. The wait above ensures there is one, so area
		// is not null when it is tapped.
		for (Polygon polygon : polygons()) {
			area = polygon.getFillColor() != colors.getColor(1) ? polygon : area;
		}
		tap(mapView, toScreen(centre(area)));
		RadialCompositeView page = ((RadialPagerAdapter) child(mapLayout, ViewPager.class).getAdapter()).getItem(0);
		FeatureAspect aspect = (FeatureAspect) page.getTag();
		// With the filter applied, the first page is the SCORE aspect, and its index rating maps
		// through the same colour table to the area's fill.
		assertEquals("SCORE", aspect.getAspectKey());
		double similarity = aspect.getIndexRating();
		assertEquals(area.getFillColor(), colors.getColor(similarity));
		// Its ring: similarity in the table colour, the rest (the middle of that segment) light grey.
		RadialView radial = page.getRadialView();
		Bitmap ring = draw(radial);
		// The angle is measured clockwise from twelve o'clock. The grey rest spans from 360·s to
		// 360 degrees, and its middle lies at 180·(s+1); for example, s = 0.5 gives 270°, left of
		// the centre. The point is then taken 44 dp from the middle, at x plus r·sin and y minus
		// r·cos.
		double angle = Math.toRadians(360 * (similarity + 1) / 2);
		float radius = 44 * activity.getResources().getDisplayMetrics().density;
		assertEquals(activity.getResources().getColor(R.color.radial_transparent_light_gray2) | 0xFF000000,
				ring.getPixel(radial.getWidth() / 2 + (int) (radius * Math.sin(angle)),
						radial.getHeight() / 2 - (int) (radius * Math.cos(angle))));

		openSettings();
		// Switching the filter off removes every polygon and turns the indicator red again.
		onOff.performClick();
		idle();
		assertTrue(polygons().isEmpty());
		assertIndicator(indicator, "meine Kriterien deaktiviert", R.color.filter_red);
	}

	@Test
	public void placesShowFromZoom14AndFollowTheirSwitch() throws Exception {
		// At the starting zoom no places are shown.
		assertTrue(markers().isEmpty());
		// Zoom 15 over 52.52, 13.405 is deep enough for places to load.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.405), 15));
		// The stand-in names places after their type; the last type in the list is fetched last.
		waitFor("places of every type", () -> hasMarker("Pharmacy") && hasMarker("Train Station"));
		for (Marker marker : markers()) {
			// The public icon field is read directly; null means no icon was set on the marker.
			assertNull("the icon cannot load: a plain marker", marker.icon);
		}

		View pharmacies = findByText(openSettings(), "Apotheken");
		((ViewGroup) pharmacies.getParent()).findViewById(R.id.poi_item_checkbox).performClick();
		waitFor("the others again, without pharmacies", () -> !hasMarker("Pharmacy") && hasMarker("Train Station"));

		// The map is left while the places of a new view still load.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected in crashes instead of going to the
		// previous default handler, which finally puts back even if the teardown throws.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Zoom 16 starts a new load, and the activity is destroyed before it ends; the 2 s
			// real sleep gives the loader threads time to finish afterwards.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.405), 16));
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().stop().destroy();
			Thread.sleep(2000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(String.valueOf(crashes), crashes.isEmpty());
	}

	/** Long press on the place, then a tap on the marker's info window: the areas around it load. */
	private void lookUp(LatLng place) throws Exception {
		// Holds a press on the place, which sets the marker and opens its info window.
		longPress(toScreen(place));
		Marker marker = infoMarker();
		assertNotNull("the marker shows its info window", marker);
		float density = activity.getResources().getDisplayMetrics().density;
		Point pin = toScreen(marker.getPosition());
		// Taps 36 dp plus 2 px above the pin's point, where the info window is expected, then
		// waits for any area.
		tap(mapView, new Point(pin.x, pin.y - (int) (36 * density) - 2));
		waitFor("areas", () -> !polygons().isEmpty());
	}

	private void assertIndicator(TextView indicator, String text, int color) {
		assertEquals(text, indicator.getText().toString());
		// The indicator's background is a ColorDrawable whose colour is compared with the
		// resource.
		assertEquals(activity.getResources().getColor(color), ((ColorDrawable) indicator.getBackground()).getColor());
	}

	private View openSettings() {
		shadowOf(activity).clickMenuItem(R.id.main_menu_settings);
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_drawer_right).getView();
	}

	private boolean hasMarker(String titleStart) {
		for (Marker marker : markers()) {
			if (marker.getTitle() != null && marker.getTitle().startsWith(titleStart)) {
				return true;
			}
		}
		return false;
	}

	private List<Polygon> selected() {
		List<Polygon> res = new ArrayList<Polygon>();
		// The alpha is masked off on both sides, so only the RGB of the stroke has to be red.
		int red = activity.getResources().getColor(R.color.red) & 0xFFFFFF;
		for (Polygon polygon : polygons()) {
			// The stroke width must be exactly 7f.
			if (polygon.getStrokeWidth() == 7f && (polygon.getStrokeColor() & 0xFFFFFF) == red) {
				res.add(polygon);
			}
		}
		return res;
	}

	private static boolean contains(Polygon polygon, LatLng point) {
		// The bounds are computed anew from the polygon on each call.
		return GeoUtils.contains(polygon.getPoints(), point, GeoUtils.getBoundsForPolygon(polygon));
	}

	private static LatLng centre(Polygon polygon) {
		double lat = 0, lng = 0;
		// Leaves out the first point, which a closed ring repeats as its last, so each corner is
		// counted once in the mean.
		List<LatLng> ring = polygon.getPoints().subList(1, polygon.getPoints().size());
		for (LatLng point : ring) {
			lat += point.latitude / ring.size();
			lng += point.longitude / ring.size();
		}
		return new LatLng(lat, lng);
	}

	// The stand-in map keeps what it shows to itself: its lists are read here.

	@SuppressWarnings("unchecked")
	private List<Polygon> polygons() {
		// Copies the private list so that later map changes do not disturb the caller's loop.
		return new ArrayList<Polygon>((List<Polygon>) read(GoogleMap.class, "mPolygons", map));
	}

	@SuppressWarnings("unchecked")
	private List<Marker> markers() {
		return new ArrayList<Marker>((List<Marker>) read(GoogleMap.class, "mMarkers", map));
	}

	private Marker infoMarker() {
		// Null while no marker is set in that field; lookUp asserts against this.
		return (Marker) read(GoogleMap.class, "mInfoMarker", map);
	}

	/**
	 * Turns reflection failures into AssertionError, so that callers inside BooleanSupplier
	 * lambdas need no throws clause.
	 */
	private static Object read(Class<?> type, String name, Object object) {
		try {
			return field(type, name).get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// getDeclaredField only finds fields declared by the given class itself, not inherited
		// ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Where the stand-in map (Web Mercator, 256 px world at zoom 0, camera target in the middle) shows a place. */
	private Point toScreen(LatLng place) {
		CameraPosition camera = map.getCameraPosition();
		// World width in pixels at the camera's zoom: 256 at zoom 0, and 256·2^12 = 1,048,576 at
		// zoom 12.
		double world = 256 * Math.pow(2, camera.zoom);
		// The offset from the camera target in world pixels, plus half the view, so the target
		// lands in the middle. For example, a place 0.001 east of the target in x at zoom 6 (world
		// 16384) lies about 16 px right of the centre.
		return new Point((int) Math.round((x(place) - x(camera.target)) * world + mapView.getWidth() / 2.0),
				(int) Math.round((y(place) - y(camera.target)) * world + mapView.getHeight() / 2.0));
	}

	private static double x(LatLng latLng) {
		// Maps longitude -180..180 to 0..1; longitude 0 gives 0.5.
		return (latLng.longitude + 180) / 360;
	}

	private static double y(LatLng latLng) {
		// Mercator y: 0 at the north edge, rising southward, with latitude 0 at 0.5.
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}


	private static Bitmap draw(View view) {
		// The view must already have a non-zero size, since createBitmap rejects a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void longPress(Point point) {
		// Both events share one down time; only the event time differs.
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, point);
		// The press is held for 1 s of looper time before release, so it counts as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, down, point);
		idle();
	}

	private void tap(View view, Point point) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		// The up event comes 50 ms after the down event.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// Apart from the next tap, so that no double tap is seen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void touch(int action, long down, Point point) {
		// The event time is taken at the moment of dispatch, while the down time is the one shared
		// by the press.
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.x, point.y, 0));
	}

	/** A finger from the slider's start to its end. */
	private static void drag(SeekBar bar) {
		long down = SystemClock.uptimeMillis();
		// Touches at mid-height, moving from x = 0 to the full width.
		int y = bar.getHeight() / 2;
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
		idle();
	}

	/**
	 * Lets background work (real threads) finish and hands its results to the main looper. Garbage
	 * is collected meanwhile, as on a device.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, each a 50 ms real sleep followed by a 100 ms looper idle, about 20 s
		// of real time in all.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			if (i % 5 == 0) {
				System.gc();
			}
			Thread.sleep(50);
			idle();
		}
		// Checked once more after the loop, so a timeout fails with the given message.
		assertTrue(what, done.getAsBoolean());
	}

	private static void idle() {
		// Each call advances the main looper by 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
