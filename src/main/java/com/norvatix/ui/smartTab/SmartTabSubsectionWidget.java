/*
 * Stacks a tab strip above a subsection panel in a vertical layout and keeps the panel's
 * background in the same drawable state as the selected tab. The constructor builds both children
 * from the same attributes and adds the panel hidden. The getters hand both children to callers,
 * and each redraw copies the current tab's drawable state onto the panel's background.
 */
package com.norvatix.ui.smartTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norvatix.ui.SubsectionWidget;

public class SmartTabSubsectionWidget extends LinearLayout{
	
	private SmartTabWidget mTabWidget;
	private SubsectionWidget mSubSection;
	
	
	public SmartTabSubsectionWidget(Context context, AttributeSet attrs){
		super(context,attrs);
		
		this.setOrientation(VERTICAL);
		mTabWidget = new SmartTabWidget(context,attrs);
		mSubSection = new SubsectionWidget(context);
		
		mSubSection.setVisibility(View.GONE);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// A top margin of -1 pulls the panel up by one pixel, so it overlaps the bottom edge of
		// the tab strip.
		params.topMargin = -1;
		
		addView(mTabWidget);
		addView(mSubSection, params);
		
	}
	
	public SmartTabSubsectionWidget(Context context) {
		this(context,null);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
	
		super.dispatchDraw(canvas);
		
		// Update selected tab bg drawable
		if (hasSubSection()) {
			Drawable bg = mSubSection.getBackground();
			
			if (bg != null) {
				int idx = mTabWidget.getCurrentTab();
				View tab = mTabWidget.getChildAt(idx);
				int[] state = tab.getDrawableState();
				bg.setState(state);
			}
		}
		
	}

	
	public SubsectionWidget getSubsectionWidget() {
		return this.mSubSection;
	}
	
	public SmartTabWidget getTabWidget() {
		return this.mTabWidget;
	}
	
	
	public boolean hasSubSection() { 
		return (mSubSection.getChildCount() > 0);
	}
	
	public void setOnSubsectionChangeListener(SubsectionWidget.OnSubsectionChangeListener listener) {
		mSubSection.setListener(listener);
	}

}
