package de.velvario.app.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.MapFragment;
import de.velvario.app.gui.model.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter class for map search suggestions.
 */
public class MapSearchAdapter extends ArrayAdapter<String>
		implements Filterable {

	/**
	 * Holds the layout parts of an item.
	 */
	public static class ViewHolder {
		public TextView title;
	}

	private static final String LOGTAG = DebugVelvario.mkTag(MapSearchAdapter.class);

	private final LayoutInflater mInflater;
	private List<Address> mValues;
	private List<String> mStringValues;

	private Geocoder mGeocoder;
	private LatLngBounds mLatLngBounds;

	private MapFragment mMapFragment;

	public MapSearchAdapter(Context context, MapFragment mapFragment) {
		super(context, 0);
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mGeocoder = new Geocoder();
		mMapFragment = mapFragment;
	}

	/**
	 * Store the visible bounds.
	 */
	public void setLatLngBounds(LatLngBounds latLngBounds) {
		mLatLngBounds = latLngBounds;
	}

	/**
	 * Get the Address at the given position.
	 */
	public Address getAddressItem(int position) {
		return mValues.get(position);
	}

	@Override
	public int getCount() {
		// mStringValues is null until the first filtering pass, so this throws if the list is
		// drawn before any search.
		return mStringValues.size();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The lists are swapped here, on the UI thread that draws the rows.
				if (results != null && results.values != null) {
					mValues = (List<Address>) results.values;
					mStringValues = addressesToString(mValues);
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// performFiltering runs on a worker thread, which allows the blocking network call
				// here.
				if (constraint != null) {
					// The visible area is read directly from the fragment; the bounds set through
					// setLatLngBounds are not used.
					List<Address> addressList = mGeocoder.getAddressesFromString(
							constraint.toString(), mMapFragment.getVisibleArea());

					// Filter addresses that should not be shown
					List<Address> values = filterAddresses(addressList);

					filterResults.values = values;
					filterResults.count = values.size();
				}
				return filterResults;
			}
		};
		return filter;
	}

	@Override
	public String getItem(int position) {
		return mStringValues.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// reuse views
		if (convertView == null) {
			holder = new ViewHolder();
			// inflate the layout
			convertView = mInflater.inflate(R.layout.map_search_item, parent, false);

			// set up the ViewHolder
			holder.title = (TextView) convertView.findViewById(R.id.map_search_item_tv);
			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			// holder already exists, re-use it
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows are drawn from mValues, which must stay the same length as mStringValues.
		Address address = mValues.get(position);
		// display the place name
		holder.title.setText(address.getFormattedAddressShort());
		return convertView;
	}

	/**
	 * Extract all address information.
	 */
	private final List<String> addressesToString(List<Address> addresses) {
		List<String> values = new ArrayList<String>();

		for (Address address : addresses) {
			values.add(address.getFormattedAddressShort());
		}
		return values;
	}

	/**
	 * Keep only addresses that have a first-level administrative area.
	 */
	private List<Address> filterAddresses(List<Address> addressList) {
		List<Address> filteredList = new ArrayList<Address>();	
		for (Address address : addressList) {
			// Only results that have an "administrative_area_level_1" component are shown as
			// suggestions.
			if (address.hasAdministrativeArea("administrative_area_level_1")) {
				filteredList.add(address);
			}
		}
		return filteredList;
	}

}
