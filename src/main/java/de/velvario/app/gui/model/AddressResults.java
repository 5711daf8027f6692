package de.velvario.app.gui.model;

import java.util.List;

/**
 * The geocoding answer as Gson reads it: the list under "results" (empty for ZERO_RESULTS).
 */
public class AddressResults {

	/**
	 * Gson leaves this null when the answer has no "results" key.
	 */
	private List<Address> results;

	public List<Address> getResults() {
		return results;
	}

}
