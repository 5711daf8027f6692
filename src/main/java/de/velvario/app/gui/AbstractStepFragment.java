package de.velvario.app.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.webinm.FormPoster;
import de.velvario.app.webinm.Result;
import de.velvario.app.webinm.ResultHandler;
import de.velvario.app.webinm.WebinmotionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Backend of parent for different web forms. */
public abstract class AbstractStepFragment extends Fragment {

	/**
	 * The tag is the simple class name, so every subclass logs under this base class tag.
	 */
	public static final String TAG = DebugVelvario.mkTag(AbstractStepFragment.class);

	/** Takes state data from response object to fragment arguments. */
	protected static void bundlePostResponse(final FormPoster.PostResponse data, final AbstractStepFragment fragment) {
		// The response is carried as a parcelable argument under WebinmotionResponse.TAG, which is
		// where getPreviousResponse() reads it back.
		final Bundle b = new Bundle();
		b.putParcelable(WebinmotionResponse.TAG, data);
		fragment.setArguments(b);
	}

	/** Fill EditTextMap with child-classes specific data. */
	protected void getEditTextMapping(final Map<String, Integer> mapping) {
	}

	/** Allows formPoster amendments in child classes. */
	protected void configureFormPoster(final FormPoster formPoster) {
	}

	/** Allows submit button amendments in child classes. */
	protected void configureSubmitButton(final Button button) {
	}

	protected final void debugSet(final int rid, final String data) {
		debugSet(getView(), rid, data);
	}

	/**
	 * This prefills a field only in debug builds, and only if the field is empty, so user input is
	 * never overwritten. A missing view or a view that is not an EditText is logged, not thrown.
	 */
	protected final void debugSet(final View container, final int rid, final String data) {
		if (DebugVelvario.isDebug()) {
			try {
				final EditText edittext = (EditText) container.findViewById(rid);
				final Editable text = edittext.getText();
				final String string = String.valueOf(text);
				if (string == null || "".equals(string)) {
					edittext.setTextKeepState(data);
				}
			} catch (final NullPointerException e) {
				// edittext not found?
				DebugVelvario.elog(TAG, e);
			} catch (final ClassCastException e) {
				// not an edittext
				DebugVelvario.elog(TAG, e);
			}
		}
	}

	/** Copies the text of a view into the bundle. */
	protected final void get(final View view, final Bundle bundle, final int rid, final String id) {
		final String value = readTextView(view, rid);
		bundle.putString(id, value);
	}

	protected final ShopHost getShopHost() {
		return ShopHost.Util.asHost(getActivity());
	}

	/** Retrieve result of previous triggered http form post. */
	public final WebinmotionResponse getPreviousResponse() {
		// This assumes bundlePostResponse() set the arguments. Without them getArguments() returns
		// null and this throws.
		final Parcelable result = getArguments().getParcelable(WebinmotionResponse.TAG);
		return (WebinmotionResponse) result;
	}

