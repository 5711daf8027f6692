/*
 * List adapter that shows one row per POI setting, with a label and a toggle whose checked state
 * is read from and written to the shared preferences file under each setting's key. Any toggle
 * change commits the new value and sends a local broadcast with POI_SETTINGS_CHANGED. That
 * broadcast carries no extras, so receivers must reread the preferences.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.velvario.app.R;
import de.velvario.app.gui.model.POISetting;

import java.util.ArrayList;

public class POISettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	public static final String POI_SETTINGS_CHANGED = "de.velvario.app.poisChanged";

	private final Context mContext;
	private final ArrayList<POISetting> mValues;
	private final SharedPreferences mSharedPreferences;

	public POISettingsAdapter(Context context, ArrayList<POISetting> values) {
		mContext = context;
		mValues = values;
		mSharedPreferences = mContext.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int currentapiVersion = Build.VERSION.SDK_INT;
			ViewHolder viewHolder = new ViewHolder();
			// From API 14 rows use a Switch layout, below it a CheckBox; both are CompoundButton,
			// so the holder and the listener handle them alike.
			if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				rowView = inflater.inflate(R.layout.poi_settings_item_4, parent, false);
				viewHolder.checkBox = (Switch) rowView.findViewById(R.id.poi_item_checkbox);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.checkBox.getLayoutParams();
				// setMargins takes pixels, so this 15 px right margin is not scaled by screen
				// density.
				layoutParams.setMargins(0,0,15,0);
				viewHolder.checkBox.setLayoutParams(layoutParams);
			} else {
				rowView = inflater.inflate(R.layout.poi_settings_item, parent, false);
				viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.poi_item_checkbox);
			}
			viewHolder.text = (TextView) rowView.findViewById(R.id.poi_item_name);
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.text.setText(mValues.get(position).getLabel());

		// The listener is detached before setChecked so that restoring a recycled row's state does
		// not fire onCheckedChanged and write or broadcast a change.
		holder.checkBox.setOnCheckedChangeListener(null);
		// Keys with no stored value count as enabled, the same default
		// SettingsUtils.getPOISettings uses.
		holder.checkBox.setChecked(mSharedPreferences.getBoolean(mValues.get(position).getKey(), true));
		holder.checkBox.setOnCheckedChangeListener(this);
		// The position tag tells the single shared listener which setting the toggled row belongs
		// to.
		holder.checkBox.setTag(position);
		
		return rowView;
	}
	
	static class ViewHolder {
		public CompoundButton checkBox;
		public TextView text;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Integer position = (Integer) buttonView.getTag();
		// commit writes synchronously before the broadcast, so receivers that read the preferences
		// see the new value.
		mSharedPreferences.edit().putBoolean(mValues.get(position).getKey(), isChecked).commit();
		onPOIChanged();
	}

	private void onPOIChanged() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(POI_SETTINGS_CHANGED);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
		bm.sendBroadcast(broadcastIntent);
	}

}
