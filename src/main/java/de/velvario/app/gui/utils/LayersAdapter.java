/*
 * Lists the entries of a map as checkbox rows, where each key is a preference key and each value
 * is the label shown. The checked state is read from shared preferences, and a key with no stored
 * value counts as checked. Toggling a box writes the new boolean under that row's key. A single
 * listener, the adapter itself, serves all rows and finds the row through the checkbox tag.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.velvario.app.R;

import java.util.Map;

public class LayersAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	private final Context mContext;
	private final String[] mValues;
	private final Map<String, String> mMap;
	private final SharedPreferences mSharedPreferences;
	
	public LayersAdapter(Context context, Map<String, String> map) {
		mContext = context;
		mMap = map;
		// The keys are copied once, in the map's iteration order, and positions index into this
		// array; keys added to the map later are not shown.
		mValues = map.keySet().toArray(new String[map.size()]);
		mSharedPreferences = mContext.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return mValues.length;
	}

	@Override
	public Object getItem(int i) {
		// Returns the label (the map value) rather than the preference key.
		return mMap.get(mValues[i]);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	static class ViewHolder {
		public TextView text;
		public CheckBox checkBox;
	}	

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;

		// reuse views
		if (rowView == null) {
			// The holder is created only when a row is inflated; recycled rows reach theirs
			// through the tag.
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.layers_item, parent, false);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.layers_item_name);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.layers_item_checkbox);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.text.setText(mMap.get(mValues[position]));
		// detach the listener so restoring the stored state doesn't trigger it
		holder.checkBox.setOnCheckedChangeListener(null);
		// The default of true shows a layer as enabled until the user unchecks it.
		holder.checkBox.setChecked(mSharedPreferences.getBoolean(mValues[position], true));
		holder.checkBox.setOnCheckedChangeListener(this);
		// The tag is reset on every bind because a recycled checkbox may have served another
		// position.
		holder.checkBox.setTag(position);
		return rowView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position from the tag selects the key, and `commit` writes the value synchronously.
		final Integer i = (Integer) buttonView.getTag();
		mSharedPreferences.edit().putBoolean(mValues[i],isChecked).commit();	
	}

}
