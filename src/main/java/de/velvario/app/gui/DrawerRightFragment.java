/*
 * Builds the right-hand drawer with a points-of-interest tab and a filter tab inside a
 * SettingsTabContainer, and passes filter changes to the rest of the app as local broadcasts.
 * onCreateView inflates both tabs and lets setupPOIs and setupFilters fill their lists from
 * SettingsUtils and place them in tab slots 0 and 1. It then syncs the filter UI with the stored
 * setting. The filter toggle saves the flag, refreshes the label and visibility, and broadcasts
 * FILTER_CHANGED and FILTER_ACTIVE_CHANGED, while the apply button broadcasts FILTER_APPLIED. The
 * four view fields are shared by setup and refresh code, so refreshFilterActiveLabel works only
 * after onCreateView has run.
 */
package de.velvario.app.gui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.ui.SettingsTabContainer;
import de.velvario.app.gui.utils.FilterAdapter;
import de.velvario.app.gui.utils.LayersAdapter;
import de.velvario.app.gui.utils.POISettingsAdapter;
import de.velvario.app.gui.utils.SettingsUtils;

public class DrawerRightFragment extends Fragment {
    public static final String TAG = DebugVelvario.mkTag(DrawerRightFragment.class);
    /**
     * Action strings for LocalBroadcastManager, so receivers must register for these exact values;
     * this one is sent when the toggle flips, FILTER_APPLIED when the apply button is pressed.
     */
    public static final String FILTER_ACTIVE_CHANGED = "de.velvario.app.filterActiveChanged";
    public static final String FILTER_APPLIED = "de.velvario.app.filterApplied";

    /**
     * Holds a Switch on API 14 and up or a CheckBox below, typed as CompoundButton so the rest of
     * the class handles both alike.
     */
    private CompoundButton mFilterActiveBtn;
    private Button mFilterApplyBtn;
    private TextView mFilterActiveLabel;
    private ListView mFilterList;

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer_right, container, false);

        SettingsTabContainer tabContainer = (SettingsTabContainer) v
                .findViewById(R.id.drawer_right_tab_container);

        View tabPois = inflater.inflate(R.layout.tab_pois, null, false);
        View tabFilter = inflater.inflate(R.layout.tab_filter, null, false);

        // Looked up before setupFilters runs, because that method sets this button's text.
        mFilterApplyBtn = (Button) tabFilter.findViewById(R.id.tab_filter_apply_btn);

        setupPOIs(tabContainer, tabPois);
        setupFilters(tabContainer, tabFilter, inflater);

        mFilterApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFilterAppliedIntent();
            }
        });

        // Must come after setupFilters has assigned the filter fields. The checked listener is
        // already attached, so when the stored flag is on, setChecked(true) fires it: the flag is
        // saved again and both broadcasts go out.
        refreshFilterActiveLabel();

        return v;
    }


    /**
     * Reads the stored flag and mirrors it into the toggle, the label and the visibility of the
     * list and apply button. INVISIBLE keeps their layout space. Calling it before onCreateView
     * meets null fields.
     */
    public void refreshFilterActiveLabel() {
        boolean isFilterActive = SettingsUtils.isFilterActive(getActivity());
        mFilterActiveBtn.setChecked(isFilterActive);
        if (isFilterActive) {
            mFilterActiveLabel.setText(R.string.filter_active);
            mFilterList.setVisibility(View.VISIBLE);
            mFilterApplyBtn.setVisibility(View.VISIBLE);
        } else {
            mFilterActiveLabel.setText(R.string.filter_inactive);
            mFilterList.setVisibility(View.INVISIBLE);
            mFilterApplyBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void onFilterActiveChanged() {
        // activate/deactivate filters
        Intent intent = new Intent();
        intent.setAction(FILTER_ACTIVE_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Broadcasts under FilterAdapter's FILTER_CHANGED action, so listeners for that action also
     * hear of a toggle.
     */
    private void onFilterChanged() {
        Intent intent = new Intent();
        intent.setAction(FilterAdapter.FILTER_CHANGED);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendFilterAppliedIntent() {
        Intent intent = new Intent();
        intent.setAction(FILTER_APPLIED);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void sendIntent() {
        Intent intent = new Intent();
        intent.setAction(FILTER_ACTIVE_CHANGED);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    private void setupFilters(SettingsTabContainer tabContainer, View tabFilter,
                              LayoutInflater inflater) {

        RelativeLayout relativeLayout = (RelativeLayout) tabFilter
                .findViewById(R.id.tab_filter_relative_layout);
        View view;
        // ICE_CREAM_SANDWICH is API 14, the level where Switch became available. Both layouts use
        // the same view ids, so the code after this branch does not depend on the version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Android 4 and up: use a Switch
            view = inflater.inflate(R.layout.filter_enable_item_4, null, false);
            mFilterActiveBtn = (Switch) view.findViewById(R.id.filter_enable_item_checkbox);
        } else {
            // below Android 4, fall back to a checkbox
            view = inflater.inflate(R.layout.filter_enable_item, null, false);
            mFilterActiveBtn = (CheckBox) view.findViewById(R.id.filter_enable_item_checkbox);
        }

        mFilterActiveLabel = (TextView) view.findViewById(R.id.filter_enable_item_name);


        mFilterActiveBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves first so that the refresh that follows reads the new value back from
                // settings. Then FILTER_CHANGED is sent before FILTER_ACTIVE_CHANGED.
                SettingsUtils.setFilterActive(getActivity(), isChecked);
                refreshFilterActiveLabel();
                onFilterChanged();
                onFilterActiveChanged();
            }
        });


        // The toggle row was inflated without a parent, so it is attached here to the tab's
        // relative layout.
        relativeLayout.addView(view);

        mFilterList = (ListView) tabFilter.findViewById(R.id.tab_filter_list_view);

        mFilterApplyBtn.setText("Filter anwenden");

        mFilterList.setAdapter(new FilterAdapter(getActivity(), SettingsUtils
                .getFilterSettings(getActivity())));

        // Filters go in slot 1, next to the POI tab in slot 0.
        tabContainer.setView(tabFilter, 1);
    }

    /**
     * Fills a layers list from SettingsUtils and places that tab in container slot 1.
     */
    private void setupLayers(SettingsTabContainer tabContainer, View tabLayers) {
        ListView layersList = (ListView) tabLayers.findViewById(R.id.tab_layers_list_view);

        layersList.setAdapter(new LayersAdapter(getActivity(), SettingsUtils
                .getLayerSettings(getActivity())));

        tabContainer.setView(tabLayers, 1);
    }

    private void setupPOIs(SettingsTabContainer tabContainer, View tabPois) {
        ListView poisList = (ListView) tabPois.findViewById(R.id.tab_pois_list_view);

        poisList.setAdapter(new POISettingsAdapter(getActivity(), SettingsUtils
                .getPOISettings(getActivity())));

        tabContainer.setView(tabPois, 0);
    }

    /**
     * Formats min and max into drawer_right_format_string and shows the result in the given label.
     */
    private void updateLabel(Integer min, Integer max, TextView rentLabel) {
        String txt = getString(R.string.drawer_right_format_string, min, max);

        rentLabel.setText(txt);
    }
}
