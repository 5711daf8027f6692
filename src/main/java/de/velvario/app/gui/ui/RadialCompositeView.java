/*
 * One pager page showing a single feature aspect: a header, the radial chart, a vertical list of
 * attribute labels and a footer whose text and background follow the aspect's index rating. init
 * inflates the container and wires the chart's icon click, which shows or hides the expandable
 * footer and passes the chart's expanded state to the owning adapter so every page follows it.
 * setAspect must run after init, because it fills the views that init looked up. Touches are
 * reported to a dismiss listener.
 */
package de.velvario.app.gui.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.parser.FeatureAspect;
import de.velvario.app.gui.parser.FeatureAspect.AspectAttribute;
import de.velvario.app.gui.utils.SettingsUtils;
import de.velvario.app.gui.utils.StringUtils;

/**
 * Custom composite view for the ViewPager in the MainActivity
 * 
 */
public class RadialCompositeView extends FrameLayout {

    /**
     * This field and the other view fields are assigned in init, which every constructor calls
     * before anything else can use them.
     */
    private TextView mHeader;
    private LinearLayout mAspectContainer;
    private LinearLayout mContainer;
    private RadialView mRadialView;
    private TextView mFooter;
    private LayoutInflater mInflater;
    private OnDismissListener mOnDismissListener;
    private StringUtils mStringFormatter;
    private PixelUtil mPixelUtil;
    private LinearLayout mFooterLinearLayout;
    /**
     * Set only by the adapter constructor and left null when the view is inflated from XML; the
     * icon click handler calls into it.
     */
    private RadialPagerAdapter mRadialPagerAdapter;
    private View mExpandable;
    private static boolean expanded = false;
    public static final String TAG = DebugVelvario
            .mkTag(RadialCompositeView.class);

    /**
     * Used by the adapter, which needs the back reference so that expanding one page expands all
     * of them.
     */
    public RadialCompositeView(Context context, RadialPagerAdapter adapter) {
        super(context);
        mRadialPagerAdapter = adapter;
        init();
    }

    public RadialCompositeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadialCompositeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RadialView getRadialView() {
        return mRadialView;
    }

    /**
     * Notifies the dismiss listener on any touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches this view notifies the listener. Returning false leaves the
        // touch unconsumed, so after a down event the rest of that gesture goes elsewhere.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
        return false;
    }

    /**
     * Sets the RadialInformationView attributes
     * 
     * @param aspect
     *            the {@link FeatureAspect} to display
     */
    public void setAspect(FeatureAspect aspect) {
        // Labels from a previously shown aspect are cleared first, because pages are reused for
        // new aspects.
        mAspectContainer.removeAllViews();
        setHeader(aspect.getTitle());
        // This footer text may be replaced below when no filter is active.
        setFooter(resolveIndexRatingString(aspect.getIndexRating()));
        double indexRating = aspect.getIndexRating();

        for (AspectAttribute attribute : aspect.getAttributes()) {
            // The complement entry is left out of the list, though the radial view still receives
            // the whole aspect.
            if (!attribute.getUserText().equals("SIM_INDEX_COMPLEMENT")) {
                addSegment(attribute);
            }
        }

        // With an active filter the footer background reflects the rating. Without one, the rating
        // text is overwritten by the no-filter message on the plain background.
        if (SettingsUtils.isFilterActive(getContext())) {
            mFooterLinearLayout.setBackgroundResource(resolveIndexRatingDrawableResource(aspect
                    .getIndexRating()));
        } else {
            setFooter(getContext().getString(R.string.no_filter));
            mFooter.setTextColor(getResources().getColor(R.color.white));
            mFooterLinearLayout.setBackgroundResource(R.drawable.velvario_lower_radial_bg);
        }

        mRadialView.setAspect(aspect);
    }

    /**
     * Expands or collapses the radial view and the expandable footer area
     * 
     * @param expand
     */
    public void setExpanded(boolean expand) {
        mRadialView.setExpanded(expand);
        mRadialView.invalidate();

        // Hides or shows the footer area along with the chart, matching what the icon click does.
        mExpandable.setVisibility(expand ? View.VISIBLE : View.GONE);
        invalidate();
    }

    /**
     * Registers a callback to be invoked when the page that is currently in the
     * viewport is explicitly dismissed by the user.
     * 
     * @param listener
     *            The callback that will be run
     */
    public final void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Called when page explicitly dismiss listener.
     * 
     */
    public interface OnDismissListener {

        public void onDismiss();

    }

