package de.velvario.app.gui;

/**
 * Each activity that should be a special drawer navigation needs to implement
 * that.
 */
public interface DrawerHost {
	
	void showAgb();

	void showFeedback();

	void showHelp();
	
	void showShop();
	
	void showRating();

	void showMap();
	
	void showSettings();
	
	/**
	 * These are navigation targets called by the left drawer.
	 */
	void showOnboarding();

}
