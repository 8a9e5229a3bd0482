package com.norvatix.core;

import android.graphics.Bitmap;

import com.norvatix.data.POI;

/**
 * Source of the POIs shown by the AR view, the map, the radar and the brief info dialog, with
 * the focused POI, the scope and the colours to draw them with.
 */
public interface POIsContainer {

	/**
	 * @return Current POIs, or null when none are loaded. The same objects are returned until
	 *         the next update.
	 */
	POI[] getPOIs();

	/**
	 * Fetches the POIs again
	 * 
	 * @param clearCurrentData <b>true</b> - drop the current POIs and focus first
	 */
	void forcePOIUpdate(boolean clearCurrentData);

	/**
	 * @return <b>true</b> if there is content to show
	 */
	boolean hasContent();

	/**
	 * @return Custom icon bitmaps as [poiType - 1][part], parts 0 inner, 1 middle, 2 outer, 3
	 *         focus; null when there are none
	 */
	Bitmap[][] getCustomCiws();

	/**
	 * @return Colour for the POI icons
	 */
	int getInnerColor();

	/**
	 * @return Background colour of the brief info views
	 */
	int getBIWBackgroundColor();

	/**
	 * @return Scope in metres: the radar radius and the farthest distance drawn
	 */
	int getScope();

	/**
	 * Releases a focus set with {@link #setFocus(POI)}, so the focus follows the heading again
	 */
	void clearFocusLock();

	/**
	 * @return <b>true</b> while a focus set with {@link #setFocus(POI)} holds
	 */
	boolean isFocusLock();

	/**
	 * Focuses the POI and locks the focus on it
	 * 
	 * @param poi POI to focus
	 */
	void setFocus(POI poi);

	/**
	 * @return Focused POI, or null
	 */
	POI getFocus();

	/**
	 * Returns the locked focus, or else the POI nearest to the heading
	 * 
	 * @param heading Heading in degrees
	 * @return Focused POI, or null
	 */
	POI getFocus(float heading);
}
