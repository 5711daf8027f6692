/*
 * Drives MainActivity under Robolectric with native graphics, after the StandInServer servers have
 * been started once for the class. Each test builds the activity through start, which can first
 * mark the onboarding as shown, and then reaches its parts by fragment id to check drawer state,
 * fragments, started intents and shared preferences. Drawer checks go through visible, which draws
 * the window before asking, and list picks and menu clicks are each followed by idle so that
 * posted work has run. Preferences written in a test, such as the start count or the rated flag,
 * carry over to later start calls in the same test.
 */
package de.velvario.app;

import static de.velvario.app.TestViews.child;
import static de.velvario.app.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.velvario.app.gui.AgbFragment;
import de.velvario.app.gui.HelpFragment;
import de.velvario.app.gui.MainActivity;
import de.velvario.app.gui.MapFragment;
import de.velvario.app.gui.ShopActivity;
import de.velvario.app.gui.model.POISetting;
import de.velvario.app.gui.utils.OnboardingSettings;
import de.velvario.app.gui.utils.SettingsUtils;
import de.velvario.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's own jobs through MainActivity: navigation from the left drawer, the settings
 * drawer, back, the onboarding, the settings' way to the map and the request for a rating.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/**
	 * Both fields are set by start and replaced by every later start call in the same test.
	 */
	private MainActivity activity;
	private MapFragment map;

	@BeforeClass
	public static void startServers() {
		// Started before any test builds the activity.
		StandInServer.start();
	}

	@Test
	public void leftDrawerReachesMapAgbRatingAndShop() {
		start(true);
		// The navigation list in the left drawer fragment. The picks below use position 0 for the
		// map, 1 for the terms, 2 for rating and 3 for the shop.
		ListView items = (ListView) fragment(R.id.main_drawer_left).getView()
				.findViewById(R.id.drawer_left_lv_navigation);

		openLeftDrawer();
		// Position 1 puts the terms page over the map, hides the map fragment and closes the
		// drawer.
		pick(items, 1);
		assertNotNull(page(AgbFragment.class));
		assertTrue(map.isHidden());
		assertFalse("the drawer closes", visible(GravityCompat.START));

		openLeftDrawer();
		// Position 0 removes the terms page and shows the map again.
		pick(items, 0);
		assertNull(page(AgbFragment.class));
		assertFalse(map.isHidden());
		assertFalse(visible(GravityCompat.START));

		// Rating works even with the drawer closed: it opens the store link with ACTION_VIEW and
		// stores the rated flag.
		pick(items, 2);
		assertStore(shadowOf(activity).getNextStartedActivity());
		assertTrue(prefs().getBoolean(SettingsUtils.APP_RATED_KEY, false));

		// The shop is started for a result with ShopActivity.REQUEST_CODE, so the reply comes back
		// to this activity.
		pick(items, 3);
		ShadowActivity.IntentForResult shop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ShopActivity.class.getName(), shop.intent.getComponent().getClassName());
		assertEquals(ShopActivity.REQUEST_CODE, shop.requestCode);
	}

	@Test
	public void settingsOpenTheRightDrawerAndBackClosesIt() {
		start(true);
		// The settings menu item opens the right drawer, on the END side.
		shadowOf(activity).clickMenuItem(R.id.main_menu_settings);
		assertTrue(visible(GravityCompat.END));

		// Back closes an open drawer first instead of leaving the activity.
		activity.onBackPressed();
		assertFalse(visible(GravityCompat.END));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFromAgbReturnsToTheMapThenLeaves() {
		start(true);
		// showAgb is called directly, and idle lets its fragment transaction run before back is
		// pressed.
		activity.showAgb();
		idle();
		activity.onBackPressed();
		idle();
		assertNull(page(AgbFragment.class));
		assertFalse(map.isHidden());
		assertFalse(activity.isFinishing());

		// With the map in front and no drawer open, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onboardingRunsOnceAndReplaysFromHelp() {
		// The onboarding is not marked as shown, so it starts by itself: five overlays, one tap
		// each.
		start(false);
		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.main_overlay_frame);
		assertEquals(5, tapThrough(frame));
		assertTrue(new OnboardingSettings(activity).hasOnboardingBeenShown());

		shadowOf(activity).clickMenuItem(R.id.main_menu_help);
		idle();
		// The onboarding box in help closes help, returns to the map and replays all five
		// overlays.
		page(HelpFragment.class).getView().findViewById(R.id.help_onboarding_box).performClick();
		idle();
		assertNull(page(HelpFragment.class));
		assertFalse(map.isHidden());
		assertEquals(5, tapThrough(frame));

		// start(true) builds a new activity, so the check below reads the overlay frame of that
		// new instance.
		start(true);
		assertEquals("not again on the next start", 0,
				((ViewGroup) activity.findViewById(R.id.main_overlay_frame)).getChildCount());
	}

	@Test
	public void appliedFilterAndSwitchedPlaceTypeReachTheMap() throws Exception {
		// Every place type is switched off and the filter is set active before the activity
		// starts, so both are in force from its first frame.
		SharedPreferences.Editor edit = prefs().edit();
		for (POISetting poi : SettingsUtils.getPOISettings(RuntimeEnvironment.getApplication())) {
			edit.putBoolean(poi.getKey(), false);
		}
		edit.commit();
		SettingsUtils.setFilterActive(RuntimeEnvironment.getApplication(), true);
		start(true);
		GoogleMap googleMap = map.getMap();
		// Moves to 52.52, 13.405 at zoom 15 first, so a place type switched on later is fetched
		// there.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.405), 15));
		idle();

		// Area details are open (as after a tap on an area); applying the filter closes them and the drawer.
		ViewPager details = child((ViewGroup) map.getView(), ViewPager.class);
		// Shown by hand, since no area is tapped in this test.
		details.setVisibility(View.VISIBLE);
		View drawer = openSettings();
		// The filter tab is chosen by its label, and its apply button is then found by its German
		// text.
		findByText(drawer, activity.getString(R.string.settings_tab_filter)).performClick();
		findByText(drawer, "Filter anwenden").performClick();
		assertFalse(visible(GravityCompat.END));
		assertEquals(View.GONE, details.getVisibility());

		// No place type was on, so the map fetched none; switching one on fetches it where the map stands.
		assertTrue(markers(googleMap).isEmpty());
		openSettings();
		findByText(drawer, activity.getString(R.string.settings_tab_pois)).performClick();
		View pharmacies = findByText(drawer, "Apotheken");
		((ViewGroup) pharmacies.getParent()).findViewById(R.id.poi_item_checkbox).performClick();
		// Places load on a real thread: up to 200 rounds of a 50 ms sleep and a looper idle,
		// stopping as soon as any marker shows.
		for (int i = 0; i < 200 && markers(googleMap).isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse("pharmacies shown", markers(googleMap).isEmpty());
		// Only pharmacies were switched on, so every marker title must start with Pharmacy.
		for (Marker marker : markers(googleMap)) {
			assertTrue(marker.getTitle().startsWith("Pharmacy"));
		}
	}

	@Test
	public void feedbackDialogAtTheFifthStartRatesInTheStore() {
		// A start count of 4 is stored beforehand; this start then shows the rating dialog.
		prefs().edit().putInt(SettingsUtils.APP_START_COUNT_KEY, 4).commit();
		start(true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The first entry of the dialog's list leads to the store and stores the rated flag.
		pick(dialog.getListView(), 0);
		assertStore(shadowOf(activity).getNextStartedActivity());
		assertTrue(prefs().getBoolean(SettingsUtils.APP_RATED_KEY, false));

		start(true);
		// The rated flag keeps the next start from showing a dialog, so the count of shown dialogs
		// stays at the one from before.
		assertEquals("rated: not offered again", 1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * With onboarded true the onboarding is marked as shown before the activity is built, so it
	 * does not start; false leaves the stored state as it is. idle lets posted work run before the
	 * map fragment is looked up.
	 */
	private void start(boolean onboarded) {
		if (onboarded) {
			new OnboardingSettings(RuntimeEnvironment.getApplication()).markOnboardingAsShown();
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		map = (MapFragment) fragment(R.id.main_map);
	}

	private Fragment fragment(int id) {
		// Looks up a fragment by the id of its container in the activity's layout.
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Returns the first added fragment of the type, or null; a fragment that is still listed but
	 * already removed is skipped by the isAdded check.
	 */
	private Fragment page(Class<? extends Fragment> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				return fragment;
			}
		}
		return null;
	}

	private void openLeftDrawer() {
		// The home item of the action bar opens the left drawer.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(visible(GravityCompat.START));
	}

	private View openSettings() {
		// Returns the right drawer fragment's view, so that callers can search it with findByText.
		shadowOf(activity).clickMenuItem(R.id.main_menu_settings);
		assertTrue(visible(GravityCompat.END));
		return fragment(R.id.main_drawer_right).getView();
	}

	/** The drawers move only while the screen is drawn; at the end they post their rest. */
	private boolean visible(int gravity) {
		// The first idle runs posted work, the draw moves the drawer, and the second idle runs
		// what the drawer posts when it comes to rest; only then is isDrawerVisible read.
		idle();
		View decor = activity.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
		return ((DrawerLayout) activity.findViewById(R.id.main_drawer_layout)).isDrawerVisible(gravity);
	}

	/** Taps the overlay frame until the onboarding ends; the number of overlays shown. */
	private static int tapThrough(FrameLayout frame) {
		int shown = 0;
		// shown <= 5 allows at most six taps, so an onboarding that never ends fails the count
		// instead of hanging.
		while (frame.getChildCount() > 0 && shown <= 5) {
			assertTrue(frame.isClickable());
			View overlay = frame.getChildAt(0);
			frame.performClick();
			// Every tap must replace the overlay in front.
			assertNotSame(overlay, frame.getChildAt(0));
			shown++;
		}
		// Once the frame is empty it stops taking taps.
		assertFalse(frame.isClickable());
		return shown;
	}

	private static void assertStore(Intent intent) {
		// A store intent is an ACTION_VIEW whose data is the feedback_store_url string.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feedback_store_url),
				intent.getDataString());
	}

	private static void pick(ListView list, int position) {
		// Idles before the click so the list has laid out its rows, since getChildAt only returns
		// laid-out rows, and again after so that the click's work has run.
		idle();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private static SharedPreferences prefs() {
		// The same file that SettingsUtils reads and writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
	}

	/** The stand-in map keeps its markers to itself. */
	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws ReflectiveOperationException {
		// Reads the private mMarkers list by reflection and copies it, so the map's later changes
		// do not disturb the caller's loop.
		Field field = GoogleMap.class.getDeclaredField("mMarkers");
		field.setAccessible(true);
		return new ArrayList<Marker>((List<Marker>) field.get(map));
	}


	private static void idle() {
		// Each call advances the main looper by 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
