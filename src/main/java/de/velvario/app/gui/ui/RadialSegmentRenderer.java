/*
 * Draws one ring segment of a radial chart at a time. Callers chain setters for the center, radii
 * and paints, call resetAmount once, and then call addAmount with a fraction before each renderTo,
 * so consecutive segments sit edge to edge clockwise from the top. renderTo paints the wedge, cuts
 * a thin transparent gap along both of its edges and returns the segment's middle angle, which
 * renderText later uses to place the label. mStartAngle and mAngle carry the running position from
 * one call to the next.
 */
package de.velvario.app.gui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import de.velvario.app.gui.utils.StringUtils;

class RadialSegmentRenderer {

	private final Rect mRect;
	private final RectF mOuterRect;
	private final RectF mInnerRect;

	private String mText;
	private float mAngle;
	private float mInnerRadius;
	private float mOuterRadius;

	private PointF mCenter;
	/**
	 * Kept 180 degrees ahead of the drawing frame; drawArc and eraseSpacing subtract 180, so the
	 * 90 set by resetAmount starts drawing at -90, the top of the circle.
	 */
	private float mStartAngle;
	private float mSegmentSpacing;

	private Context mContext;

	private Paint mInnerPaint;
	private Paint mOuterPaint;

	/**
	 * Paint with the CLEAR transfer mode: whatever it covers becomes fully transparent instead of
	 * being painted.
	 */
	private final Paint mClearColor;

	private final Matrix mMat;

	private Paint mTextPaint;

	private static final float TEXT_RADIUS_FACTOR = 0.75f;

