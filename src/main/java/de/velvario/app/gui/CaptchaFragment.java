/*
 * Runs the captcha step of the shop flow: it loads the captcha link and form action, then the
 * image, lets the user type the code, and posts it. Loading is a two-stage chain,
 * CaptchaLinkLoader then CaptchaLoader, whose handlers store the cookies and form action that the
 * later post reuses. lock() blanks and disables the input and image button while a request runs. A
 * failed post or a rejected code restarts the chain, while an accepted code reports completion to
 * the ShopHost.
 */
package de.velvario.app.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.webinm.CaptchaCodePoster;
import de.velvario.app.webinm.CaptchaLinkLoader;
import de.velvario.app.webinm.CaptchaLoader;
import de.velvario.app.webinm.Result;
import de.velvario.app.webinm.ResultHandler;

import java.util.List;

public class CaptchaFragment extends ShopFragment {

	public static String TAG = DebugVelvario.mkTag(CaptchaFragment.class);

	public static CaptchaFragment getInstance() {
		return new CaptchaFragment();
	}

	private EditText mCaptchaInput;
	/**
	 * Taken from the link result only once the image has loaded, and blanked when the image load
	 * fails.
	 */
	private String mFormAction;
	private ImageButton mImageButton;
	private CaptchaLinkLoader mCaptchaLinkLoader;
	/**
	 * Holds the cookies returned with the image, not those of the link response, and these are
	 * what the code post sends.
	 */
	private String mCaptchaCookies;
	private Button mSubmitButton;
	private View mProgress;

	public CaptchaFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_captcha, container, false);

		mImageButton = (ImageButton) view.findViewById(R.id.imageButton);

		mSubmitButton = (Button) view.findViewById(R.id.submit);
		// Stays disabled until updateSubmitButton sees at least one typed character.
		mSubmitButton.setEnabled(false);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onSubmitClicked();
			}
		});

		mCaptchaInput = (EditText) view.findViewById(R.id.captcha_input);
		mProgress = view.findViewById(R.id.captcha_progressBar);
		// Also starts the first captcha load, so it must run after the views above are found.
		setupListeners();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (mImageButton != null) {
			mImageButton.setOnClickListener(null);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-attached on every resume because onPause removes it; a tap on the image loads a new
		// captcha.
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				startLoading();
			}
		});

		// An enabled image button means no load is pending, so the spinner is hidden; disabled
		// means a load is still running.
		if (mImageButton.isEnabled()) {
			mProgress.setVisibility(View.GONE);
		} else {
			mProgress.setVisibility(View.VISIBLE);
		}

		mCaptchaInput.requestFocus();
	}

	protected final void onSubmitClicked() {
		mSubmitButton.setEnabled(false);
		final Activity activity = getActivity();
		final CaptchaCodePoster poster = new CaptchaCodePoster(activity);
		poster.setCode(mCaptchaInput.getText().toString());
		// The code is read here, before lock() at the end clears the input, so this order must be
		// kept.
		poster.setAction(mFormAction).setCode(mCaptchaInput.getText().toString())
				.setResultHandler(new ResultHandler<CaptchaCodePoster.CaptchaResult>() {
					@Override
					public void onResult(final Result<CaptchaCodePoster.CaptchaResult> result) {
						if (result.isSuccess()) {
							final CaptchaCodePoster.CaptchaResult data = result.getData();
							// A rejected code shows the server messages, empties and disables the
							// input, and fetches a new captcha.
							if (data.isOk()) {
								// Hides the spinner but leaves the image button disabled, so no
								// reload can start after success.
								unlock();
								getShopHost().onStepCompleted(
										ShopHost.Step.CAPTCHA, result.getData());
							} else {
								setUserError(data.getUserErrorMessages());
								mCaptchaInput.setText("");
								mCaptchaInput.setEnabled(false);
								startLoading();
							}
						} else {
							// A failed post loads a fresh captcha, because lock() has cleared the
							// shown one.
							mCaptchaInput.setText("");
							startLoading();
							DebugVelvario.elog("Error posting captcha code:", result.getError());
						}
					}
				});
		// Sends the cookies stored by the image handler, tying the post to the shown captcha.
		poster.setCookieString(mCaptchaCookies);
		poster.load();
		lock();
		mProgress.setVisibility(View.VISIBLE);
	}

	private void lock() {
		mProgress.setVisibility(View.VISIBLE);
		mCaptchaInput.setEnabled(false);
		mImageButton.setEnabled(false);
		// Clears the old image so it is not shown while a new one loads.
		mImageButton.setImageDrawable(null);
		mCaptchaInput.setText("");
	}

	private void setupListeners() {
		final Activity context = getActivity();
		mCaptchaLinkLoader = new CaptchaLinkLoader(context);
		mCaptchaLinkLoader.setResultHandler(new ResultHandler<CaptchaLinkLoader.CaptchaLinkLoaderResult>() {
			@Override
			public void onResult(final Result<CaptchaLinkLoader.CaptchaLinkLoaderResult> result) {
				if (result.isSuccess()) {
					final Activity context = getActivity();
					final CaptchaLoader imageLoader = new CaptchaLoader(context);

					// The image request reuses the cookies from the link response.
					imageLoader.setCookieString(result.getData().getCookies());
					imageLoader.setImageUrl(result.getData().getCaptchaImageLink());

					imageLoader.setResultHandler(new ResultHandler<CaptchaLoader.CaptchaData>() {
						@Override
						public void onResult(final Result<CaptchaLoader.CaptchaData> imageResult) {
							if (imageResult.isSuccess()) {
								final CaptchaLoader.CaptchaData data = imageResult.getData();
								mCaptchaCookies = data.getCookies();
								mImageButton.setImageBitmap(data.getBitmap());
								// The form action is adopted only together with a successfully
								// shown image.
								mFormAction = result.getData().getFormAction();
								mCaptchaInput.setEnabled(true);
							} else {
								mCaptchaInput.setEnabled(false);
								mCaptchaCookies = "";
								mFormAction = "";
								DebugVelvario.elog(TAG, imageResult.getError());
							}
							// Both outcomes re-enable the image button, so a tap can retry after a
							// failed image load.
							mImageButton.setEnabled(true);
							mProgress.setVisibility(View.GONE);
						}
					});

					imageLoader.load();
				} else {
					// If the link load fails, the image button is enabled, so tapping it can retry
					// the load.
					mImageButton.setEnabled(true);
					mProgress.setVisibility(View.GONE);
					DebugVelvario.elog(TAG, result.getError());
				}
			}
		});

		final TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start,
					final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence charSequence, final int start,
					final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable editable) {
				updateSubmitButton();
			}
		};
		mCaptchaInput.addTextChangedListener(tw);

		// Every new view starts a fresh captcha load.
		startLoading();
	}

	private void setUserError(final List<String> msg) {
		getShopHost().showErrors(msg);
	}

	private void startLoading() {
		lock();
		mCaptchaLinkLoader.load();
	}

	private void unlock() {
		mProgress.setVisibility(View.GONE);
		mImageButton.setEnabled(false);
	}

	/**
	 * Enables submit only for non-empty input, e.g. "" disables it and "a" enables it; lock()
	 * clearing the text also disables it through the watcher.
	 */
	private void updateSubmitButton() {
		final Editable text = mCaptchaInput.getText();
		if ((text != null) && (text.length() > 0)) {
			mSubmitButton.setEnabled(true);
		} else {
			mSubmitButton.setEnabled(false);
		}
	}

}
