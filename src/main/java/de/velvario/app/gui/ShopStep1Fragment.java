/*
 * Runs the first personal-data form step, reporting itself as Step.ONE. Text fields are tied to
 * form keys through getEditTextMapping, and the salutation spinner is written to and read from the
 * key "anrede" by the two additional-data methods. getInstance stores the previous step's server
 * response in the fragment's arguments, and debug builds prefill the name and birth date fields.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.ShopHost.Step;
import de.velvario.app.webinm.FormPoster;

import java.util.Map;

public class ShopStep1Fragment extends AbstractStepFragment {

	public static ShopStep1Fragment getInstance(final FormPoster.PostResponse response) {
		ShopStep1Fragment ssf = new ShopStep1Fragment();
		bundlePostResponse(response, ssf);
		return ssf;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shop_step_1, container, false);
	}

	@Override
	public void onResume() {
		if (DebugVelvario.isDebug()) {
			// Filled before super.onResume runs, only in debug builds.
			debugSet(R.id.shop_step1_firstname, "Test");
			debugSet(R.id.shop_step1_lastname, "Fall");
			debugSet(R.id.shop_step1_dateofbirth, "12.12.1990");
		}
		super.onResume();
	}

	@Override
	public void readAdditionalData(final Map<String, String> shopProgressData) {
		// getView is only non-null between onCreateView and onDestroyView, so this must be called
		// while the view exists.
		final Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
		// The spinner's displayed item text is stored under "anrede", which writeAdditionalData
		// matches again on restore.
		shopProgressData.put("anrede", spinner.getSelectedItem().toString());
	}

	@Override
	protected final void getEditTextMapping(final Map<String, Integer> map) {
		// Keys are the form field names sent for this step, and values are the ids of the EditText
		// views that hold them.
		map.put("Geburtsdatum", R.id.shop_step1_dateofbirth);
		map.put("Name", R.id.shop_step1_lastname);
		map.put("Vorname", R.id.shop_step1_firstname);
		map.put("geburtsname", R.id.shop_step1_birth_name);
		map.put("geburtsort", R.id.shop_step1_birth_place);
		map.put("fruehereNamen1", R.id.shop_step1_maidennames);
		map.put("fruehereNamen2", R.id.shop_step1_maidennames2);
	}

	@Override
	protected Step getStep() {
		return Step.ONE;
	}

	@Override
	protected void writeAdditionalData(final Map<String, String> data) {
		final String stringAnrede = data.get("anrede");
		if (stringAnrede != null) {
			final Spinner spinner = (Spinner) getView().findViewById(R.id.spinner);
			// Only positions 0 and 1 are checked; a stored value matching neither leaves the
			// spinner's current selection unchanged, while a match at position 1 selects it.
			for (int i = 0; i < 2; i++) {
				final Object item = spinner.getItemAtPosition(i);
				if (stringAnrede.equals(item)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
}
