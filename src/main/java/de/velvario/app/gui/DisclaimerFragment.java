package de.velvario.app.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import de.velvario.app.R;

/**
 * This fragment shows the disclaimer for acceptance. User can
 * switch from the start disclaimer to a privacy disclaimer.
 * Only if the user hits "next" on the last page the method
 * onDisclaimerAccepted() on the attached StartActivity will be called.
 */
public class DisclaimerFragment extends Fragment {
	
	private Button mCancelBtn;
	private TextView mPromptTv;
	/**
	 * The first submit tap switches to the privacy page. Only the second tap accepts.
	 */
	private boolean mPrivacyDisclaimerShowing = false;
	private Button mSubmitBtn;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.disclaimer, container, false);
    	
		final WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.loadUrl(getString(R.string.agb_agb_url));
		mSubmitBtn = (Button) view.findViewById(R.id.submit);
		mCancelBtn = (Button) view.findViewById(R.id.cancel);
		mPromptTv = (TextView) view.findViewById(R.id.disclaimer_prompt);

		/* disable long click on the web view */
		webView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes long clicks, so no text selection or context menu appears.
            @Override
            public boolean onLongClick(final View v) {
                return true;
            }
        });
		webView.setLongClickable(false);
		
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (DisclaimerFragment.this.mPrivacyDisclaimerShowing) {
					((StartActivity) getActivity()).onDisclaimerAccepted();
				} else {
					webView.loadUrl(getString(R.string.agb_privacy_url));
					DisclaimerFragment.this.mPrivacyDisclaimerShowing = true;
					mSubmitBtn.setText(R.string.next);
					mPromptTv.setVisibility(View.GONE);
				}
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Cancel finishes the activity without accepting.
				getActivity().finish();
			}
		});

        return view;
    }
}
