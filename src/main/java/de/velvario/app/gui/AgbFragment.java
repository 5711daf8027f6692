/*
 * Shows legal pages in one WebView with a row of tab buttons. Each tab loads the URL stored in its
 * view tag and becomes the only selected button in mButtons. The first tab bound is marked
 * selected when the view is created.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import de.velvario.app.R;

import java.util.ArrayList;
import java.util.List;

/** AGB content. */
public class AgbFragment extends Fragment {
	
	/**
	 * Tabs in bind order, so index 0 is the tab selected on creation; setSelection deselects every
	 * entry, which is why the list must hold exactly the current view's buttons.
	 */
	private final List<Button> mButtons = new ArrayList<Button>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.fragment_agb, container, false);
    	// A view rebuilt from the back stack binds its own buttons.
    	mButtons.clear();
    	
    	final WebView webView = (WebView) view.findViewById(R.id.webView);
    	webView.loadUrl(getString(R.string.agb_agb_url));
    	
    	bindTab(webView, view, R.id.agb_agb_tab);
    	bindTab(webView, view, R.id.agb_imprint_tab);
    	bindTab(webView, view, R.id.agb_privacy_tab);
    	bindTab(webView, view, R.id.agb_licences_tab);
    	
    	setSelection(mButtons.get(0));

        return view;
    }
    
    private void bindTab(final WebView webview, final View view, final int tabId) {
    	final Button tab = (Button) view.findViewById(tabId);
    	tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The tag is turned into a string with String.valueOf, so each tab's tag in the
				// layout must hold the URL it shows.
				webview.loadUrl(String.valueOf(view.getTag()));
				setSelection(tab);
			}
		});
    	mButtons.add(tab);
    }

    /**
     * Clearing every button before selecting one keeps a single tab highlighted, e.g. tapping the
     * privacy tab unselects the AGB tab.
     */
    private void setSelection(final Button btn) {
		for (final Button button : mButtons) {
			button.setSelected(false);
		}
		btn.setSelected(true);
	}

}