    /**
     * Adds a view for this path attribute to the view container
     * 
     * @param attribute
     *            to display
     */
    protected final void addSegment(final AspectAttribute attribute) {
        // Inflated without a parent, so the layout's own root parameters are dropped and
        // WRAP_CONTENT parameters are supplied in addView.
        TextView label = (TextView) mInflater.inflate(
                R.layout.radial_composite_entry, null, true);
        label.setText(format(attribute));
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // A marquee only scrolls on a single-line, focused view, hence the focus flags. A repeat
        // limit of -1 keeps it scrolling without end.
        label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        label.setSingleLine();
        label.setFocusable(true);
        label.setFocusableInTouchMode(true);
        // The width is fixed at 220 dp, converted through the display's x density, so longer text
        // scrolls instead of wrapping.
        label.setWidth(mPixelUtil.dpToPx(220));
        label.setMarqueeRepeatLimit(-1);
        label.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toast shows the raw value, not the formatted percentage from the label.
                Toast.makeText(
                        getContext(),
                        attribute.getUserText().concat(" : ")
                                .concat(attribute.getValue()),
                        Toast.LENGTH_SHORT).show();
            }
        });
        mAspectContainer.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates the display text for a single path attribute
     * 
     * @param attribute
     *            the attribute to format
     */
    protected final String format(final AspectAttribute attribute) {
        double value;

        final String key, result;

        key = attribute.getKey();
        value = parseAttribute(attribute);

        // These four keys show a resolved name followed by the attribute's user text instead of a
        // number.
        if (key.equals("sch_int") || key.equals("aer_int")
                || key.equals("ein_int") || key.equals("bev_int")) {

            result = FeatureAspect.resolveUserText(getContext(), key)
                    .concat(" : ").concat(attribute.getUserText());
        } else {
            if (key.equals("SIM_INDEX")) {
                // SIM_INDEX arrives as a fraction, so 0.73 becomes 73.0 before it is formatted and
                // shown with a percent sign.
                value = value * 100;
            }

            final String rounded = mStringFormatter.formatDouble(String
                    .valueOf(value));
            // An empty formatted value is only logged, and the label still shows the text with an
            // empty number.
            if ("".equals(rounded)) {
                DebugVelvario.elog(TAG, "BAD ATTRIBUTE:" + attribute);
            }
            result = attribute.getUserTextWithoutLineBreaks().trim()
                    .concat(" : ").concat(rounded).concat(" %");
        }

        return result;
    }

    private double parseAttribute(final AspectAttribute attribute) {
        double value;
        try {
            // A value that cannot be parsed is shown as 0 rather than breaking the whole page.
            value = Double.parseDouble(attribute.getValue());
        } catch (NumberFormatException ex) {
            value = 0;
            DebugVelvario.elog(TAG, ex);
        }
        return value;
    }

    /**
     * Updates the {@link RadialCompositeView} footer view
     * 
     * @param footer
     */
    protected final void setFooter(final CharSequence footer) {
        mFooter.setText(footer);
    }

    /**
     * Updates the {@link RadialCompositeView} header view
     * 
     * @param header
     */
    protected final void setHeader(final CharSequence header) {
        mHeader.setText(header);
    }

    /**
     * Initializes the {@link RadialCompositeView} attributes
     */
    private void init() {

        mStringFormatter = new StringUtils();
        mPixelUtil = new PixelUtil(getContext());
        mInflater = LayoutInflater.from(getContext());
        // Inflated without attaching and then added, so the lookups below can search this view's
        // own tree.
        View containerView = mInflater.inflate(
                R.layout.raidal_composite_container, this, false);
        addView(containerView);
        mHeader = (TextView) containerView.findViewById(R.id.radial_header);
        mRadialView = (RadialView) containerView
                .findViewById(R.id.radial_view);

        mAspectContainer = (LinearLayout) findViewById(R.id.aspectContainer);
        mAspectContainer.setOrientation(LinearLayout.VERTICAL);

        mFooter = (TextView) findViewById(R.id.radial_footer);
        mFooterLinearLayout = (LinearLayout) findViewById(R.id.radial_composite_footer_lin_layout);

        // Uses the same id as the footer layout, so expanding and collapsing shows or hides the
        // rated footer.
        mExpandable = findViewById(R.id.radial_composite_footer_lin_layout);
        // Skipped in the layout editor, where the chart's state is not available.
        if (!isInEditMode()) {
            mExpandable
                    .setVisibility(mRadialView.isExpanded() ? View.VISIBLE : View.GONE);
        }

        mRadialView.setOnIconClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                DebugVelvario.vlog(TAG, "onClick()");

                // The chart has already changed its own expanded state by the time this runs, so
                // the footer and the other pages copy that state.
                mExpandable
                        .setVisibility(mRadialView.isExpanded() ? View.VISIBLE : View.GONE);
                mRadialPagerAdapter.setExpanded(mRadialView.isExpanded());
                invalidate();
            }
        });
    }

    /**
     * Resolves the lower rating colour variation based on the double index
     * rating value
     * 
     * @param idxRating
     * @return
     */
    private int resolveIndexRatingDrawableResource(double idxRating) {

        // Picks one of four backgrounds, from the lowest band below RED_THRESHOLD up to the
        // highest at ORANGE_THRESHOLD or above.
        return idxRating < RadialView.RED_THRESHOLD ? R.drawable.velvario_lower_radial_bg_10
                : idxRating < RadialView.DARK_ORANGE_THRESHOLD ? R.drawable.velvario_lower_radial_bg_20
                        : idxRating < RadialView.ORANGE_THRESHOLD ? R.drawable.velvario_lower_radial_bg_30
                                : R.drawable.velvario_lower_radial_bg_40;
    }

    /**
     * Decides whether to display red, orange or green related footer strings
     * 
     * @param idxRating
     * @return
     */
    private String resolveIndexRatingString(double idxRating) {
        // Uses only three bands: values between the red and orange thresholds share the orange
        // text, unlike the four-way background choice.
        return idxRating < RadialView.RED_THRESHOLD ? getContext().getString(
                R.string.radial_red_footer) : idxRating < RadialView.ORANGE_THRESHOLD ? getContext()
                .getString(R.string.radial_organge_footer) : getContext()
                .getString(R.string.radial_green_footer);

    }

}
