/*
 * Renders a row of equal-width radio buttons, one per id in a Subsection, where each id is both
 * the button id and the string resource for its label. setSubSection rebuilds the row and checks
 * the model's current id. The mInit flag marks such code-driven check changes so that
 * onCheckedChanged only syncs the model for them and reports later user picks to the listener.
 * Subsection holds the id array and a current id that is kept to one of its entries once an array
 * is set.
 */
package com.norvatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvatix.R;

public class SubsectionWidget extends RadioGroup implements 
						RadioGroup.OnCheckedChangeListener {
	
	
	private OnSubsectionChangeListener mListener;
	/**
	 * True while the next check change comes from code rather than a tap; onCheckedChanged
	 * consumes it by resetting it to false.
	 */
	private boolean mInit = false;
	private Subsection mSubsection = null;
	
	
	public SubsectionWidget(Context context) {
		this(context, null);
	}
	
	public SubsectionWidget(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		LayoutParams params = 
			new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 
							 android.view.ViewGroup.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		setBackgroundResource(R.drawable.tab_subsection);
		
		setOnCheckedChangeListener(this);	
	}	
	
	public void clear() {
		removeAllViews();
		
		// clearCheck fires onCheckedChanged with -1 if a button was checked; with mInit set, that
		// call is absorbed instead of reaching the listener.
		mInit = true;
		
		clearCheck();
	}
	
	public int getCurrentSubsection() {
		
		return mSubsection == null? -1 :
				mSubsection.getCurrentSubsection(); 
	}
	
	public OnSubsectionChangeListener getListener() {
		return mListener;
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Code-driven changes, and any change while no listener is set, write the id into the
		// model; the -1 from clearCheck is ignored.
		if (mInit || mListener == null ) {
			if (mSubsection != null && checkedId != -1) {
				mSubsection.setCurrentSubsection(checkedId);
			}				
			
			mInit = false;
						
			return;
		}
	
		int currentSubsection = getCurrentSubsection();
		
		
		// A tap is reported only when it differs from the model's current id; this path does not
		// write to mSubsection.
		if (checkedId != currentSubsection && checkedId != -1) {
			mListener.onSubsectionChanged(this, checkedId);
		}
	}
	
	public void setCurrentSubsection(int currentSubsection) {
		
		check(currentSubsection);
	}
	
	public void setListener(OnSubsectionChangeListener listener) {
		mListener = listener;
	}	
	
	public void setSubSection(Subsection subsecion) {
		clear();
		
		// A null model, or one with fewer than two ids, hides the widget and leaves mSubsection as
		// it was.
		if (subsecion == null || subsecion.isEmpty()) {
			setVisibility(View.GONE);
			return;			
		}
		
		setVisibility(View.VISIBLE);
		
		mSubsection = subsecion;
		
		Context context = getContext();
		int[] subsectionArray = mSubsection.getSubsectionArray();
		
		for (int i = 0 ; i < subsectionArray.length ; i++) {
			RadioButton rb = new RadioButton(context);
			LayoutParams lp = new LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
					1.0F);
			rb.setGravity(Gravity.CENTER);			
			rb.setText(context.getString(subsectionArray[i]));
			rb.setTextAppearance(getContext(),
					 R.style.SubsectionButtonText);
			// The string resource id doubles as the button id, so checkedId in onCheckedChanged
			// uses the model's own values.
			rb.setId(subsectionArray[i]);
			rb.setButtonDrawable(android.R.color.transparent);
						
			addView(rb, lp);
			
			if (i == 0) {				
				rb.setBackgroundResource(R.drawable.subsection_left);
			}
			
			if (i == subsectionArray.length - 1) {
				rb.setBackgroundResource(R.drawable.subsection_right);
			} else {
				rb.setBackgroundResource(R.drawable.subsection_center);
			}
		}
		
		// Set again because clear's own callback may have reset it, so the following check is
		// treated as code-driven.
		mInit = true;
		
		check(mSubsection.getCurrentSubsection());
	}
	
    public interface OnSubsectionChangeListener {
    	void onSubsectionChanged(SubsectionWidget sub, int subsection);
    }
	
    public static class Subsection {
    	
    	private int[] mSubsectionArray = null;
    	private int mCurrentSubsection = -1;
    	
    	public int getCurrentSubsection() {
    		return mCurrentSubsection;
    	}
    	
    	public int[] getSubsectionArray() {
    		return mSubsectionArray;
    	}
    	
    	public boolean isEmpty() {
    		return mSubsectionArray == null || mSubsectionArray.length < 2;
    	}
    	
    	public void setCurrentSubsection(int subsection) {
    		
    		if (mSubsectionArray != null) {
	    		int length = mSubsectionArray.length;
	    		
	    		for (int i = 0 ; i < length ; i++) {					
					if (mSubsectionArray[i] == subsection) {
						
						mCurrentSubsection = mSubsectionArray[i];
											
						return;
					}
				}	 
    		}
    		
			// An id that is not in the array falls back to the first entry.
			mCurrentSubsection = mSubsectionArray[0];
    	}
    	
    	public void setSubsectionArray(int[] subSection) {  		
    		
			if (subSection == null || subSection.length == 0) {
				return;
			}
			
			mSubsectionArray = subSection;
			
			// With no prior choice the first id is selected; otherwise the old id is checked
			// against the new array, e.g. current B from {A,B} with a new array {C,D} gives C.
			if (mCurrentSubsection == -1) {
				setCurrentSubsection(mSubsectionArray[0]);
			}
			
			setCurrentSubsection(mCurrentSubsection);
	    }
    }
}
