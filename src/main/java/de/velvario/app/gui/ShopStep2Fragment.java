/*
 * Drives the second shop step, a form of up to four postal addresses. Two buttons expand extra
 * address blocks and switch their label between the plus and minus strings. readAdditionalData
 * copies each shown block into the submit map under keys such as "strasse2". writeAdditionalData
 * fills the blocks back from saved state and expands those that received data. The views are
 * looked up in onCreateView, so the listeners and the restore path need that view to exist first,
 * and in debug builds onResume pre-fills the first address.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.webinm.FormPoster;

import java.util.Map;

public class ShopStep2Fragment extends AbstractStepFragment {

	/**
	 * Toggle buttons and the areas they expand, bound in onCreateView; the 2nd button governs the
	 * block with suffix 2, and the 3rd button governs the area restored from suffixes 3 and 4.
	 */
	private Button mAdd2ndAddressButton;
	private Button mAdd3rdAddressButton;
	private View m2ndAddressField;
	private View m3rdAddressField;
	/**
	 * Label texts read from resources once; toggleText compares the button text against mPlus to
	 * decide which one to show next.
	 */
	private String mMinus;
	private String mPlus;

	/**
	 * Key prefixes for the submit and state maps; a block's suffix is appended, so the city of
	 * block 3 goes under "ort3".
	 */
	private static final String ORT = "ort";
	private static final String PLZ = "plz";
	private static final String HAUSNUMMER = "hausnummer";
	private static final String STRASSE = "strasse";

	/**
	 * Creates the fragment and hands the previous post response to bundlePostResponse along with
	 * it.
	 */
	public static ShopStep2Fragment getInstance(FormPoster.PostResponse data) {
		ShopStep2Fragment shopStep2Fragment = new ShopStep2Fragment();
		bundlePostResponse(data, shopStep2Fragment);
		return shopStep2Fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_shop_step_2, container,
				false);
		mAdd2ndAddressButton = (Button) res
				.findViewById(R.id.fragment_shop_step_2_button_add_2ndAddressField);
		mAdd3rdAddressButton = (Button) res
				.findViewById(R.id.fragment_shop_step_2_button_add_3rdAddressField);
		m2ndAddressField = res
				.findViewById(R.id.fragment_shop_step2_2ndAddressField);
		m3rdAddressField = res
				.findViewById(R.id.fragment_shop_step2_3rdAddressField);
		mMinus = getString(R.string.shop_minus);
		mPlus = getString(R.string.shop_plus);
		initListeners();
		return res;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Test values go into the primary block only, and only when DebugVelvario reports a debug
		// build; they are set again on every resume.
		if (DebugVelvario.isDebug()) {
			View addressContainer = getView().findViewById(
					R.id.fragment_shop_step2_primary_address_container);
			debugSet(addressContainer, R.id.shop_address_street,
					"Musterstrasse");
			debugSet(addressContainer, R.id.shop_address_city, "Musterstadt");
			debugSet(addressContainer, R.id.shop_address_house_number, "1");
			debugSet(addressContainer, R.id.shop_address_postal_code, "12345");
		}
	}

	@Override
	public void readAdditionalData(Map<String, String> map) {
		// Suffixes 1 to 4 match the ones writeAdditionalData reads back, so the same keys carry
		// each block between submit and restore.
		fillAddressMap(R.id.fragment_shop_step2_primary_address_container,
				"1", map);
		fillAddressMap(R.id.fragment_shop_step2_secondary_address_container,
				"2", map);
		fillAddressMap(R.id.fragment_shop_step2_tertiary_address_container, "3",
				map);
		fillAddressMap(R.id.fragment_shop_step2_quaternary_address_container,
				"4", map);
	}

	@Override
	protected ShopHost.Step getStep() {
		return ShopHost.Step.TWO;
	}

	/**
	 * Writes the four fields of one address block under keys ending in the given suffix, skipping
	 * the block when it is not shown, itself or through a hidden parent.
	 */
	private void fillAddressMap(int addressContainerId, String suffix,
			Map<String, String> map) {
		View addressContainer = getView().findViewById(addressContainerId);
		if (addressContainer.isShown()) {
			map.put(ORT.concat(suffix),
					readTextView(addressContainer, R.id.shop_address_city));
			map.put(HAUSNUMMER.concat(suffix), readTextView(addressContainer,
					R.id.shop_address_house_number));
			map.put(PLZ.concat(suffix), readTextView(addressContainer,
					R.id.shop_address_postal_code));
			map.put(
					STRASSE.concat(suffix),
					readTextView(addressContainer, R.id.shop_address_street));
		}
	}

	private void initListeners() {
		mAdd2ndAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVisibility(m2ndAddressField);
				toggleText(mAdd2ndAddressButton);

			}
		});
		mAdd3rdAddressButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleVisibility(m3rdAddressField);
				toggleText(mAdd3rdAddressButton);

			}
		});

	}

	/**
	 * A button reading the plus string gets the minus string; any other text, the minus string
	 * included, gets the plus string.
	 */
	private void toggleText(Button button) {
		String text = String.valueOf(button.getText());
		if (text.equals(mPlus)) {
			button.setText(mMinus);
		} else {
			button.setText(mPlus);
		}
	}

	/**
	 * Looks the view up in the current fragment view, so it only works after onCreateView; it
	 * returns the new visibility as the View overload does.
	 */
	private boolean toggleVisibility(int viewId) {
		View view = getView().findViewById(viewId);
		return toggleVisibility(view);
	}

	/**
	 * @return TRUE if after toggling the targeted view is visible
	 */
	private boolean toggleVisibility(View view) {
		boolean visible;
		// INVISIBLE and GONE both count as hidden and become VISIBLE; a visible view becomes GONE,
		// which also frees its layout space.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			visible = false;
		} else {
			view.setVisibility(View.VISIBLE);
			visible = true;
		}
		return visible;
	}

	@Override
	protected void writeAdditionalData(Map<String, String> stateData) {
		// The primary block is always filled and never toggled; the extra blocks are expanded only
		// when fillUi reports that data was written.
		fillUi(R.id.fragment_shop_step2_primary_address_container, "1", stateData);
		if (fillUi(R.id.fragment_shop_step2_secondary_address_container, "2",
				stateData)) {
			// Toggling flips the current state, so the block ends up shown and labelled with the
			// minus string only when it starts hidden and labelled with the plus string.
			toggleText(mAdd2ndAddressButton);
			toggleVisibility(R.id.fragment_shop_step2_2ndAddressField);
		}
		// Non-short-circuit '|': both blocks are filled, the fourth one too when the third has data.
		if (fillUi(R.id.fragment_shop_step2_tertiary_address_container, "3",
				stateData)
				| fillUi(R.id.fragment_shop_step2_quaternary_address_container,
						"4", stateData)) {
			toggleText(mAdd3rdAddressButton);
			toggleVisibility(R.id.fragment_shop_step2_3rdAddressField);
		}
	}

	/**
	 * Writes the four saved values of one block, keyed by prefix plus suffix, and ORs together
	 * what writeTextView returns; with |= every field is still written after an earlier call
	 * returned true, and the result is false only when all four calls return false.
	 */
	private boolean fillUi(int containerId, String suffix,
			Map<String, String> stateData) {
		boolean visible = false;
		View container = getView().findViewById(containerId);
		visible |= writeTextView(container, R.id.shop_address_city,
				stateData.get(ORT.concat(suffix)));
		visible |= writeTextView(container, R.id.shop_address_house_number,
				stateData.get(HAUSNUMMER.concat(suffix)));
		visible |= writeTextView(container, R.id.shop_address_postal_code,
				stateData.get(PLZ.concat(suffix)));
		visible |= writeTextView(container, R.id.shop_address_street,
				stateData.get(STRASSE.concat(suffix)));
		return visible;
	}

}
