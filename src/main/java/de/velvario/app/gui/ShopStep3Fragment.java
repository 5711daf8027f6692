/*
 * Drives the third shop step, where the user enters IBAN, bank and email addresses and may tick a
 * direct debit mandate. When the IBAN field loses focus with text in it, a BICLoader request goes
 * out with the IBAN, the previous response's cookies and an xhr token. Its handler either marks
 * the IBAN valid or reports the server's message, then fills the bank field and keeps the new
 * token for the next request. The reloadIban flag, cleared in onPause and set in onResume, gates
 * that lookup, and an info icon opens a dialog that loads a help page in a WebView behind a
 * progress dialog.
 */
package de.velvario.app.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.ui.ClearableEditText;
import de.velvario.app.gui.utils.PriceUtil;
import de.velvario.app.webinm.BICLoader;
import de.velvario.app.webinm.FormPoster;
import de.velvario.app.webinm.Result;
import de.velvario.app.webinm.ResultHandler;
import de.velvario.app.webinm.WebinmotionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopStep3Fragment extends AbstractStepFragment {

	/**
	 * Bound in onCreateView before setupListeners runs, since that method attaches listeners to
	 * these views.
	 */
	private ClearableEditText ibanTv;
	private EditText bicTv;
	private ImageView ibanCheckIv;
	private BICLoader mBICLoader;
	private ImageView ibanInfoIv;
	private Dialog ibanInfoDialog;
	private ProgressDialog mProgressDialog;
	private CheckBox mDebitCB;
	/**
	 * Lets a focus loss start an IBAN lookup only while the fragment is resumed.
	 */
	private boolean reloadIban = true;

	public static ShopStep3Fragment getInstance(FormPoster.PostResponse data) {
		ShopStep3Fragment res = new ShopStep3Fragment();
		bundlePostResponse(data, res);
		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_step_3, container,
				false);

		TextView disclaimerTv = (TextView) view
				.findViewById(R.id.shop_step_4_disclaimer_order);

		// Runs the layout's disclaimer text through PriceUtil.replacePrice and shows the result in
		// place of the original.
		disclaimerTv.setText(PriceUtil.replacePrice(getActivity(),
				String.valueOf(disclaimerTv.getText())));

		ibanTv = (ClearableEditText) view
				.findViewById(R.id.fragment_shop_step_3_iban);
		bicTv = (EditText) view.findViewById(R.id.fragment_shop_step_3_bic);

		ibanCheckIv = (ImageView) view
				.findViewById(R.id.fragment_shop_step_3_iban_check_iv);
		mDebitCB = (CheckBox) view.findViewById(R.id.fragment_shop_step_3_checkbox);
		ibanInfoIv = (ImageView) view.findViewById(R.id.ibanImageButton);

		setupListeners();

		return view;
	}

	private void setupListeners() {
		mBICLoader = new BICLoader(getActivity());
		mBICLoader.setResultHandler(new ResultHandler<BICLoader.BICLoaderResult>() {

			@Override
			public void onResult(Result<BICLoader.BICLoaderResult> result) {
				BICLoader.BICLoaderResult data = result.getData();
				// On success the check icon shows the accept image and any shown errors are
				// hidden; otherwise the icon is hidden but keeps its space, and the message goes
				// to setUserError as a one-item list.
				if (data.isSuccess()) {
					ibanCheckIv.setImageResource(R.drawable.ic_action_accept);
					ibanCheckIv.setVisibility(View.VISIBLE);
					getShopHost().hideErrors();
				} else {
					List<String> errors = new ArrayList<String>();
					ibanCheckIv.setVisibility(View.INVISIBLE);
					errors.add(data.getMessage());
					setUserError(errors);
				}
				// Done for both outcomes: the token from each response is kept for the next
				// lookup, the bank field takes whatever BIC came back, and the title bar spinner
				// started in onIbanEntered is stopped.
				mBICLoader.setXhrToken(result.getData().getXhrToken());
				bicTv.setText(data.getBIC());
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		});
		WebinmotionResponse previousResponse = getPreviousResponse();
		// The first token comes from the value attribute of the element with id "xhrToken" in the
		// previous page; the null checks skip this when the response, its document or that element
		// is missing.
		if (previousResponse != null && previousResponse.getDocument() != null
				&& previousResponse.getDocument().getElementById("xhrToken") != null) {

			mBICLoader.setXhrToken(previousResponse.getDocument()
					.getElementById("xhrToken").getAttribute("value"));
		}
		ibanTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v instanceof EditText) {
					EditText ev = (EditText) v;
					// An empty field never triggers a lookup.
					if (!hasFocus && ev.getText().length() > 0 && reloadIban) {
						onIbanEntered();
					}
				}
			}
		});
		// Regaining focus hides the check icon, since the text may now be edited and the earlier
		// result no longer matches it.
		ibanTv.addListener(new ClearableEditText.Listener() {

			@Override
			public void onFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					ibanCheckIv.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void didClearText() {
				// nothing to do
			}
		});

		ibanInfoIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showIbanInfo();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		reloadIban = false;
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	private void showIbanInfo() {
		// A new dialog and a new progress dialog are created on each tap; the info dialog itself
		// is shown later by ChromeClient, not here.
		ibanInfoDialog = new Dialog(getActivity());

		ibanInfoDialog.setContentView(R.layout.webview_dialog);

		mProgressDialog = ProgressDialog.show(getActivity(), "",
				"Lade...");

		WebView webView = (WebView) ibanInfoDialog.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new ChromeClient());
		webView.loadUrl(DebugVelvario.getIbanInfoUrl());
		webView.setWebViewClient(new IbanInfoWebViewClient());

		ibanInfoDialog.setCancelable(true);
		ibanInfoDialog.setTitle("SEPA-Überweisung");
	}

	private class ChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// At 85 percent or more the page counts as loaded: the progress dialog closes and the
			// info dialog appears.
			if (progress >= 85) {
				mProgressDialog.dismiss();
				ibanInfoDialog.show();
			}
			super.onProgressChanged(view, progress);
		};
	};

	public static class IbanInfoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every followed link inside this same WebView; returning true tells the WebView
			// the navigation was handled here.
			view.loadUrl(url);

			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadIban = true;
		// Sample IBAN and mail values handed to the debug helper.
		debugSet(R.id.fragment_shop_step_3_iban, "DE89370400440532013000");
		debugSet(R.id.shop_mail_address, "debug@mail.example");
		debugSet(R.id.shop_mail_address_confirmation, "debug@mail.example");
	}

	@Override
	public final void readAdditionalData(Map<String, String> map) {
		// An unticked box adds no "mandat" key at all, rather than a false value.
		if (mDebitCB.isChecked()) {
			map.put("mandat", "on");
		}
	}

	@Override
	protected void getEditTextMapping(Map<String, Integer> mapping) {
		mapping.put("iban", R.id.fragment_shop_step_3_iban);
		mapping.put("bankinstitut", R.id.fragment_shop_step_3_bic);
		mapping.put("email", R.id.shop_mail_address);
		mapping.put("email2", R.id.shop_mail_address_confirmation);
	}

	@Override
	protected ShopHost.Step getStep() {
		return ShopHost.Step.THREE;
	}

	@Override
	protected void writeAdditionalData(Map<String, String> stateData) {

	}

	/**
	 * Called from the focus listener; it turns on the spinner that the result handler turns off,
	 * then starts the load with the current IBAN text and the previous response's cookies.
	 */
	private void onIbanEntered() {
		WebinmotionResponse previousResponse = getPreviousResponse();
		getActivity().setProgressBarIndeterminateVisibility(true);
		mBICLoader.setIBAN(ibanTv.getText().toString());
		mBICLoader.setCookieString(previousResponse.getCookies());
		mBICLoader.load();
	}

}
