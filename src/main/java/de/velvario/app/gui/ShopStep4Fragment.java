/*
 * Drives the fourth shop step, a summary of the data entered so far before the order is placed. A
 * SummaryDataExtractor built from the previous response's document supplies a value for each
 * label, and onStart writes those values into the summary text views. Submitting requires the
 * terms checkbox; without it a critical error shows the agb popup text. The form is posted to the
 * second action of the previous response, with "agb" and "submitted" added.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.PriceUtil;
import de.velvario.app.webinm.FormPoster;
import de.velvario.app.webinm.SummaryDataExtractor;

import java.util.Map;

public class ShopStep4Fragment extends AbstractStepFragment {

	public static final String TAG = DebugVelvario.mkTag(ShopStep4Fragment.class);

	private SummaryDataExtractor mExtractor;

	/**
	 * Labels passed to SummaryDataExtractor.getData to find each summary value; most carry a
	 * trailing colon.
	 */
	private static final String ANREDE = "Anrede";
	private static final String NAME = "Name:";
	private static final String VORNAME = "Vorname:";
	private static final String GEBURTSDATUM = "Geburtsdatum:";
	private static final String STRASSE = "Straße:";
	private static final String HAUSNUMMER = "Hausnummer:";
	private static final String POSTLEITZAHL = "Postleitzahl:";
	private static final String ORT = "Ort:";
	private static final String BANKINSTITUT = "Bankinstitut:";
	private static final String IBAN = "IBAN:";
	private static final String E_MAIL_ADRESSE = "E-Mail-Adresse:";
	private static final String KONTOINHABER_IN = "Kontoinhaber(in):";

	public static ShopStep4Fragment getInstance(FormPoster.PostResponse data) {
		ShopStep4Fragment res = new ShopStep4Fragment();
		bundlePostResponse(data, res);
		return res;
	}

	@Override
	protected void writeAdditionalData(Map<String, String> stateData) {
		// this screen doesn't have any additional data that needs to be re-applied

	}

	@Override
	public void readAdditionalData(Map<String, String> map) {
		// Sent on every submit; the checkbox is checked in the click listener before
		// onSubmitClicked is reached.
		map.put("agb", "on");
		map.put("submitted", "true");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the extractor before super.onCreate runs; the null check in createDomReader keeps
		// the first extractor on any later call.
		createDomReader();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_shop_step_4, container,
				false);

		// Replace the price in the order button text
		Button orderButton = (Button) res.findViewById(R.id.submit);
		orderButton
				.setText(PriceUtil
						.replacePrice(
								getActivity(),
								String.valueOf(orderButton
										.getText())));
		View pricebox = res.findViewById(R.id.pricebox);
		PriceUtil.initPricebox(pricebox);
		// Show agb popup
		res.findViewById(R.id.summary_agb_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getShopHost().showAgb();
			}
		});
		return res;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the views are refilled from the same extractor each time the
		// screen comes back.
		read("Anrede:", R.id.summary_sallutation);
		read(NAME, R.id.summary_name);
		read(VORNAME, R.id.summary_first_name);
		read(GEBURTSDATUM, R.id.summary_date_of_birth);
		read(STRASSE, R.id.summary_street);
		read(HAUSNUMMER, R.id.summary_address_number);
		read(POSTLEITZAHL, R.id.summary_postal_code);
		read(ORT, R.id.summary_city);
		read(BANKINSTITUT, R.id.summary_bankname);
		read(IBAN, R.id.summary_iban);
		read(E_MAIL_ADRESSE, R.id.summary_email);
	}

	@Override
	protected final void configureFormPoster(FormPoster p) {
		super.configureFormPoster(p);
		// Index 1 picks the second action of the previous response; a list with fewer than two
		// entries makes get throw.
		String action = getPreviousResponse().getActions().get(1);
		p.setAction(action);
	}

	@Override
	protected void configureSubmitButton(Button submit) {
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox agbCB = (CheckBox) getView().findViewById(R.id.summary_agb);
				// Only a ticked terms box lets the step submit.
				if (agbCB.isChecked()) {
					onSubmitClicked(getStep());
				} else {
					getShopHost().showCritError(getActivity().getString(R.string.agb_popup));
				}
			}
		});
	}

	@Override
	protected ShopHost.Step getStep() {
		return ShopHost.Step.FOUR;
	}

	private void createDomReader() {
		if (mExtractor == null) {
			mExtractor = new SummaryDataExtractor(getPreviousResponse().getDocument());
		}
	}

	private void read(String key, int viewId) {
		// Does nothing when no extractor exists; a view that is not a TextView is logged and left
		// unchanged.
		if (mExtractor != null) {
			String value = mExtractor.getData(key);
			View view = getView().findViewById(viewId);
			if (view instanceof TextView) {
				((TextView) view).setText(value);
			} else {
				DebugVelvario.vlog(TAG, "Not a TEXTVIEW :" + view);
			}
		}
	}

}
