package de.velvario.app.gui;

import android.support.v4.app.Fragment;

/**
 * Base of shop screens that are no form step, such as the captcha screen. Unlike
 * AbstractStepFragment it leaves the lifecycle to its subclasses.
 */
public abstract class ShopFragment extends Fragment {

	/**
	 * The hosting activity as ShopHost; throws IllegalArgumentException when it is none.
	 */
	protected final ShopHost getShopHost() {
		// Call only while attached. getActivity() is null before onAttach and after onDetach.
		return ShopHost.Util.asHost(getActivity());
	}

}
