package com.norvatix.ui.smartTab;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvatix.R;

public class SmartTabWidget extends LinearLayout implements View.OnFocusChangeListener {

     /**
     * Interface definition for a callback to be invoked when the internal tab is
     * changed
     */	
	interface OnTabSelectionChanged {
		 /**
		 *  Called when the tab is selected programatically (based on click or {@link #focusCurrentTab(int)})
		 *	
		 * @param tabIndex index of the newly selected tab
		 * @param clicked true if the newly selected tab was clicked
		 *            (eg: if it was clicked in order to display its content)
		 */
		void onTabSelectionChanged(int tabIndex, boolean clicked);
	}
	
	private Drawable mBottomLeftStrip;
	private Drawable mBottomRightStrip;
	/**
	 * Draw and focus handling call getChildAt(mSelectedTab), so at least one tab must exist before
	 * either runs.
	 */
	private int mSelectedTab = 0;
	private OnTabSelectionChanged mSelectionChangedListener;
	
	// Set when the strip bounds have to be recalculated on the next draw
	private boolean mStripMoved;
	
	public SmartTabWidget(Context context) {
        this(context, null);
    }
	
	public SmartTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.tabWidgetStyle);

    }
	
	public SmartTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        initTabWidget();
        
        // Look up the internal TabWidget styleable through reflection
        try {
        	// Any lookup failure is swallowed, so construction always completes.
        	Class<?> clazz = Class.forName("com.android.internal.R$styleable");
        	java.lang.reflect.Field field = clazz.getField("TabWidget");
        	
        	int[] tabwidgetstyleable = (int[])field.get(null);
        	
        	TypedArray a = context.obtainStyledAttributes(attrs, tabwidgetstyleable, defStyle, 0);
            
            a.recycle();
        }
        catch (Exception ex) {
        	
        }	
	
	}
	
	private void initTabWidget() {
		setOrientation(HORIZONTAL);
		
		Resources resources = getResources();
				
		// Load the strips
		mBottomLeftStrip = resources.getDrawable(R.drawable.tab_bottom_left_v4);
		mBottomRightStrip = resources.getDrawable(R.drawable.tab_bottom_right_v4);
		
		setFocusable(true);
		setOnFocusChangeListener(this);
		
	}

	   /**
     * Sets the current tab.
     * This method is used to bring a tab to the front of the Widget,
     * and is used to post to the rest of the UI that a different tab
     * has been brought to the foreground.
     * 
     * Note, this is separate from the traditional "focus" that is 
     * employed from the view logic.
     * 
     * For instance, if we have a list in a tabbed view and a tab
     * is brought to the front, this would bring the tab to the front,
     * while a different item in the list has focus.
     * 
     * @param index Which tab to select
     */
	public void setCurrentTab(int index) {
		// An out-of-range index is ignored, leaving the selection and the strips unchanged.
		if (index < 0 || index >= getChildCount()) {
	        return;
	    }
	    
	    getChildAt(mSelectedTab).setSelected(false);
	    mSelectedTab = index;
	    getChildAt(mSelectedTab).setSelected(true);
	    // The strip bounds are recomputed on the next draw, not here.
	    mStripMoved = true;
	}
	
	public int getCurrentTab() {
		return mSelectedTab;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Each tab gets the same enabled state as the strip.
		for (int i=0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
	
	/**
     * Sets the listener that is notified when the user selects a tab.
     */
	void setTabSelectionListener(OnTabSelectionChanged listenter) {
		mSelectionChangedListener = listenter;
	}
	
	@Override
	public void addView(View child){
		// Tabs without their own params share the width equally: width 0 and weight 1 each.
		if (child.getLayoutParams() == null) {
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			lp.setMargins(0, 0, 0, 0);
			child.setLayoutParams(lp);
		}
		
		child.setFocusable(true);
		child.setClickable(true);
		
		super.addView(child);
		
		// The index is fixed when the child is appended and is kept in its click listener.
		int index = getChildCount() - 1;
		
		TabClickListener tabClickListenter = new TabClickListener(index);
		
		child.setOnClickListener(tabClickListenter);
		
		child.setOnFocusChangeListener(this);
	}

	@Override
	public void childDrawableStateChanged(View child) {
	
		// Only the selected tab's state changes need a redraw, because the strips copy that tab's
		// drawable state.
		if ( child == getChildAt(mSelectedTab)){
			invalidate();
			
		}
		
		super.childDrawableStateChanged(child);
	}

	@Override
	public void dispatchDraw(Canvas canvas){
	
		super.dispatchDraw(canvas);
		
		final View selectedChild = getChildAt(mSelectedTab);
		
		mBottomLeftStrip.setState(selectedChild.getDrawableState());
		mBottomRightStrip.setState(selectedChild.getDrawableState());
		
		if (mStripMoved) {
			Rect selBounds = new Rect();
			selBounds.left = selectedChild.getLeft();
			selBounds.right = selectedChild.getRight();
			final int myHeight = getHeight();
			// Example: selected tab left edge at 120 and strip width 40 gives min(0, 80) = 0, so
			// the left strip spans 0 to 120. The right strip runs from the tab's right edge to at
			// least the full width.
			mBottomLeftStrip.setBounds( Math.min(0, selBounds.left-mBottomLeftStrip.getIntrinsicWidth()),
					myHeight-mBottomLeftStrip.getIntrinsicHeight(), selBounds.left, myHeight);
			mBottomRightStrip.setBounds(selBounds.right,
					myHeight-mBottomRightStrip.getIntrinsicHeight(),
					Math.max( getWidth(), selBounds.right+mBottomRightStrip.getIntrinsicWidth()),
					myHeight);
			
			mStripMoved = false;
		}
		
		canvas.save();
		
		// The selected tab is drawn a second time, after its siblings, so it sits on top of any
		// neighbour it overlaps.
		canvas.translate(selectedChild.getLeft(), selectedChild.getTop());
		selectedChild.draw(canvas);
		canvas.restore();
		
		mBottomLeftStrip.draw(canvas);
		mBottomRightStrip.draw(canvas);
	}

	public void focusCurrentTab(int index) {
		final int oldTab = mSelectedTab;
		// set the tab
		setCurrentTab(index);
		// change the focus if applicable
		if ( oldTab != index ){
			// Focus moves only when the index differs from the previous selection.
			getChildAt(index).requestFocus();
		}
		
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The strip itself is focusable so that incoming focus is handed on to the selected tab.
		if (v == this) {
			if (hasFocus) {
				getChildAt(mSelectedTab).requestFocus();
			}
			return;
		}
		
		if ( hasFocus ){
			final int tabCount = getChildCount();
			for (int i = 0; i < tabCount; i++){
				if ( getChildAt(i) == v){
					// The newly focused view is one of our children
					setCurrentTab(i);
					// Assumes a listener has been set. A focus change reports clicked=false.
					mSelectionChangedListener.onTabSelectionChanged(i, false);
				}
			}
		}
		
	}
	
	class TabClickListener implements View.OnClickListener {

		private final int mTabIndex;
		
		private TabClickListener(int tabIndex){
			mTabIndex = tabIndex;
		}
		
		@Override
		public void onClick(View v) {
			// A click only notifies the listener. The selection changes only when the listener
			// acts on it.
			mSelectionChangedListener.onTabSelectionChanged(mTabIndex, true);
		}
		
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A size change moves the tab edges, so the strip bounds have to be recalculated.
		mStripMoved = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
