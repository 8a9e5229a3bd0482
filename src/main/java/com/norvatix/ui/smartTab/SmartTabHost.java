/*
 * Runs a row of tabs whose contents are activities started in a LocalActivityManager and whose
 * decor views are placed in one frame. setup must run before addTab, because it finds the strip
 * and frame and hooks strip selections and subsection choices back into this host. setCurrentTab
 * hides the old tab's view, points the subsection row at the new tab's model, and starts or brings
 * back that tab's activity. mTabSpecs, the strip's indicators and mCurrentTab share the same
 * index.
 */
package com.norvatix.ui.smartTab;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.ui.SubsectionWidget;
import com.norvatix.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host of the gallery screens, like TabHost. Its layout holds a SmartTabSubsectionWidget
 * (android:id/tabs: the tab strip with the subsection row under it) and a FrameLayout
 * (android:id/tabcontent) showing the current tab's activity. Each tab may have its own
 * subsections; the row shows those of the current tab.
 */
public class SmartTabHost extends FrameLayout {
	
	/**
	 * Null until setup; addTab and setCurrentTab use it, so they must not be called before setup.
	 */
	private SmartTabSubsectionWidget mTabWidget;
	private FrameLayout mTabContent;
	/**
	 * Tab positions, in the same order as the indicators added to the strip.
	 */
	private final List<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	/**
	 * -1 until the first tab is added.
	 */
	private int mCurrentTab = -1;
	private LocalActivityManager mLocalActivityManager;
	private TabHost.OnTabChangeListener mOnTabChangeListener;
	private SubsectionWidget.OnSubsectionChangeListener mOnSubsectionChangeListener;
	
	public SmartTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Finds the tab strip and the content frame in the layout. Called by SmartTabActivity once its
	 * content is set; tab activities are started in the given manager.
	 */
	public void setup(LocalActivityManager activityGroup) {
		mLocalActivityManager = activityGroup;
		mTabWidget = (SmartTabSubsectionWidget) findViewById(android.R.id.tabs);
		mTabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		
		// Tab selections from the strip, whether clicked or not, go through setCurrentTab, so an
		// out-of-range or repeated index is ignored there.
		mTabWidget.getTabWidget().setTabSelectionListener(new SmartTabWidget.OnTabSelectionChanged() {
			public void onTabSelectionChanged(int tabIndex, boolean clicked) {
				setCurrentTab(tabIndex);
			}
		});
		
		// Subsection choices come from the row, which shows the current tab's model.
		mTabWidget.setOnSubsectionChangeListener(new SubsectionWidget.OnSubsectionChangeListener() {
			public void onSubsectionChanged(SubsectionWidget sub, int subsection) {
				// The widget leaves its model alone while it has a listener, so the choice is
				// stored here before it is passed on.
				mTabSpecs.get(mCurrentTab).mSubsection.setCurrentSubsection(subsection);
				
				if (mOnSubsectionChangeListener != null) {
					mOnSubsectionChangeListener.onSubsectionChanged(sub, subsection);
				}
			}
		});
	}
	
