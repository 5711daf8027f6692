/*
 * Shows the help screen and, when its onboarding box is tapped, asks the hosting activity to show
 * onboarding.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velvario.app.R;

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help, container, false);


        View onBoardingBox = v.findViewById(R.id.help_onboarding_box);


        // The host activity must implement DrawerHost; otherwise the cast throws
        // ClassCastException on the first tap, not when the view is created.
        onBoardingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrawerHost) getActivity()).showOnboarding();

            }
        });

        return v;
    }



}
