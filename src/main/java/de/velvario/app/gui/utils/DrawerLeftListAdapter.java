/*
 * Builds the rows of the left navigation drawer from resources. The constructor reads
 * `R.array.navigation_array` once, and each of its items names a further string array: slot 0
 * holds a drawable name and slot 1 holds the label. `getView` reuses or inflates a row, then fills
 * in the icon, the text and the text colour for that position. Nothing is cached between calls
 * except the parsed arrays.
 */
package de.velvario.app.gui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velvario.app.R;

public class DrawerLeftListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * One row per navigation item, holding `{drawable name, label}`; a slot stays null when its
     * item has no resource id.
     */
    private final String[][] mArrayNavigation;

    public DrawerLeftListAdapter(Context context) {
    	mContext = context;
    	
    	// Create a multi-dimensional array of navigation items and its icons
    	TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.navigation_array);
    	int n = typedArray.length();
    	mArrayNavigation = new String[n][];
    	for (int i = 0; i < n; ++i) {
    	    // `getResourceId` returns the default 0 when the item is not a resource reference, so
    	    // the `id > 0` check skips such items.
    	    int id = typedArray.getResourceId(i, 0);
    	    if (id > 0) { 
    	    	mArrayNavigation[i] = mContext.getResources().getStringArray(id);
    	    }
    	}
    	// Releases the TypedArray once all ids are read; it must not be touched after this call.
    	typedArray.recycle();
    }

    @Override
    public int getCount() {
        return mArrayNavigation.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the row's string array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = initView(convertView, parent);
        return assignData(position, convertView);
    }

    private View assignData(int position, View view) {
    	
    	// Apply icon
        ImageView iv = (ImageView) view.findViewById(R.id.listitem_drawer_left_iv_icon);
        Resources resources = mContext.getResources();
        // The drawable is looked up by name at runtime, and `getIdentifier` yields 0 when the
        // package has no drawable of that name.
        final int resourceId = resources.getIdentifier(mArrayNavigation[position][0], "drawable",
        		mContext.getPackageName());
        iv.setImageResource(resourceId);
        
        // Apply text
        TextView tv = (TextView) view.findViewById(R.id.listitem_drawer_left_tv_name);
        tv.setText(mArrayNavigation[position][1]);
        
        // Change color for last item
        if (position == getCount() - 1) {
        	// With 5 items, only position 4 gets the primary colour.
        	tv.setTextColor(mContext.getResources().getColor(R.color.velvario_primary));
        } else {
        	// White is set explicitly because a recycled row may still carry the primary colour
        	// from the last position.
        	tv.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        
        return view;
    }

	private View initView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in; `attachToRoot` is false
            // because the adapter view adds the row itself.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_drawer_left, parent, false);
        }
        return convertView;
    }
}
