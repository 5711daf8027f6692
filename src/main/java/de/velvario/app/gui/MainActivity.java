package de.velvario.app.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.DrawerDelegate;
import de.velvario.app.gui.utils.FeedbackIntentCreator;
import de.velvario.app.gui.utils.MapSearchAdapter;
import de.velvario.app.gui.utils.OnboardingSettings;
import de.velvario.app.gui.utils.OverlayDelegate;
import de.velvario.app.gui.utils.POISettingsAdapter;
import de.velvario.app.gui.utils.SettingsUtils;

/**
 * Main screen: the map with an address search in the action bar, the navigation drawer on the
 * left, the settings drawer on the right and the onboarding overlays on top.
 */
public class MainActivity extends ActionBarActivity implements DrawerHost {

	/**
	 * Fifth start: the stored count goes 4 to 5 and reaches FEEDBACK_START_COUNT.
	 */
	private static final String TAG = DebugVelvario.mkTag(MainActivity.class);
	/** From this many starts on, the feedback dialog is offered while the app is not rated. */
	private static final int FEEDBACK_START_COUNT = 5;
	private static final String PAGE = "de.velvario.app.gui.MainActivity.PAGE";
	private static final String FEEDBACK = "de.velvario.app.gui.MainActivity.FEEDBACK";

	private DrawerLayout mDrawerLayout;
	private DrawerDelegate mDrawerDelegate;
	private OverlayDelegate mOverlayDelegate;
	private OnboardingSettings mOnboardingSettings;
	private MapFragment mMapFragment;

