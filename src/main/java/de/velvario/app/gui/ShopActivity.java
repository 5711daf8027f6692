/*
 * Runs a multi-step shop form. A captcha fragment starts the flow, and each step a fragment
 * reports through onStepCompleted replaces the content area with the next step's fragment, pushed
 * on the back stack under the finished step's name. Form values collect in one ShopProgressData,
 * which fragments read through getFormData and extend through updateFormData; it survives
 * recreation in the saved state along with the last completed step. onStepLoading shows a loading
 * overlay, and unlock hides it before any next step, error text or critical-error dialog appears;
 * critical errors can also arrive as a local broadcast.
 */
package de.velvario.app.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.ShopDialogFragment;
import de.velvario.app.webinm.FormPoster;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends ActionBarActivity implements ShopHost {

	private static final String TAG = DebugVelvario.mkTag(ShopActivity.class);

	public static final int REQUEST_CODE = 255;
	public static final int SHOW_MENU_RESULT_CODE = 1024;
	private static final String AGB = "AGB";
	private static final String CAPTCHA_STACK_TAG = "captcha_stack_tag";
	private static final String DIALOG = "de.velvario.app.gui.ShopActivity.DIALOG";
	private static final String LAST_STEP = "de.velvario.app.gui.ShopActivity.LAST_STEP";

	public static Intent createIntent(Context context) {
		return new Intent(context, ShopActivity.class);
	}

	private LocalBroadcastManager mLbm;
	/**
	 * Listens for local broadcasts with action "error" from registration in onCreate until
	 * onDestroy; an "exception" extra that is an Exception is shown as a critical error with its
	 * message, and the extra is logged whether it matched or not, including null.
	 */
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Serializable extra = intent.getSerializableExtra("exception");
			if (extra instanceof Exception) {
				showCritError(((Exception) extra).getMessage());
			}
			DebugVelvario.elog(TAG, String.valueOf(extra));
		}
	};
	/**
	 * Last step reported as completed, null until the first completion; onBackPressed checks it
	 * against FOUR, and it is kept across recreation through LAST_STEP.
	 */
	private Step mLastStep;
	private ScrollView mScrollView;
	private TextView mErrors;

	private ShopProgressData mShopProgressData;

	@Override
	public Map<String, String> getFormData() {
		// Returns a new sorted copy on each call, so changes to the returned map do not reach the
		// stored progress data; updateFormData is the way to write.
		return mShopProgressData.asMap();
	}

	/**
	 * Hide some errors.
	 *
	 * @param view to hide.
	 */
	public final void hideErrors(final View view) {
		// Unlocking first also runs pending fragment transactions, so the new step is in place
		// before the error box starts sliding away.
		unlock();
		if (view.getVisibility() == View.VISIBLE) {
			Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_top);
			slideOutTop.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {

				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The end listener always clears mErrors, whichever view was animated, and its
					// text is only emptied once the slide-out has finished.
					mErrors.setVisibility(View.GONE);
					mErrors.setText("");
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}
			});
			view.startAnimation(slideOutTop);
		}
	}

	@Override
	public void onBackPressed() {
		final FragmentManager fm = getSupportFragmentManager();
		// An entry tagged AGB is popped together with everything above it; only when no such entry
		// exists does the captcha logic below run.
		if (!fm.popBackStackImmediate(AGB, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
			// Pops down to, but not including, the captcha entry; popping returns false when the
			// captcha is already on top, and once step FOUR has completed no pop is tried, so in
			// both cases the activity finishes.
			if (!Step.FOUR.equals(mLastStep) && fm.popBackStackImmediate(CAPTCHA_STACK_TAG, 0)) {
				hideErrors();
			}else{
                finish();
            }
		}
	}

	/**
	 * Shows the Error Text of an element whoms view is clicked and its content description is set (aka the Text View according to the EditText is clicked).
	 *
	 * @param view whose ist clicked.
	 */
	public final void onInfoButtonClick(final View view) {

		final CharSequence contentDescription = view.getContentDescription();
		if (contentDescription != null) {
			// The view tag is the dialog title with asterisks removed, for example a tag of
			// "Name*" gives "Name"; a null tag becomes the text "null".
			final String title = String.valueOf(view.getTag()).replace("*", "");

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment frag = fm.findFragmentByTag(DIALOG);
			if (frag != null) {
				// Any open info dialog is removed in the same transaction that shows the new one,
				// so at most one is visible.
				ft.remove(frag);
			}
			// The transaction goes on the back stack, so popping the stack also dismisses the
			// dialog.
			ft.addToBackStack(null);

			final ShopDialogFragment shopDialogFragment = ShopDialogFragment.newInstance(title, String.valueOf(contentDescription));

			shopDialogFragment.show(ft, DIALOG);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

			case android.R.id.home: {
				// The up button follows the same back-stack rules as the hardware back key.
				onBackPressed();
				result = true;
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	public final void onStepCompleted(Step step, FormPoster.PostResponse response) {
		// Stored before the fragment switch so a later back press can see that step FOUR is done.
		mLastStep = step;
		hideErrors(mErrors);

		// Each completed step opens the fragment of the following step, tagged with the completed
		// step's name; for example, completing ONE pushes ShopStep2Fragment under "ONE" with the
		// server response as input.
		switch (step) {
		case CAPTCHA: {
			addFragment(ShopStep1Fragment.getInstance(response), step.name());
			break;
		}

		case ONE: {
			addFragment(ShopStep2Fragment.getInstance(response), step.name());
			break;
		}

		case TWO: {
			addFragment(ShopStep3Fragment.getInstance(response), step.name());
			break;
		}

		case THREE: {
			addFragment(ShopStep4Fragment.getInstance(response), step.name());
			break;
		}

		case FOUR: {
			// Added without a tag, so this last screen gets no back-stack entry and back cannot
			// return to step four's form.
			addFragment(ShopStep5Fragment.getInstance());
			break;
		}

		case FIVE: {
			finish();
			break;
		}

		default: {
			throw new IllegalArgumentException(step + " is unsupported!");
		}

		}
		// Also runs after FIVE has called finish, so the overlay is hidden in every handled case.
		unlock();
	}

	@Override
	public void onStepLoading(Step step) {
		lock();
	}

	/**
	 * Quick exit the activity with {@link #RESULT_CANCELED}
	 *
	 * @param view the button was pressed on.
	 */
	public final void quickexit(final View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Rollback to first step finish activity if first step (captcha) is allready on top.
	 *
	 * @param view.
	 */
	public final void rollback(final View view) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Pops to the entry tagged "CAPTCHA", which is the one pushed with the first form step
		// after the captcha was solved; when nothing above it can be popped, the activity
		// finishes.
		boolean rolledbackToFirstStep = fragmentManager.popBackStackImmediate(Step.CAPTCHA.name(), 0);
		if (!rolledbackToFirstStep) {
			finish();
		}
	}

	@Override
	public void scrollDown() {
		final ScrollView scrollView = ((ScrollView) findViewById(R.id.scrollView));
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	@Override
	public final void showAgb() {
		final Intent intent = new Intent(this, ShopAgbActivity.class);
		startActivity(intent);
	}

	@Override
	public void showCritError(final String error) {
		// The overlay is hidden and pending transactions are run before the dialog so it is not
		// covered by the loading screen.
		unlock();
		final ErrorFragment errorFragment = ErrorFragment.createInstance(error);
		errorFragment.show(getSupportFragmentManager(), "error");
	}

	@Override
	public void showErrors(final List<String> errors) {
		unlock();
		displayErrorMsgs(errors);
	}

	@Override
	public void updateFormData(final Map<String, String> formData) {
		// Keys already present are overwritten with the new value.
		mShopProgressData.addMap(formData);
	}

	/**
	 * Locks the screen.
	 */
	protected final void lock() {
		findViewById(R.id.shop_loading_overlay).setVisibility(View.VISIBLE);
	}


	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, as window features cannot be added once content
		// is set.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_shop);
		mScrollView = ((ScrollView) findViewById(R.id.scrollView));
		mErrors = ((TextView) findViewById(R.id.error));
		mShopProgressData = new ShopProgressData();
		// The captcha fragment is added only on a fresh start; after recreation the fragment
		// manager restores the stack, and ShopProgressData and the last step come back from the
		// saved state.
		if(savedInstanceState == null) {
			addFragment(CaptchaFragment.getInstance(), CAPTCHA_STACK_TAG);
		} else {
			// Replaces the empty instance created above with the saved one written in
			// onSaveInstanceState.
			mShopProgressData = savedInstanceState.getParcelable(ShopProgressData.TAG);
			mLastStep = (Step) savedInstanceState.getSerializable(LAST_STEP);
		}
		initActionBar();

		mLbm = LocalBroadcastManager.getInstance(getApplicationContext());
		// Registered on the application-wide local manager, so the matching unregister in
		// onDestroy is required to drop the reference to this activity.
		mLbm.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("error"));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ShopProgressData.TAG, mShopProgressData);
		outState.putSerializable(LAST_STEP, mLastStep);
	}

	@Override
	protected void onDestroy() {
		mLbm.unregisterReceiver(mLocalBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Unlock screen.
	 */
	protected final void unlock() {
		// Committed fragment transactions run later on the main thread; running them here puts the
		// new fragment in place before the overlay disappears.
		getSupportFragmentManager().executePendingTransactions();
		findViewById(R.id.shop_loading_overlay).setVisibility(View.GONE);
	}


	private void addFragment(final Fragment fragment) {
		addFragment(fragment, null);
	}

	private void addFragment(final Fragment fragment, final String tag) {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();

		// Replaces the whole content area, so at most one step fragment is shown; the previous one
		// returns only through a back-stack pop.
		transaction.replace(R.id.content, fragment);
		if (tag != null) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
		// Scrolls to the top so a new step is shown from its first field.
		mScrollView.fullScroll(ScrollView.FOCUS_UP);
	}

	private void displayErrorMsgs(final List<String> errorMessages) {
		StringBuilder sb = new StringBuilder();
		for (String err : errorMessages) {
			// Messages are separated by a blank line; for ["A", "B"] the builder holds
			// "A\n\nB\n\n" and trimming gives "A\n\nB". An empty list leaves an empty but visible
			// box.
			sb.append(err).append("\n\n");
		}
		final String totalMsg = sb.toString().trim();

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top);
		mErrors.startAnimation(anim);
		mErrors.setText(totalMsg);
		mErrors.setVisibility(View.VISIBLE);
	}

	private void initActionBar() {
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.velvario_primary)));
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setLogo(R.drawable.ic_menu_logo);
	}

    @Override
    public void hideErrors() {
        if (mErrors.getVisibility() == View.VISIBLE) {
            hideErrors(mErrors);
        }
    }

    /**
     * Holds the collected form values as one JSON object of string pairs, sent through a Parcel as
     * a single JSON string.
     */
    public static final class ShopProgressData implements Parcelable {

		public static final String TAG = DebugVelvario.mkTag(ShopProgressData.class);

		public static final Creator<ShopProgressData> CREATOR = new Creator<ShopProgressData>() {
			@Override
			public ShopProgressData createFromParcel(Parcel source) {
				return new ShopProgressData(source);
			}

			@Override
			public ShopProgressData[] newArray(int size) {
				return new ShopProgressData[size];
			}
		};
		private JSONObject mData;

		public ShopProgressData() {
			mData = new JSONObject();
		}

		public ShopProgressData(Parcel source) {
			try {
				// Reads the compact JSON text written by writeToParcel; on a parse error only a
				// log entry is made.
				mData = new JSONObject(source.readString());
			} catch (JSONException e) {
				DebugVelvario.elog(TAG, e);
			}
		}

		public final void addMap(final Map<String, String> map) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		}

		public final Map<String, String> asMap() {
			// A TreeMap gives the keys in sorted order, whatever order the JSON object keeps them
			// in.
			final TreeMap<String, String> res = new TreeMap<>();
			Iterator<String> keys = mData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				res.put(key, get(key));
			}
			return res;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String get(final String key) {
			// Missing keys give an empty string instead of null, so callers of asMap never see a
			// null value for a listed key.
			return mData.optString(key, "");
		}

		public void put(final String key, final String value) {
			try {
				// With org.json a repeated key replaces the old value, and a null value removes
				// the key.
				mData.put(key, value);
			} catch (JSONException e) {
				DebugVelvario.elog(TAG, e);
			}
		}

		@Override
		public String toString() {
			final StringBuffer sb = new StringBuffer("ShopProgressData{");
			try {
				// Indents with four spaces per level for readable logs.
				sb.append("mData=").append(mData.toString(4));
			} catch (JSONException e) {
				sb.append("mData=" + e);
			}
			sb.append('}');
			return sb.toString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Written without indentation; createFromParcel parses this same string back.
			dest.writeString(mData.toString());
			if (DebugVelvario.isDebug()) {
				try {
					DebugVelvario.vlog(TAG, mData.toString(4));
				} catch (JSONException e) {
					DebugVelvario.elog(TAG, e);
				}
			}
		}
	}
}
