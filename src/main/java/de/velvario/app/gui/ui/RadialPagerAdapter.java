/*
 * Supplies one RadialCompositeView page per aspect of the current feature. setFeature replaces the
 * aspect list. instantiateItem reuses or creates a page, fills it, and returns the aspect as the
 * page key, and isViewFromObject matches that key against the view's tag. Created pages are kept
 * by position, so setExpanded can reach every live page and destroyItem can drop it. Dismiss
 * events from pages go through the adapter to one outer listener.
 */
package de.velvario.app.gui.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import de.velvario.app.DebugVelvario;
import de.velvario.app.gui.parser.Feature;
import de.velvario.app.gui.parser.FeatureAspect;
import de.velvario.app.gui.ui.RadialCompositeView.OnDismissListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for RadialCompositeViews
 * 
 */
public class RadialPagerAdapter extends PagerAdapter implements
        OnDismissListener {
    private final List<FeatureAspect> mAspects;
    private final Context mContext;
    /**
     * Holds only pages the pager has instantiated and not yet destroyed, keyed by position.
     */
    private final SparseArray<RadialCompositeView> mViews;
    private OnDismissListener mOnDismissListener;
    private boolean mExpanded = false;
    public static final String TAG = DebugVelvario.mkTag(RadialPagerAdapter.class);

    public RadialPagerAdapter(Context context) {
        super();
        mViews = new SparseArray<RadialCompositeView>();
        mContext = context;
        mAspects = new ArrayList<FeatureAspect>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by position, so the object passed in by the pager is not used
        // here.
        container.removeView(mViews.get(position));
        mViews.remove(position);
        DebugVelvario.vlog(TAG, "removing " + position);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {

        return mAspects.size();
    }

    /**
     * Returns an already instantiated page
     * 
     * @param index
     * @return
     */
    public RadialCompositeView getItem(int index) {
        // Returns null for a position that is not currently instantiated.
        return mViews.get(index);
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return mAspects.get(position).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RadialCompositeView compositeView;

        compositeView = fetchView(position, container);
        FeatureAspect aspect = mAspects.get(position);
        // The aspect is set again on each instantiation, so a reused page shows the current
        // aspect.
        compositeView.setAspect(mAspects.get(position));
        compositeView.setTag(aspect);
        // The aspect, not the view, is the pager's key object, and isViewFromObject depends on the
        // tag set above.
        return aspect;

    }

    /**
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.
     *      View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares with equals, so two equal aspects would both match the same view.
        return object.equals(view.getTag());

    }

    @Override
    public void onDismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public void setExpanded(boolean expand) {
        DebugVelvario.vlog(TAG, "set expaned in view pager ... ");
        mExpanded = expand;

        // Walks the live pages by their stored keys, so pages created later do not take this state
        // from here.
        for (int i = 0; i < mViews.size(); i++) {
            int key = mViews.keyAt(i);
            RadialCompositeView obj = mViews.get(key);
            obj.setExpanded(mExpanded);
        }

    }

    /**
     * Sets a new Feature and generates a new set of aspects to display
     * 
     * @param feature
     */
    public final void setFeature(Feature feature) {
        mAspects.clear();
        // The aspects are rebuilt from the feature, and notifying lets the pager read the new
        // count.
        mAspects.addAll(FeatureAspect.allFrom(mContext, feature));
        notifyDataSetChanged();
    }

    /**
     * Registers a callback to be invoked when the page is dismissed
     * 
     * @param listener
     */
    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;

    }

    /**
     * Fetches an already available view for this index or creates a new one
     * 
     * @param index
     *            the index
     * @return the view
     */
    private RadialCompositeView fetchView(final int index,
            final ViewGroup container) {
        RadialCompositeView res = null;

        // Reuses the cached page for this position, and only a new page is added to the container
        // here.
        res = mViews.get(index);
        if (res == null) {

            res = new RadialCompositeView(mContext, this);
            container.addView(res);
            DebugVelvario.vlog(TAG, "creating view ... ");

        }
        // Registering on every fetch keeps the adapter as each page's dismiss listener.
        res.setOnDismissListener(this);
        mViews.put(index, res);

        // The chart on the first page starts bouncing each time that page is fetched.
        if (index == 0) {
            res.getRadialView().startBouncing();
        }

        return res;
    }
}
