/*
 * Shows one row per FilterSetting, each with a label, a seek bar and a value label. A row's slider
 * position is stored in shared preferences under the setting's property name and read back each
 * time the row is built. Dragging only updates the value label and the row's look. Releasing the
 * thumb saves the value, copies it into the FilterSetting and sends the local `FILTER_CHANGED`
 * broadcast. A progress of 0 draws the row as disabled.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import de.velvario.app.R;
import de.velvario.app.gui.model.FilterSetting;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<FilterSetting> mValues;
	/**
	 * This is the same preferences file LayersAdapter opens, so keys from both adapters share one
	 * namespace.
	 */
	private final SharedPreferences mSharedPreferences;
	private boolean active;

	/**
	 * Action of the local broadcast sent after a slider is released.
	 */
	public static final String FILTER_CHANGED = "de.velvario.app.filterChanged";
	public static final String FILTER_KEY = "filters";
	
	public FilterAdapter(Context context, ArrayList<FilterSetting> values) {
		mContext = context;
		mValues = values;
		mSharedPreferences = mContext.getSharedPreferences(SettingsUtils.PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int i) {
		return mValues.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	static class ViewHolder {
		public TextView text;
		public TextView seekBarLabel;
		public SeekBar seekBar;
	}	
	
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row and ignores the recycled view, so the holder built below
		// always belongs to this row.
		View rowView = inflater.inflate(R.layout.filter_item, parent, false);
		
		// Keep the row's views in a ViewHolder attached to the row
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.text = (TextView) rowView.findViewById(R.id.filter_item_label);
    	viewHolder.seekBar = (SeekBar) rowView.findViewById(R.id.filter_item_seekbar);
    	viewHolder.seekBarLabel = (TextView) rowView.findViewById(R.id.filter_item_seekbar_label);
    	rowView.setTag(viewHolder);

    	final FilterSetting setting = mValues.get(position);
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.text.setText(setting.getLabel());
		// Defaults to 0 when nothing is stored, so an untouched filter starts at zero and is shown
		// greyed out.
		int progress = mSharedPreferences.getInt(setting.getPropertyName(), 0);
		// Max is set before progress because SeekBar clamps progress to the current max. With a
		// stored 150 and a slider max of 200, setting progress first under the default max of 100
		// would give 100.
		holder.seekBar.setMax(setting.getSliderMax());
		holder.seekBar.setProgress(progress);

		updateSeekBarLabel(progress, setting, holder);
		
		// Stores the position in the tag so `onStopTrackingTouch` can find the matching setting's
		// preference key.
		holder.seekBar.setTag(position);
		holder.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						final Integer i = (Integer) seekBar.getTag();
						
						// Save the progress in shared preferences and notify all listeners 
						int progress = seekBar.getProgress();
						// Saving happens only on release, not on every drag step, so each gesture
						// produces one synchronous `commit` and one broadcast.
						mSharedPreferences.edit().putInt(
								mValues.get(i).getPropertyName(),
								progress).commit();
						// Keeps the in-memory setting equal to the stored value before listeners
						// are notified.
						setting.setFilterValue(progress);
						onFilterChanged();
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Also fires for the programmatic `setProgress` during binding; here only
						// the label and the enabled look change, and nothing is saved.
						updateSeekBarLabel(progress, setting, holder);
					}
				});
		holder.seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override 
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction(); 
                switch (action) 
                {
                // On touch down the parent is told not to intercept, so a drag on the thumb is not
                // taken over as a scroll of the list.
                case MotionEvent.ACTION_DOWN: 
                    // Disallow the parent to intercept touch events. 
                    v.getParent().requestDisallowInterceptTouchEvent(true); 
                    break; 

                case MotionEvent.ACTION_UP: 
                    // Allow the parent to intercept touch events. 
                    v.getParent().requestDisallowInterceptTouchEvent(false); 
                    break; 
                } 

                // Handle seekbar touch events. 
                v.onTouchEvent(event); 
                // The event has already been passed to the seek bar by `onTouchEvent`, so
                // returning true just consumes it.
                return true; 
            } 
        }); 
		return rowView;
	}

	public void setFilterActive(boolean active) {
		// Rebuilds every row, which rereads each slider value from preferences.
		notifyDataSetChanged();
	}

	/**
	 * Notify all listeners on filter changes via the broadcast receiver mechanism
	 */
	private void onFilterChanged() {
		Intent intent = new Intent();
		intent.setAction(FILTER_CHANGED);
    	// Sent through LocalBroadcastManager, so only receivers registered in this app process get
    	// it.
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	
	}

	private void setRowEnabled(boolean enabled, ViewHolder holder) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    	// Apply color and icon depending on status
    	int color;
    	// Enabled rows use white text and the dark scrubber thumb; disabled rows use dark grey and
    	// the disabled thumb. The thumb is swapped only on API 14 and above, so older devices keep
    	// their default thumb.
    	if (enabled) { 
	        color = mContext.getResources().getColor(R.color.white);
	        if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        	holder.seekBar.setThumb(mContext.getResources().getDrawable(R.drawable.scrubber_control_selector_holo_dark));
	        } 
    	} else { 
    		color = mContext.getResources().getColor(R.color.dark_grey);
    		if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        	holder.seekBar.setThumb(mContext.getResources().getDrawable(R.drawable.scrubber_control_disabled_holo));
	        } 
    	}
		holder.text.setTextColor(color);
		holder.seekBarLabel.setTextColor(color);
	}
	
	private void updateSeekBarLabel(int progress, FilterSetting setting, 
			ViewHolder holder) {
		holder.seekBarLabel.setText(setting.getProgressString(progress));
		// Zero counts as off: a slider at 0 is greyed out, while one at 3 is drawn white.
		setRowEnabled(progress != 0, holder);
	}
}
