/*
 * Draws a radial chart for one FeatureAspect: a central core showing the aspect's icon, a ring of
 * segments sized by the aspect's normalized attributes with their labels, and a background
 * drawable when expanded. onDraw paints everything into a fresh offscreen bitmap through
 * renderBackground and then renderControl, so the CLEAR paints punch transparent holes in that
 * bitmap before it is copied onto the view. The ring geometry is fixed in init from
 * density-dependent dp sizes. The Runnable started by startBouncing changes alpha and
 * mRadiusFactor, which renderControl reads to pulse the core. Touches inside the core toggle
 * mExpanded, notify the icon listener and switch the core to its pressed look.
 */
package de.velvario.app.gui.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.velvario.app.R;
import de.velvario.app.gui.PolygonColorTable;
import de.velvario.app.gui.parser.FeatureAspect;
import de.velvario.app.gui.parser.FeatureAspect.AspectAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RadialView extends View {

	public static final double ORANGE_THRESHOLD = 0.9;
	public static final double DARK_ORANGE_THRESHOLD = 0.6;
	public static final double RED_THRESHOLD = 0.3;

	private FeatureAspect mAspect;
	private int mBackgroundHeight;
	private Paint[] mBlues;
	private Paint mCircleTextColor;
	private Paint mClearColor;
	private Rect mClipBounds;
	private PolygonColorTable mColorTable;
	private Paint mCorePaintDeselected;
	private Paint mCorePaintOverlay;

	private Paint mCorePaintSelected;
	private boolean mExpanded;
	private float mInnerCoreRadius;
	private float mInnerRingWidth;
	/**
	 * Offset from the latest touch point to the center; its length decides whether the touch hit
	 * the core.
	 */
	private PointF mLastCenterDist;

	private OnClickListener mOnIconClickListener;
	private Paint mOuterBackground;
	private float mOuterRadius;
	private PixelUtil mPixelUtil;
	private RadialSegmentRenderer mSegmentRenderer;

	// ##### animation stuff
	private Handler handler = new Handler();
	private int alpha = 0; // initial alpha value (00-FF)
	private boolean ascending = false; // indicates if the alpha value is
										// growing (true) or decreasing (false)
	private int bounceInterval = 17; // corresponds to approx. 60 FPS
	private int dAlpha = 14; // change of alpha on each iteration step
	private int duration = 7500; // duration complete bouncing effect in ms -
									// after this period *running* is set to
									// false
	private int maxAlpha = 100; // maximum alpha (most opaque)
	// ##### animation stuff end

	private final Rect mCanvasRect = new Rect();

	private static final int MARGIN_BASE = 10;

	/**
	 * Outer ring widths in dp for each screen density bucket; determineOuterRingSize picks one of
	 * them.
	 */
	private static final float OUTER_RING_WIDTH_DP_DEFAULT = 51.7f;
	private static final float OUTER_RING_WIDTH_DP_HIGH = 59.22f;
	private static final float OUTER_RING_WIDTH_DP_XHIGH = 65.80f;
	private static final float OUTER_RING_WIDTH_DP_XXHIGH = 79.90f;
	private static final float RADIUS_BASE_INNER_DP = 37.6f;
	private static final float INNER_RING_WIDTH_DP = 11.75f;

	/**
	 * Reset on every frame by renderControl; it is (0,0) until the first draw.
	 */
	private final PointF mCenter = new PointF();
	private boolean mCenterTouch = false;

	private final RectF mClickBounds = new RectF();

	private int minAlpha = 0;

	private final RectF mInnerRect = new RectF();
	private final RectF mOuterRect = new RectF();

	// pulsating
	private float mRadiusDelta = .6f;
	/**
	 * Step counter for the pulse; the core radius grows by mRadiusFactor * mRadiusDelta px.
	 */
	private float mRadiusFactor = 1.f;
	private boolean running = true; // start with running animation
	private static final float SCALE = 0.47f;

	private long startTime = 0;

	// runs without a timer by reposting this handler at the end of the runnable
	final Runnable mRunnable = new Runnable() {
		// Reposts itself every bounceInterval ms until duration has elapsed. Alpha swings between
		// minAlpha and maxAlpha by dAlpha per step, and the radius factor rises and falls with it.
		public void run() {

			long millis = System.currentTimeMillis();
			// Runs until duration (7500 ms) has passed since startBouncing set startTime, which is
			// about 441 steps at 17 ms each.
			if (millis - startTime < duration) {

				// modify alpha
				if (ascending) {
					alpha += dAlpha;
					++mRadiusFactor;
				} else {
					alpha -= dAlpha;
					--mRadiusFactor;
				}

				// ensure alpha stays within valid bounds
				if (alpha < minAlpha) {
					// Trace from a reset: alpha goes 14, 28 … 98 while the factor goes 2 … 8; then
					// 112 clamps to maxAlpha 100 with factor 9 and the direction turns down.
					// Dropping below minAlpha clamps alpha to 0 and restarts the factor at 1, so
					// the core grows by at most 9 * 0.6 = 5.4 px.
					alpha = minAlpha;
					mRadiusFactor = 1.f;
					ascending = true;
				} else if (alpha > maxAlpha) {
					alpha = maxAlpha;
					ascending = false;
				}
				// invalidate only schedules a redraw; renderControl reads alpha and mRadiusFactor
				// at that point.
				invalidate();
				handler.postDelayed(this, bounceInterval);
			} else {
				stopBouncing();
			}
		}
	};

	public RadialView(Context context) {
		super(context);
		init();
	}

	public RadialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 
	 * @return Pixel size of outer fixed width of ring depending on device dpi
	 */
	private int determineOuterRingSize() {
		// Any density other than high, xhigh and xxhigh falls to the default width.
		PixelUtil pixelUtil = new PixelUtil(getContext());
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int outerRingSize = 0;
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			outerRingSize = pixelUtil.dpToPx(OUTER_RING_WIDTH_DP_HIGH);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			outerRingSize = pixelUtil.dpToPx(OUTER_RING_WIDTH_DP_XHIGH);
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			outerRingSize = pixelUtil.dpToPx(OUTER_RING_WIDTH_DP_XXHIGH);
			break;
		default:
			outerRingSize = pixelUtil.dpToPx(OUTER_RING_WIDTH_DP_DEFAULT);
		}
		return outerRingSize;
	}

	/**
	 * 
	 * @return Pixel height of the object.
	 */
	public final float getPxHeight() {
		// Diameter of the whole outer circle plus one margin; onMeasure adds the background height
		// on top of this.
		return (getInnerRadiusPx() + getInnerRingWidthPx() + determineOuterRingSize()) * 2f
				+ getMarginPx();
	}

	public final boolean isExpanded() {
		return mExpanded;
	}

	@Override
	public boolean onTouchEvent(MotionEvent p_Evt) {
		// Compares the view-relative touch position with the mCenter that renderControl set last.
		mLastCenterDist.x = mCenter.x - p_Evt.getX();
		mLastCenterDist.y = mCenter.y - p_Evt.getY();

		int act = p_Evt.getAction();

		// determine click on center
		boolean lastTouchState = mCenterTouch;
		// Only strictly inside the core does ACTION_UP toggle expansion and notify the listener,
		// and only there does ACTION_DOWN mark the core as pressed; any event outside the core
		// clears the pressed state.
		if (mLastCenterDist.length() < mInnerCoreRadius) {
			if (MotionEvent.ACTION_UP == act) {
				mExpanded = !mExpanded;
				if (null != mOnIconClickListener) {
					mOnIconClickListener.onClick(this);
				}
			} else if (act == MotionEvent.ACTION_DOWN) {
				mCenterTouch = true;
			}
		} else {
			mCenterTouch = false;
		}

		if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			mCenterTouch = false;
		}

		// Redraws only when the pressed state changed, because that state picks the core paint.
		if (mCenterTouch != lastTouchState) {
			invalidate();
		}

		int x = (int) p_Evt.getX();
		int y = (int) p_Evt.getY();

		// The event counts as handled only inside the vertical strip as wide as the outer circle,
		// so touches to either side are not consumed.
		return mClickBounds.contains(x, y);
	}

	public void setAspect(FeatureAspect p_Aspect) {
		mAspect = p_Aspect;

		invalidate();
	}

	public boolean setBackgroundHeight(final int p_BackgroundHeight) {
		// Reports whether the height changed; no new layout is requested here, so callers use the
		// result to decide.
		boolean changed = p_BackgroundHeight != mBackgroundHeight;

		if (changed) {
			mBackgroundHeight = p_BackgroundHeight;
		}
		return changed;

	}

	public final void setExpanded(final boolean p_Expanded) {
		mExpanded = p_Expanded;
	}

	public final void setOnIconClickListener(final OnClickListener p_Listener) {
		mOnIconClickListener = p_Listener;
	}

	public void startBouncing() {
		startTime = System.currentTimeMillis(); // reset start time for bouncing
		running = true;
		handler.removeCallbacks(mRunnable); // clear old callback entries
		handler.postDelayed(mRunnable, bounceInterval); // start new iteration
															// of bouncing with
															// bounceInterval
	}

	public void stopBouncing() {
		// stop animation: reset values and call removeCallbacks(mRunnable) to
		// avoid pending jobs
		alpha = minAlpha;
		// Redraws so the core returns to its plain look; running set to false makes renderControl
		// skip the pulsing branch.
		invalidate();
		running = false;
		handler.removeCallbacks(mRunnable);
	}

	protected final int getInnerRadiusPx() {
		return mPixelUtil.dpToPx(RADIUS_BASE_INNER_DP);
	}

	protected final float getInnerRingWidthPx() {
		return mPixelUtil.dpToPx(INNER_RING_WIDTH_DP);
	}

	protected final float getMarginPx() {
		return mPixelUtil.dpToPx(MARGIN_BASE);
	}

	@Override
	protected void onDraw(Canvas p_C) {

		// Nothing is drawn when the clip is empty.
		if (p_C.getClipBounds(mCanvasRect)) {

			initColors(mCanvasRect);

			// A new bitmap the size of the canvas is made each frame; pixels erased by CLEAR
			// paints stay transparent and leave the view canvas untouched when the bitmap is drawn
			// onto it.
			Bitmap navigationBackground = Bitmap.createBitmap(p_C.getWidth(),
					p_C.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas intermediate = new Canvas(navigationBackground);

			// Background first, so that renderControl's clearing and segments land on top of it.
			renderBackground(intermediate);
			renderControl(intermediate);

			p_C.drawBitmap(navigationBackground, 0, 0, null);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height comes only from the ring geometry and ignores the height spec; width follows the
		// parent's spec.
		final int DESIRED_HEIGHT = (int) getPxHeight();

		final int MEASURED_WIDTH = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);

		setMeasuredDimension(MEASURED_WIDTH, DESIRED_HEIGHT
				+ mBackgroundHeight);
	}

	private int applyAlpha(final int p_Alpha, final int p_Rgb) {
		// Puts the alpha byte in the top 8 bits; with p_Rgb limited to 24 bits, as at its call
		// site, the XOR acts as an OR, e.g. 255 with 0x123456 gives 0xFF123456.
		return (p_Alpha << 24) ^ p_Rgb;
	}

	private void drawIcon(Canvas p_C) {
		// The icon is inset 12 dp from each side of the core's bounding square.
		final int padding = mPixelUtil.dpToPx(12);

		Drawable icon = mAspect.resolveDrawable(getContext());

		p_C.save();
		// mInnerRect is centered on the origin, so translating to mCenter places the icon over the
		// core.
		p_C.translate(mCenter.x, mCenter.y);
		icon.setBounds((int) mInnerRect.left + padding,
				(int) mInnerRect.top + padding,
				(int) mInnerRect.right - padding,
				(int) mInnerRect.bottom - padding);
		icon.draw(p_C);

		p_C.restore();
	}

	private void init() {
		// In a layout editor the view gets a sample aspect with three EW attributes and the
		// expanded state, so the preview has something to draw.
		if (isInEditMode()) {
			mAspect = new FeatureAspect();
			mAspect.setIndexRating(1.0);

			Set<FeatureAspect.AspectAttribute> atts = mAspect.getAttributes();
			atts.add(new FeatureAspect.AspectAttribute(
					FeatureAspect.AspectKeys.EW.getSettingsKey(), 0.2, "20"));

			atts.add(new FeatureAspect.AspectAttribute(
					FeatureAspect.AspectKeys.EW.getSettingsKey(), 0.5, "50"));

			atts.add(new FeatureAspect.AspectAttribute(
					FeatureAspect.AspectKeys.EW.getSettingsKey(), 0.3, "30"));

			setExpanded(true);
		}

		mPixelUtil = new PixelUtil(getContext());

		mSegmentRenderer = new RadialSegmentRenderer(getContext());

		this.setClickable(true);

		mInnerCoreRadius = getInnerRadiusPx();
		float outerSize = determineOuterRingSize();
		mInnerRingWidth = getInnerRingWidthPx();
		// Outer radius stacks the core, the inner ring and the density-dependent outer ring.
		mOuterRadius = mInnerCoreRadius + mInnerRingWidth + outerSize;

		mLastCenterDist = new PointF();

		// mCenter is still (0,0) at this point, so both rects are centered on the origin;
		// renderControl and drawIcon add the real center later.
		mkRadiusQuad(mOuterRect, mOuterRadius, mCenter.x, mCenter.y);
		mkRadiusQuad(mInnerRect, mInnerCoreRadius, mCenter.x, mCenter.y);
	}

	private void initColors(final Rect p_ClipBounds) {
		// Paints are rebuilt only when the clip bounds change, because the gradients run from 0 to
		// the clip bottom; the second call each frame, from renderControl, finds equal bounds and
		// does nothing.
		boolean update = mClipBounds == null || !mClipBounds.equals(p_ClipBounds);

		if (update) {
			mClearColor = new Paint();
			mClearColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			// A copy, because onDraw passes the same mCanvasRect each time.
			mClipBounds = new Rect(p_ClipBounds);

			mOuterBackground = mkPaint(R.color.radial_transparent_gray);

			// Vertical gradient from white at the top to a fixed opaque color at the clip bottom.
			mCorePaintDeselected = mkPaint(Color.WHITE, 0xFF888888, 0,
					p_ClipBounds.bottom);

			mCorePaintSelected = mkPaint(R.color.white);

			mCorePaintOverlay = mkPaint(Color.WHITE, 0xFF444444, 0,
					p_ClipBounds.bottom);

			mCircleTextColor = new Paint();
			mCircleTextColor.setColor(Color.WHITE);
			PixelUtil pixelUtil = new PixelUtil(getContext());
			mCircleTextColor.setTextSize(pixelUtil.dpToPx(9));
			mCircleTextColor.setAntiAlias(true);
			mCircleTextColor.setSubpixelText(true);
			mCircleTextColor.setTypeface(Typeface.DEFAULT_BOLD);

			// Five segment colors that renderControl cycles through for attributes without a color
			// of their own.
			mBlues = new Paint[5];
			mBlues[0] = mkPaint(R.color.radial_segment_blue_1);
			mBlues[1] = mkPaint(R.color.radial_segment_blue_2);
			mBlues[2] = mkPaint(R.color.radial_segment_blue_3);
			mBlues[3] = mkPaint(R.color.radial_segment_blue_4);
			mBlues[4] = mkPaint(R.color.radial_segment_blue_5);

		}
	}

	private Paint mkPaint(final int p_ColorId) {
		Paint pt = new Paint();
		pt.setColor(getResources().getColor(p_ColorId));
		pt.setAntiAlias(true);
		pt.setSubpixelText(true);
		return pt;
	}

	private Paint mkPaint(final int p_StartColor, final int p_EndColor,
			final int p_Start, final int p_Bottom) {
		Paint pt = new Paint();
		// CLAMP repeats the end colors above p_Start and below p_Bottom.
		LinearGradient grad = new LinearGradient(0, p_Start, 0, p_Bottom,
				p_StartColor, p_EndColor, Shader.TileMode.CLAMP);
		pt.setShader(grad);
		pt.setAntiAlias(true);
		pt.setSubpixelText(true);

		return pt;
	}

	private RectF mkRadiusQuad(RectF p_Rect, final float p_Rad,
			final float p_X, final float p_Y) {
		// Fills the given rect in place and returns it, bounding a circle of radius p_Rad around
		// (p_X, p_Y).
		p_Rect.set(p_X - p_Rad, p_Y - p_Rad, p_X + p_Rad, p_Y + p_Rad);

		return p_Rect;
	}

	private void renderBackground(Canvas p_C) {
		// draw background only in expanded mode
		if (mExpanded) {
			// draw background
			Resources resources = getContext().getResources();

			Drawable radialBg = resources
					.getDrawable(R.drawable.velvario_upper_radial_bg);
			// The drawable is stretched over the whole view.
			radialBg.setBounds(0, 0, getWidth(), getHeight());

			radialBg.draw(p_C);
		}
	}

	private void renderControl(Canvas p_C) {
		// The center is recomputed from the current size on every frame; onTouchEvent and drawIcon
		// read it afterwards.
		mCenter.set(getWidth() / 2, getHeight() / 2);

		// mOuterRect is origin-centered, so adding mCenter.x gives the circle's left and right
		// edges in view coordinates; the strip spans the full height.
		mClickBounds.set(mOuterRect.left + mCenter.x,
				0, mOuterRect.right + mCenter.x,
				p_C.getHeight());

		initColors(mCanvasRect);

		// Erases everything above the center line, including the top half of the background that
		// was just drawn.
		p_C.drawRect(0, 0, p_C.getWidth(), mCenter.y, mClearColor);

		// resetAmount must run before the loop so that the first segment starts at the top.
		mSegmentRenderer.setCenter(mCenter).setTextPaint(mCircleTextColor)
				.setOuterPaint(mOuterBackground).resetAmount()
				.setOuterRadius(mOuterRadius)
				.setInnerRadius(mInnerCoreRadius + mInnerRingWidth);

		int color = 0;
		Set<AspectAttribute> normalizedAtts = FeatureAspect.AspectAttribute
				.normalize(mAspect.getAttributes(), 0.05);
		List<Float> angleDat = new ArrayList<Float>();

		float next = 0.f;
		for (AspectAttribute a : normalizedAtts) {
			// these keys always span a full segment
			if (a.getKey().equals("sch_int") || a.getKey().equals("aer_int")
					|| a.getKey().equals("ein_int")
					|| a.getKey().equals("bev_int")) {
				// An amount of 1 becomes a 360 degree sweep in addAmount.
				next = 1.f;
			} else {
				next = (float) a.getDoubleValue();
			}

			// addAmount returns the one shared renderer, so each segment's paints and angles
			// replace those of the previous segment.
			RadialSegmentRenderer radial = mSegmentRenderer.addAmount(next);

			if (a.getKey().equals("SIM_INDEX")) {
				// The attribute's value string is parsed as a double and mapped to a color through
				// a new color table.
				mColorTable = new PolygonColorTable(getContext());

				int segColor = mColorTable
						.getColor(Double.parseDouble(a.getValue()));

				Paint simIndexPaint = new Paint();
				simIndexPaint.setAntiAlias(true);
				simIndexPaint.setSubpixelText(true);
				simIndexPaint.setColor(segColor);

				radial.setInnerPaint(simIndexPaint);
				float angle = radial.renderTo(p_C, null);
				angleDat.add(angle);
			} else if (a.getKey().equals("SIM_INDEX_COMPLEMENT")) {

				Paint complementPaint = new Paint();
				complementPaint.setAntiAlias(true);
				complementPaint.setSubpixelText(true);

				// A value of exactly 1.0 turns the inner part red; otherwise the light gray
				// resource is made fully opaque by replacing its alpha byte with 255.
				if (Double.parseDouble(a.getValue()) == 1.0) {
					complementPaint.setColor(Color.RED);
				} else {
					complementPaint.setColor(applyAlpha(255,
							getResources().getColor(R.color.radial_transparent_light_gray2) & 0xFFFFFF));
				}
				radial.setInnerPaint(complementPaint);
				// Passing the color id makes the outer band use that resource color instead of
				// mOuterBackground.
				float angle = radial.renderTo(p_C,
						R.color.radial_transparent_light_gray2);
				angleDat.add(angle);
			} else {
				// Regular attributes cycle through the five blues, e.g. the sixth one reuses
				// mBlues[0].
				radial.setInnerPaint(mBlues[color++ % mBlues.length]);
				float angle = radial.renderTo(p_C, null);
				angleDat.add(angle);
			}
		}

		// Labels are drawn in a second pass after all arcs, so later wedges and their erased gaps
		// cannot cover earlier labels. currentIndex advances for every attribute, including
		// unlabeled ones, to stay aligned with angleDat, so both loops must visit the set in the
		// same order.
		int currentIndex = 0;
		for (AspectAttribute a : normalizedAtts) {
			if (!a.getKey().equals("SIM_INDEX_COMPLEMENT") && !a.getKey()
					                                                    .equals("misc")) {
				mSegmentRenderer.setText(a.getUserTextString(getContext()));
				mSegmentRenderer.renderText(p_C, angleDat.get(currentIndex));
			}
			currentIndex++;
		}

		// A pressed core is drawn with the selected paint and ends the pulse.
		if (mCenterTouch) {
			p_C.drawCircle(mCenter.x, mCenter.y, mInnerCoreRadius,
					mCorePaintSelected);
			stopBouncing();
		} else if (running) { // bouncing mode
			// draw pulsating circle depending on current timer

			p_C.drawCircle(mCenter.x, mCenter.y,
					mInnerCoreRadius + mRadiusFactor * mRadiusDelta,
					mCorePaintDeselected);
			// The overlay carries the animation's current alpha over the gradient circle; both are
			// enlarged by the pulse.
			mCorePaintOverlay.setAlpha(alpha);
			p_C.drawCircle(mCenter.x, mCenter.y,
					mInnerCoreRadius + mRadiusFactor * mRadiusDelta,
					mCorePaintOverlay);
		} else {
			p_C.drawCircle(mCenter.x, mCenter.y, mInnerCoreRadius,
					mCorePaintDeselected);
		}

		// The icon is drawn last so that it sits on top of the core.
		drawIcon(p_C);

	}

}
