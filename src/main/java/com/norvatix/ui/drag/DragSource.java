package com.norvatix.ui.drag;

import android.view.View;

/**
 Interface implemented by any class that can be the source of a drag/drop operation.
 */
public interface DragSource {

	/**
	 Called back after completion (or abort) of a drag operation.
	 @param target 
	 @param success
	*/
	void onDropCompleted(View target, boolean success);

	/**
	 Set a target for the dragging of this view.
	 @param target
	*/
	void setDragger(DragController target);
}