	/**
	 * Hands the settings broadcasts of the right drawer on to the map.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A POI change only redraws the POIs and returns. FILTER_APPLIED also closes the right
			// drawer. FILTER_APPLIED and FILTER_ACTIVE_CHANGED both fall through to
			// onFilterChanged().
			if (POISettingsAdapter.POI_SETTINGS_CHANGED.equals(action)) {
				mMapFragment.redrawPOIs();
				return;
			}
			if (DrawerRightFragment.FILTER_APPLIED.equals(action)) {
				mDrawerDelegate.closeDrawerRight();
			}
			mMapFragment.onFilterChanged();
		}
	};

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, then leaves a page for the map, and only then leaves
		// the activity.
		if (mDrawerLayout.isDrawerVisible(GravityCompat.START)
				|| mDrawerLayout.isDrawerVisible(GravityCompat.END)) {
			mDrawerDelegate.closeDrawerAll();
		} else if (getSupportFragmentManager().findFragmentByTag(PAGE) != null) {
			showMap();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
				mDrawerDelegate.closeDrawerLeft();
			} else {
				mDrawerDelegate.openDrawerLeft();
			}
			return true;
		case R.id.main_menu_settings:
			showSettings();
			return true;
		case R.id.main_menu_help:
			showHelp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void showAgb() {
		showPage(new AgbFragment());
	}

	@Override
	public void showFeedback() {
		FeedbackDialogFragment.newInstance().show(getSupportFragmentManager(), FEEDBACK);
	}

	@Override
	public void showHelp() {
		showPage(new HelpFragment());
	}

	@Override
	public void showShop() {
		startActivityForResult(ShopActivity.createIntent(this), ShopActivity.REQUEST_CODE);
	}

	@Override
	public void showRating() {
		FeedbackIntentCreator creator = new FeedbackIntentCreator(this, SettingsUtils.PREFERENCES_FILE_NAME);
		startActivity(creator.createRatingIntent());
		creator.signalIntentUsed();
	}

	@Override
	public void showMap() {
		showPage(null);
	}

	@Override
	public void showSettings() {
		mDrawerDelegate.openDrawerRight();
	}

	/**
	 * Shows the map with the first overlay; each tap on the overlay frame shows the next one.
	 */
	@Override
	public void showOnboarding() {
		showMap();
		mOverlayDelegate.setup(this);
		mOverlayDelegate.prepareStack();
		mOverlayDelegate.nextOverlay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		mDrawerDelegate = new DrawerDelegate(mDrawerLayout);
		// Must come before initActionBar(), whose search adapter and click listener use
		// mMapFragment.
		mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
		mOnboardingSettings = new OnboardingSettings(this);
		// Must come before showOnboarding() below, which uses mOverlayDelegate.
		initOverlay();
		initActionBar();

		// A recreated activity is no new start; its dialog is restored by the fragment manager.
		boolean feedbackDue = savedInstanceState == null && countStart();
		// Onboarding wins. A due feedback dialog is skipped on this start, although countStart()
		// has already counted it.
		if (!mOnboardingSettings.hasOnboardingBeenShown()) {
			showOnboarding();
		} else if (feedbackDue) {
			showFeedback();
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume(), so no broadcast reaches the map while paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(DrawerRightFragment.FILTER_APPLIED);
		// Without this action the receiver's fall-through to onFilterChanged() would never run for
		// it.
		filter.addAction(DrawerRightFragment.FILTER_ACTIVE_CHANGED);
		filter.addAction(POISettingsAdapter.POI_SETTINGS_CHANGED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	/**
	 * Counts this start; true when the feedback dialog is due.
	 */
	private boolean countStart() {
		SharedPreferences prefs = getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, MODE_PRIVATE);
		// A missing count reads as 0, so the first start stores 1. From the fifth start on, every
		// start is due until APP_RATED_KEY is true.
		int count = prefs.getInt(SettingsUtils.APP_START_COUNT_KEY, 0) + 1;
		// commit() writes synchronously, so the new count is stored before this start goes on.
		prefs.edit().putInt(SettingsUtils.APP_START_COUNT_KEY, count).commit();
		DebugVelvario.vlog(TAG, "App start count: " + count);
		return count >= FEEDBACK_START_COUNT && !prefs.getBoolean(SettingsUtils.APP_RATED_KEY, false);
	}

	/**
	 * The search field replaces the title; a picked suggestion moves the map there.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Home opens the navigation drawer, so it shows the drawer icon instead of the up arrow.
		actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(actionBar.getThemedContext()));

		final MapSearchAdapter adapter = new MapSearchAdapter(this, mMapFragment);
		AutoCompleteTextView searchField = new AutoCompleteTextView(actionBar.getThemedContext());
		searchField.setHint(R.string.main_search_hint);
		searchField.setSingleLine();
		searchField.setAdapter(adapter);
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter the suggestion was picked from.
				mMapFragment.moveTo(adapter.getAddressItem(position));
			}
		});
		actionBar.setCustomView(searchField, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initOverlay() {
		FrameLayout overlayFrame = (FrameLayout) findViewById(R.id.main_overlay_frame);
		mOverlayDelegate = new OverlayDelegate(overlayFrame);
		overlayFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// nextOverlay() gives false once no overlay is left. Only then is the onboarding
				// marked shown, so a run left early is not marked.
				if (!mOverlayDelegate.nextOverlay()) {
					mOnboardingSettings.markOnboardingAsShown();
				}
			}
		});
		// setOnClickListener made the frame clickable; it may only catch taps while an overlay
		// shows, which OverlayDelegate switches.
		overlayFrame.setClickable(false);
	}

	/**
	 * Puts a page (AGB, help) over the hidden map, or shows the map again for null; the map
	 * fragment stays alive, so the broadcasts can reach it. Closes the drawers.
	 */
	private void showPage(Fragment page) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// At most one page exists, under the tag PAGE. An old one is removed before a new one is
		// added.
		Fragment current = fm.findFragmentByTag(PAGE);
		if (current != null) {
			ft.remove(current);
		}
		if (page == null) {
			ft.show(mMapFragment);
		} else {
			// Hiding, not removing, keeps the map fragment and its state.
			ft.hide(mMapFragment).add(R.id.main_content, page, PAGE);
		}
		ft.commit();
		mDrawerDelegate.closeDrawerAll();
	}
}
