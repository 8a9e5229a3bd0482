package com.norvatix.ui.drag;

import android.view.View;

/**
 Interface used by view that will be draggable (e.g an icon).
 */
public interface DragController {

	 /**
	  * Values passed as dragAction to startDrag and to DragListener.onDragStart.
	  */
	 public static int DRAG_ACTION_MOVE = 0;
	 public static int DRAG_ACTION_COPY = 1;
	
	 /**
	  Listener interface used to notify of the current drag state
	 */
	public interface DragListener {

		/**
		 Notification that the drag operation has begun
		 @param source 
		 @param info
		 @param dragAction
		*/
		void onDragStart(View v, DragSource source, Object info, int dragAction);

		/**
		 Notification that the drag operation has ended
		*/
		void onDragEnd();
	}

	/**
	 * Sets the listener notified when a drag starts and ends.
	 */
	void setDragListener(DragListener l);
	
	void removeDragListener(DragListener l);

	/**
	 Starts a drag operation. A view can then call this method to make the view draggable.
	 @param source
	 @param dragInfo
	 @param dragAction
	*/
	void startDrag (View view, DragSource source, Object dragInfo, int dragAction);


}
