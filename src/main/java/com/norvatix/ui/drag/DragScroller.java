package com.norvatix.ui.drag;

/**
 Interface used so that the view containing the selected item can be scrolled.
 */
public interface DragScroller {

	/**
	 Scroll the view to the left.
	 */
	void scrollLeft();
	
	/**
	 Scroll the view to the right.
	 */
	void scrollRight();
}
