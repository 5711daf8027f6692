/*
 * Shows a fixed sequence of onboarding overlay views, one at a time, inside a given FrameLayout.
 * setup inflates the five overlays, prepareStack loads them onto a stack, and each nextOverlay
 * call replaces the frame's content with the next one. setup must run before prepareStack, or
 * nulls are pushed instead of views.
 */
package de.velvario.app.gui.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;

import java.util.Stack;

public class OverlayDelegate {
    public static final String TAG = DebugVelvario.mkTag(OverlayDelegate.class);

    private FrameLayout mFrameLayout;

    private final Stack<View> mViewStack;

    private View mOnboardingOverlay;
    private View mOnboardingOverlay2;
    private View mOnboardingOverlay3;
    private View mOnboardingOverlay4;
    private View mOnboardingMapOverlay;

    public OverlayDelegate(FrameLayout frameLayout) {
        mFrameLayout = frameLayout;
        mViewStack = new Stack<View>();
    }


    public final void clearStack() {
        while(!mViewStack.isEmpty()) {
            // Popped views are only hidden, not removed from the frame; nextOverlay does the
            // removal.
            mViewStack.pop().setVisibility(View.GONE);
        }
    }

    public final View inflateOverlay(Activity activity, int layout) {
        View v = LayoutInflater.from(activity).inflate(layout, null);
        v.setVisibility(View.VISIBLE);
        return v;
    }

    public final boolean nextOverlay() {
        if(mViewStack != null && !mViewStack.isEmpty()) {
            mFrameLayout.removeAllViews();
            View overlay = mViewStack.pop();

            // A null entry, as pushed when setup has not run, ends the sequence at once and leaves
            // the frame empty.
            if (overlay == null) {
                mFrameLayout.setClickable(false);
                return false;
            }

            // The frame is clickable while an overlay shows so it takes touches, and is made
            // non-clickable once the stack runs out.
            mFrameLayout.setClickable(true);
            mFrameLayout.addView(overlay);

            return true;
        } else {
            mFrameLayout.setClickable(false);
            mFrameLayout.removeAllViews();
            return false;
        }
    }

    public final void prepareStack() {
        while (!mViewStack.isEmpty()) {
            mViewStack.pop().setVisibility(View.GONE);
        }

        // The stack is last in, first out: overlay4 appears first, then 3, then 2, then the first
        // overlay, and the map overlay last.
        mViewStack.push(mOnboardingMapOverlay);
        mViewStack.push(mOnboardingOverlay);
        mViewStack.push(mOnboardingOverlay2);
        mViewStack.push(mOnboardingOverlay3);
        mViewStack.push(mOnboardingOverlay4);
    }

    public final void setup(Activity activity) {
        this.mOnboardingOverlay  = this.inflateOverlay(activity, R.layout.onboarding_overlay);
        this.mOnboardingOverlay2 = this.inflateOverlay(activity, R.layout.onboarding_overlay2);
        this.mOnboardingOverlay3 = this.inflateOverlay(activity, R.layout.onboarding_overlay3);
        this.mOnboardingOverlay4 = this.inflateOverlay(activity, R.layout.onboarding_overlay4);
        this.mOnboardingMapOverlay = this.inflateOverlay(activity, R.layout.onboarding_map_overlay);
    }
}