	RadialSegmentRenderer(Context context) {
		super();
		mContext = context;

		mRect = new Rect();
		mOuterRect = new RectF();
		mInnerRect = new RectF();

		mText = "";

		mOuterRadius = 0f;

		mCenter = new PointF(0f, 0f);

		mInnerPaint = new Paint();
		mOuterPaint = new Paint();

		mStartAngle = 0f;
		mSegmentSpacing = 0f;

		mMat = new Matrix();
		mClearColor = new Paint();
		mClearColor.setColor(Color.BLACK);
		mClearColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public final RadialSegmentRenderer addAmount(final float p_Complete) {
		// Advance past the previous segment before sizing the new one; e.g. after resetAmount,
		// addAmount(0.25) gives start 90 and sweep 90, and a following addAmount(0.5) gives start
		// 180 and sweep 180.
		mStartAngle = mStartAngle + mAngle;

		mAngle = 360f * p_Complete;

		return this;
	}

	public final PointF getCenter() {
		return mCenter;
	}

	public void renderText(final Canvas p_C, final float angle) {
		p_C.save();

		// Rotating by -angle, shifting and rotating back leaves the text upright but turns the
		// offset (-0.75r, 0) toward angle minus 180, the segment's middle in the drawing frame;
		// angle 135 places the label up and right of center. setMatrix replaces the canvas matrix
		// outright.
		mMat.reset();
		mMat.postRotate(-angle);
		mMat.postTranslate(-mOuterRadius * TEXT_RADIUS_FACTOR, 0f);
		mMat.postRotate(angle);
		mMat.postTranslate(mCenter.x, mCenter.y);

		p_C.setMatrix(mMat);

		mTextPaint.getTextBounds(mText, 0,
				StringUtils.getMaxSegmentLength(mText), mRect);

		drawString(p_C, mTextPaint, mText, -mRect.centerX(),
				-mRect.centerY(), mRect);

		p_C.restore();
	}

	public final float renderTo(final Canvas p_C, Integer id) {

		// Middle of the segment in the unshifted frame, e.g. start 90 and sweep 90 give 135, the
		// frame renderText expects.
		float angle = mStartAngle + mAngle / 2f;

		mOuterRect.set(-mOuterRadius, -mOuterRadius, mOuterRadius, mOuterRadius);
		mInnerRect.set(-mInnerRadius, -mInnerRadius, mInnerRadius, mInnerRadius);

		// Gap half-width is one percent of the outer radius, e.g. 2 px for a 200 px radius, giving
		// a 4 px cut.
		mSegmentSpacing = mOuterRadius / 100;

		drawArcs(p_C, id);
		eraseSpacing(p_C);

		return angle;
	}

	public RadialSegmentRenderer resetAmount() {
		mAngle = 0.f;
		mStartAngle = 90.f;

		return this;
	}

	public final RadialSegmentRenderer setCenter(final PointF p_Center) {
		mCenter = p_Center;

		return this;
	}

	public final RadialSegmentRenderer setInnerPaint(final Paint p_InnerPaint) {
		mInnerPaint = p_InnerPaint;

		return this;
	}

	public final RadialSegmentRenderer setInnerRadius(final float p_InnerRadius) {
		mInnerRadius = p_InnerRadius;

		return this;
	}

	public final RadialSegmentRenderer setOuterPaint(final Paint p_OuterPaint) {
		mOuterPaint = p_OuterPaint;

		return this;
	}

	public final RadialSegmentRenderer setOuterRadius(final float p_OuterRadius) {
		mOuterRadius = p_OuterRadius;

		return this;
	}

	public final RadialSegmentRenderer setText(final String p_Text) {
		mText = p_Text;

		return this;
	}

	public final RadialSegmentRenderer setTextPaint(Paint p_Pt) {
		mTextPaint = p_Pt;

		return this;
	}

	void drawString(final Canvas canvas, final Paint p_Pt, final String p_S,
			final int p_X, final int p_Y, Rect bounds) {

		int padding = 6;

		final String[] lines = p_S.split("\n");
		int xoff = 0;

		// The first baseline starts 5 px above p_Y per line, e.g. -10 for two lines; multi-line
		// labels are also indented by the padding.
		int yoff = -5 * lines.length;

		if (lines.length > 1) {
			xoff = padding;
		}

		for (int i = 0; i < lines.length; ++i) {

			canvas.drawText(lines[i], p_X + xoff, p_Y + yoff, p_Pt);

			// bounds is overwritten for each line, so the caller's rect ends up holding the last
			// line's size.
			p_Pt.getTextBounds(lines[i], 0, lines[i].length(), bounds);

			yoff += bounds.height() + padding;
		}

	}

	private void drawArcs(Canvas p_C, Integer id) {

		p_C.save();

		mMat.reset();
		mMat.postTranslate(mCenter.x, mCenter.y);
		p_C.setMatrix(mMat);

		mTextPaint.getTextBounds(mText, 0,
				StringUtils.getMaxSegmentLength(mText), mRect);

		// Clearing the wedge first means the paints below start from transparent pixels rather
		// than blending with earlier drawing.
		p_C.drawArc(mOuterRect, mStartAngle - 180, mAngle, true, mClearColor);
		p_C.drawArc(mInnerRect, mStartAngle - 180, mAngle, true, mClearColor);

		if (id != null) {
			Paint lightGrayPt = new Paint();
			lightGrayPt.setAntiAlias(true);
			lightGrayPt.setSubpixelText(true);
			lightGrayPt.setColor(mContext.getResources().getColor(id));
			p_C.drawArc(mOuterRect, mStartAngle - 180, mAngle, true,
					lightGrayPt);
		} else {
			p_C.drawArc(mOuterRect, mStartAngle - 180, mAngle, true,
					mOuterPaint);
		}

		// The inner pie slice covers the outer one up to the inner radius, so the outer paint
		// shows only as a band between the two radii.
		p_C.drawArc(mInnerRect, mStartAngle - 180, mAngle, true, mInnerPaint);

		p_C.restore();
	}

	private void eraseSpacing(Canvas p_C) {

		p_C.save();

		mMat.reset();
		// Each pass rotates the x axis onto one edge of the segment and clears the rectangle
		// spanning x from 0 to the outer radius and y within plus or minus mSegmentSpacing.
		mMat.postRotate(mStartAngle - 180.0f);
		mMat.postTranslate(mCenter.x, mCenter.y);
		p_C.setMatrix(mMat);
		p_C.drawRect(mOuterRadius, mSegmentSpacing, 0, -mSegmentSpacing,
				mClearColor);

		mMat.reset();
		mMat.postRotate(mAngle + mStartAngle - 180.0f);
		mMat.postTranslate(mCenter.x, mCenter.y);
		p_C.setMatrix(mMat);
		p_C.drawRect(mOuterRadius, mSegmentSpacing, 0, -mSegmentSpacing,
				mClearColor);

		p_C.restore();
	}
}