	/** Abstract step provider for derived classes. */
	protected abstract ShopHost.Step getStep();

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		// The view must exist before setupNavigation() runs, because it looks up the submit button
		// in getView().
		setupNavigation(getStep());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onAttach(final Activity activity) {
		// The returned value is ignored. The call serves only to check early that the activity can
		// act as a ShopHost.
		ShopHost.Util.asHost(activity);
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		// Form input is pushed to the host on pause, so onResume() can restore it even after the
		// view is rebuilt.
		getShopHost().updateFormData(readState());
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		writeState(getShopHost().getFormData());
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/** Decorate EditText with asterisk color span. */
	protected final void colorAsterisk(final EditText tv) {
		final CharSequence text = tv.getHint();
		// Only the first asterisk in the hint gets the style. A null hint becomes "null", which
		// contains no asterisk, so it is left unchanged.
		final int i = String.valueOf(text).indexOf("*");
		if (i >= 0) {
			final TextAppearanceSpan span = new TextAppearanceSpan(getActivity(),
					R.style.Shop_Asterisk);
			final SpannableString styledText = new SpannableString(text);
			styledText.setSpan(span, i, i + 1, Spanned.SPAN_INTERMEDIATE);
			tv.setHint(styledText);
		}
	}

	/** Read the text of a view in this fragment. */
	protected final String readTextView(final int id) {
		return readTextView(getView(), id);
	}

	/** Retrieve value from parent view. */
	protected final String readTextView(final View parent, final int id) {
		final TextView tv = (TextView) parent.findViewById(id);
		final String result;
		// A missing or hidden view reads as "", so hidden fields are stored and posted as empty
		// strings.
		if (tv == null) {
			result = "";
		} else if (tv.getVisibility() != View.VISIBLE) {
			result = "";
		} else {
			final CharSequence text = tv.getText();
			result = text == null ? "" : text.toString();
		}
		return result;
	}

	/** Handle submit button initialization. */
	protected final void setupNavigation(final ShopHost.Step step) {
		final View view = getView();
		final Button submit = (Button) view.findViewById(R.id.submit);
		if (submit != null) {
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onSubmitClicked(step);
				}
			});
		}
		// This runs even when no submit button exists, so overrides must accept a null button.
		configureSubmitButton(submit);

		// getAllChildren() can list a group once for each of its children. That is harmless here,
		// because styling the same hint twice gives the same result.
		final List<View> children = getAllChildren(view);
		for (final View v : children) {
			if (v instanceof EditText) {
				final EditText et = (EditText) v;
				colorAsterisk(et);
			}
		}
	}

	/** Errors are communicated to parent activity. */
	protected void setUserError(final List<String> msg) {
		getShopHost().showErrors(msg);
	}

	protected final void showCritError(final String error) {
		getShopHost().showCritError(error);
	}

	/** Put a non-empty value into a text view. */
	protected final boolean writeTextView(final int id, final String value) {
		return writeTextView(getView(), id, value);
	}

	protected final boolean writeTextView(final View parent, final int id, final String value) {
		final boolean result;
		// Null or empty values are skipped, so stored blanks never clear a field. For a non-empty
		// value the id must resolve to a view.
		if (value == null || "".equals(value)) {
			result = false;
		} else {
			final TextView tv = (TextView) parent.findViewById(id);
			tv.setTextKeepState(value);
			result = true;
		}
		return result;
	}

	/** Read available editFields to store their current state. */
	private void autoReadEditTexts(final Map<String, String> data) {
		final TreeMap<String, Integer> mapping = getEditTextMap();
		final Set<Map.Entry<String, Integer>> entries = mapping.entrySet();
		for (final Map.Entry<String, Integer> entry : entries) {
			data.put(entry.getKey(), readTextView(entry.getValue().intValue()));
		}
	}

	/** Write stored values back into the mapped fields. */
	private void autoWriteEditTexts(final Map<String, String> data) {
		final TreeMap<String, Integer> mapping = getEditTextMap();
		final Set<Map.Entry<String, Integer>> entries = mapping.entrySet();
		for (final Map.Entry<String, Integer> entry : entries) {
			final String value = data.get(entry.getKey());
			// Keys missing from the stored data leave their fields untouched.
			if (value != null) {
				writeTextView(entry.getValue().intValue(), value);
			}
		}
	}

	/** Collect all children of given viewgroup. */
	private List<View> getAllChildren(final View v) {
		final List<View> result;

		if (!(v instanceof ViewGroup)) {
			final List<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			result = viewArrayList;
		} else {
			final List<View> children = new ArrayList<View>();

			final ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {

				final View child = vg.getChildAt(i);

				final List<View> viewArrayList = new ArrayList<View>();
				viewArrayList.add(v);
				viewArrayList.addAll(getAllChildren(child));

				children.addAll(viewArrayList);
			}
			result = children;
		}

		return result;
	}

	/** Build the mapping of field names to view ids. */
	private TreeMap<String, Integer> getEditTextMap() {
		final TreeMap<String, Integer> mapping = new TreeMap<String, Integer>();
		getEditTextMapping(mapping);
		return mapping;
	}

	/** Read current editfield values and put it into their map. */
	private Map readState() {
		// A TreeMap keeps the keys sorted, so fields are added to the poster in alphabetical
		// order.
		final Map data = new TreeMap<String, String>();
		autoReadEditTexts(data);
		readAdditionalData(data);
		return data;
	}

	/** Build a form poster from the current user input. */
	private FormPoster createFormPoster(final ShopHost.Step step) {
		final Activity context = getActivity();
		final FormPoster formPost = new FormPoster(context);

		final WebinmotionResponse previousResponse = getPreviousResponse();
		final String action = previousResponse.getAction();
		final String cookies = previousResponse.getCookies();

		formPost.setAction(action);
		final Map<String, String> data = readState();
		formPost.addFields(data);
		formPost.setCookieString(cookies);

		formPost.setResultHandler(new ResultHandler<FormPoster.PostResponse>() {
			@Override
			public void onResult(final Result<FormPoster.PostResponse> rawResponse) {
				final Exception critError = rawResponse.getError();
				if (critError == null) {
					final List<String> userErrorMessages = rawResponse.getData()
							.getUserErrorMessages();
					// The server can reject the input with messages even when the post itself did
					// not fail. Only an empty message list advances the step.
					if (!userErrorMessages.isEmpty()) {
						setUserError(userErrorMessages);
					} else {
						getShopHost().onStepCompleted(step, rawResponse.getData());
					}
				} else {
					// A transport or parse failure is shown to the user as a critical error.
					showCritError(critError.getMessage());
				}
			}
		});
		configureFormPoster(formPost);

		return formPost;
	}

	/** Restore stored state data into the UI. */
	private void writeState(final Map<String, String> stateData) {
		autoWriteEditTexts(stateData);
		writeAdditionalData(stateData);
	}

	/**
	 * Read relevant browser session data from UI fields.
	 */
	protected abstract void readAdditionalData(final Map<String, String> data);

	/**
	 * Inject state data to UI. Called from onResume.
	 */
	protected abstract void writeAdditionalData(final Map<String, String> stateData);

	/**
	 * Start post request.
	 */
	protected final void onSubmitClicked(final ShopHost.Step step) {
		final FormPoster poster = createFormPoster(step);
		// Old errors are cleared before the loading state is shown and the request starts.
		getShopHost().hideErrors();
		getShopHost().onStepLoading(getStep());
		poster.load();
	}

}
