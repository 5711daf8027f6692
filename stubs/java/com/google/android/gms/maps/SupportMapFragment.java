// Stands in for Google Play services (no map tiles, nothing fetched): a fragment holding the stand-in map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	/**
	 * Each call makes a new, empty map; getMap() returns it from then on.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMap = new GoogleMap(getActivity());
		return mMap.mView;
	}

	/**
	 * Null before onCreateView.
	 */
	public final GoogleMap getMap() {
		return mMap;
	}
}