	/**
	 * TabSpec is an inner class, so each spec reads this host's context, activity manager and
	 * content frame.
	 */
	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}
	
	/**
	 * The first tab added becomes the current one.
	 */
	public void addTab(TabSpec tabSpec) {
		// The indicator is added before the spec, so both sit at the same index.
		mTabWidget.getTabWidget().addView(tabSpec.createIndicatorView());
		mTabSpecs.add(tabSpec);
		
		if (mCurrentTab == -1) {
			setCurrentTab(0);
		}
	}
	
	/**
	 * Shows the tab's activity and subsections, then tells the listener the tab's tag. Selecting
	 * the current tab again does nothing.
	 */
	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabSpecs.size() || index == mCurrentTab) {
			return;
		}
		
		// The old tab's view is only hidden; it stays in the frame and its activity stays in the
		// manager.
		if (mCurrentTab != -1) {
			mTabSpecs.get(mCurrentTab).tabClosed();
		}
		
		mCurrentTab = index;
		final TabSpec spec = mTabSpecs.get(index);
		
		// Keeps the strip in step when the tab is changed from code rather than by a tap.
		mTabWidget.getTabWidget().focusCurrentTab(index);
		// A tab without subsections passes a null model.
		mTabWidget.getSubsectionWidget().setSubSection(spec.mSubsection);
		
		View view = spec.getContentView();
		// A view that is already in the frame is only made visible again, never added a second
		// time.
		if (view.getParent() == null) {
			mTabContent.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		// Focus goes to the content only when the strip does not hold it, so key navigation across
		// the strip keeps working.
		if (!mTabWidget.hasFocus()) {
			view.requestFocus();
		}
		
		if (mOnTabChangeListener != null) {
			// The listener gets the tag, not the index.
			mOnTabChangeListener.onTabChanged(spec.mTag);
		}
	}
	
	public void setCurrentTabByTag(String tag) {
		for (int i = 0; i < mTabSpecs.size(); i++) {
			// The first tab with a matching tag wins; an unknown tag changes nothing.
			if (mTabSpecs.get(i).mTag.equals(tag)) {
				setCurrentTab(i);
				break;
			}
		}
	}
	
	/**
	 * The current tab's subsection string id, from the tab's own model: a tab with one subsection
	 * gives that one although the row is hidden. -1 when the tab has none.
	 */
	public int getCurrentSubsection() {
		// Checks the tab's own model rather than the row, so tabs without subsections give -1.
		if (mCurrentTab == -1 || mTabSpecs.get(mCurrentTab).mSubsection == null) {
			return -1;
		}
		return mTabSpecs.get(mCurrentTab).mSubsection.getCurrentSubsection();
	}
	
	/**
	 * Replaces the subsections of the tab with the given tag; the row follows if it is the current
	 * tab.
	 */
	public void setSubsection(String tag, int[] subsectionStringIds) {
		for (int i = 0; i < mTabSpecs.size(); i++) {
			TabSpec spec = mTabSpecs.get(i);
			if (spec.mTag.equals(tag)) {
				// A tab added without subsections gets a model the first time it is given some.
				if (spec.mSubsection == null) {
					spec.mSubsection = new SubsectionWidget.Subsection();
				}
				spec.mSubsection.setSubsectionArray(subsectionStringIds);
				
				// Other tabs' models change quietly; the row picks them up when that tab becomes
				// current.
				if (i == mCurrentTab) {
					mTabWidget.getSubsectionWidget().setSubSection(spec.mSubsection);
				}
				break;
			}
		}
	}
	
	public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
		mOnTabChangeListener = listener;
	}
	
	public void setOnSubsectionChangeListener(SubsectionWidget.OnSubsectionChangeListener listener) {
		mOnSubsectionChangeListener = listener;
	}
	
	/**
	 * One tab: its tag, its indicator (label and icon), the intent of its activity and its
	 * subsections (string ids).
	 */
	public class TabSpec {
		
		private final String mTag;
		private CharSequence mLabel;
		private Drawable mIcon;
		private Intent mIntent;
		private SubsectionWidget.Subsection mSubsection;
		/**
		 * Decor view this tab last put in the frame; hidden and shown again as the tab changes.
		 */
		private View mLaunchedView;
		
		private TabSpec(String tag) {
			mTag = tag;
		}
		
		public TabSpec setIndicator(CharSequence label, Drawable icon) {
			mLabel = label;
			mIcon = icon;
			return this;
		}
		
		/**
		 * A tab without subsections.
		 */
		public TabSpec setContent(Intent intent) {
			mIntent = intent;
			return this;
		}
		
		/**
		 * The subsections are the string ids listed in an array resource, e.g.
		 * R.array.tab_subsection.
		 */
		public TabSpec setContent(Intent intent, int subsectionArrayId) {
			// Util.getArrayIds turns the array resource into the string ids passed on below.
			return setContent(intent, Util.getArrayIds(getContext(), subsectionArrayId));
		}
		
		/**
		 * The first subsection is the current one until another is chosen.
		 */
		public TabSpec setContent(Intent intent, int[] subsectionStringIds) {
			mIntent = intent;
			mSubsection = new SubsectionWidget.Subsection();
			mSubsection.setSubsectionArray(subsectionStringIds);
			return this;
		}
		
		/**
		 * Inflated without a parent, so the strip gives every tab an equal share of its width.
		 */
		private View createIndicatorView() {
			View indicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, null);
			((TextView) indicator.findViewById(R.id.title)).setText(mLabel);
			((ImageView) indicator.findViewById(R.id.icon)).setImageDrawable(mIcon);
			return indicator;
		}
		
		/**
		 * Starts (or brings back) the tab's activity under its tag and returns its window's view.
		 */
		private View getContentView() {
			// The tag is the manager's id, so every tab on one host needs its own tag.
			final View wd = mLocalActivityManager.startActivity(mTag, mIntent).getDecorView();
			
			// A new window replaces the old one in the frame.
			if (mLaunchedView != null && mLaunchedView != wd) {
				// Removes the previous window of this tab when the manager hands out a new one;
				// otherwise both would stay in the frame.
				mTabContent.removeView(mLaunchedView);
			}
			
			mLaunchedView = wd;
			// Undoes the GONE set by tabClosed.
			mLaunchedView.setVisibility(View.VISIBLE);
			mLaunchedView.setFocusableInTouchMode(true);
			((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			
			return mLaunchedView;
		}
		
		private void tabClosed() {
			if (mLaunchedView != null) {
				mLaunchedView.setVisibility(View.GONE);
			}
		}
	}
}
