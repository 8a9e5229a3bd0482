/*
 * Callbacks for a view that receives dragged items; every method gets the DragSource, an x/y
 * position, an offset pair and the drag info object, and acceptDrop reports whether the drop is
 * taken.
 */
package com.norvatix.ui.drag;

import android.graphics.Rect;

public interface DropTarget {

	 void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	 
	 void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	 
	 void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	 
	 void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	 
	 boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
	 
	 Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo, Rect recycle);
	 
}
