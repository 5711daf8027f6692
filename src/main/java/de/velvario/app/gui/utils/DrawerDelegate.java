package de.velvario.app.gui.utils;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

/**
 * Wraps a DrawerLayout so callers can open, close and lock its drawers; most methods do nothing
 * when the layout is null.
 */
public class DrawerDelegate {
	private final DrawerLayout mDrawerLayout;
	
	/**
	 * Create a new Drawer instance. 
	 * 
	 * @param view A drawer layout that contains two sub-views - a right and left drawer.
	 */
	public DrawerDelegate(DrawerLayout view) {
		mDrawerLayout = view;
	}

	/**
	 * Close all drawers.
	 */
	public void closeDrawerAll(){
		// Null is tolerated so the delegate can be built before the layout exists.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}
	
	/**
	 * Closes the left drawer.
	 */
	public final void closeDrawerLeft(){
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
	}
	
	/**
	 * Closes the right drawer.
	 */
	public final void closeDrawerRight(){
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(GravityCompat.END);
		}
	}
	
	/**
	 * Lock the right drawer to prevent user from opening it.
	 */
	public void lockDrawerRight(){
		if (mDrawerLayout != null) {
			// Lock going right only
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 
					Gravity.RIGHT);
		}
	}

	/**
	 * Lock both drawers to prevent user from opening it.
	 */
	public void lockDrawers(){
		// No null check here, so a delegate built with a null layout throws on this call.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	/**
	 * Opens the left drawer.
	 */
	public void openDrawerLeft() {
        // Opening only when closed keeps a repeated call from restarting the open animation.
        if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
	}
	
	/**
	 * Opens the right drawer.
	 */
	public final void openDrawerRight() {
		if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			mDrawerLayout.openDrawer(GravityCompat.END);
		}
	}
	
	/**
	 * Unlocks the left drawer.
	 */
	public void unlockDrawerLeft(){
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, 
					GravityCompat.START);
		}
	}

	/**
	 * Unlocks the right drawer.
	 */
	public void unlockDrawerRight(){
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, 
					GravityCompat.END);
		}
	}

	/**
	 * Unlocks both drawers.
	 */
	public void unlockDrawers(){
		// No null check here, unlike the per-side unlock methods.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
}
