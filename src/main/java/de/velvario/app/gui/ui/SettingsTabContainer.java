/*
 * Builds a vertical layout with a row of equal-width header labels above a frame that stacks all
 * pages. Tapping a header selects it: that header gets the primary colour, the others dark grey,
 * and only its page stays visible. Pages may arrive after construction through setView, which
 * reapplies the current selection.
 */
package de.velvario.app.gui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velvario.app.R;

/**
 * The right drawer's tabs: a row of headers (POIs at 0, filter at 1) above the pages, of which
 * the one whose header was tapped last is shown, the first one at the start.
 */
public class SettingsTabContainer extends LinearLayout {

	private static final int[] HEADER_TEXTS = { R.string.settings_tab_pois,
			R.string.settings_tab_filter };

	/**
	 * Both arrays are sized by HEADER_TEXTS, so any position given to setView must be below that
	 * count or the array access throws.
	 */
	private final TextView[] mHeaders = new TextView[HEADER_TEXTS.length];
	private final View[] mPages = new View[HEADER_TEXTS.length];
	private final FrameLayout mPageContainer;
	private int mSelected;

	public SettingsTabContainer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		final LinearLayout headerRow = new LinearLayout(context);
		final int padding = new PixelUtil(context).dpToPx(10);
		for (int i = 0; i < HEADER_TEXTS.length; i++) {
			// The listener needs a final copy of the loop index.
			final int position = i;
			final TextView header = new TextView(context);
			header.setText(HEADER_TEXTS[i]);
			header.setGravity(Gravity.CENTER);
			header.setPadding(padding, padding, padding, padding);
			header.setTextColor(getResources().getColor(R.color.white));
			header.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					select(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly among the headers.
			headerRow.addView(header, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			mHeaders[i] = header;
		}
		addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mPageContainer = new FrameLayout(context);
		addView(mPageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// No page exists yet here, so this only colours the headers; setView later sets each
		// page's visibility.
		select(0);
	}

	/**
	 * Puts the page under the header at the position, replacing an earlier page there.
	 */
	public void setView(final View page, final int position) {
		if (mPages[position] != null) {
			mPageContainer.removeView(mPages[position]);
		}
		mPages[position] = page;
		mPageContainer.addView(page, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Without this, a newly added page would stay visible over the selected one.
		select(mSelected);
	}

	private void select(final int position) {
		mSelected = position;
		for (int i = 0; i < mHeaders.length; i++) {
			final boolean selected = i == position;
			mHeaders[i].setBackgroundResource(selected ? R.color.velvario_primary
					: R.color.dark_grey);
			if (mPages[i] != null) {
				mPages[i].setVisibility(selected ? VISIBLE : GONE);
			}
		}
	}

}
