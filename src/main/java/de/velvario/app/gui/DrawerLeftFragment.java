/*
 * Left drawer that lists navigation entries and forwards each tap to the hosting activity through
 * DrawerHost. onAttach rejects any activity that does not implement DrawerHost, so the click
 * listener can cast getActivity() without checking.
 */
package de.velvario.app.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velvario.app.R;
import de.velvario.app.gui.utils.DrawerLeftListAdapter;

/** Left navigation drawer. */
public class DrawerLeftFragment extends Fragment {

	private class DrawerLeftOnClickListener implements AdapterView.OnItemClickListener {

		private DrawerHost getHost() {
			return (DrawerHost) getActivity();
		}

		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view,
				final int position, final long id) {
			// Position is the tapped row index, e.g. the second row, position 1, calls showAgb;
			// rows beyond index 3 match no case and do nothing.
			switch (position) {
			case 0:
				getHost().showMap();
				break;
			case 1:
				getHost().showAgb();
				break;
			case 2:
				getHost().showRating();
				break;
			case 3:
				getHost().showShop();
				break;
			}
		}

	}

	private ListView mListView;

	@Override
	public void onAttach(final Activity activity) {
		// Throwing before super.onAttach stops attaching to a host that cannot handle the drawer
		// items.
		if (!(activity instanceof DrawerHost)) {
			throw new IllegalArgumentException(activity + " does not implement "
					+ DrawerHost.class.getSimpleName());
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_drawer_left, container, false);
		mListView = (ListView) view.findViewById(R.id.drawer_left_lv_navigation);
		mListView.setAdapter(new DrawerLeftListAdapter(getActivity()));
		mListView.setOnItemClickListener(new DrawerLeftOnClickListener());
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the listener once the view is torn down, so the old list no longer forwards taps
		// to the host.
		mListView.setOnItemClickListener(null);
	}

}
