package com.norvatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.norvatix.util.MyConfig;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

/**
 * Special layout for rotating the GUI in runtime
 *
 */
public class RotateLayout extends LinearLayout implements RotationListener{
	/**
	 * rotMat maps screen touch points into the children's coordinates, and invMat (its inverse)
	 * maps child drawing and dirty areas back to the screen. Both are rebuilt on every measure
	 * pass.
	 */
	Matrix rotMat = new Matrix();
	Matrix invMat = new Matrix();
	RectF newDirtyF = new RectF();

	/**
	 * rotation always holds one of these four values, and the switch in rotateMeasureMent builds a
	 * matrix for each.
	 */
	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT_REVERSE = 2;
	public static final int LANDSCAPE_REVERSE = 3;

	private static final String TAG	= Util.generateTAG(RotateLayout.class);	
	private int rotation;
	boolean mLockRotation = false;
	boolean mUseNewImplementation = false;
	
	public RotateLayout(Context context) {
		super(context);
		
		// force landscape mode
		if(MyConfig.FORCE_LANDSCAPE)
			rotation = LANDSCAPE;
		else
			rotation = PORTRAIT;
		
		if(mUseNewImplementation){
			int rot = SensorHelper.getInstance(getContext().getApplicationContext()).getRotation();
			setRotation(rot);
		}
	}
	
	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// force landscape mode
		if(MyConfig.FORCE_LANDSCAPE)
			rotation = LANDSCAPE;
		else
			rotation = PORTRAIT;
	}
	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// save and restore keep the inverse transform from affecting anything drawn on this canvas
		// after the children.
		canvas.save();
		canvas.concat(invMat);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	/**
	 * Translate touch locations to match the view rotation before dispatching 
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// The event is changed in place, so after dispatch the caller sees the rotated
		// coordinates.
		float[] pts=new float[2];
		pts[0] = ev.getX();
		pts[1] = ev.getY();
		rotMat.mapPoints(pts);
		ev.setLocation(pts[0], pts[1]);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Trackball motion is always turned a fixed quarter turn, (x, y) to (-y, x), whatever the
		// current rotation.
		float y = -ev.getY();
		ev.setLocation(y, ev.getX());
		return super.dispatchTrackballEvent(ev);
	}

	public int getLayoutRotation() {
		return rotation;
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect r) {
		// The child's dirty rect is moved into this view's coordinates and mapped to screen space.
		// It is rounded outward so partly covered pixels are redrawn too.
		r.offset(location[0], location[1]);
		newDirtyF.set(r);
		
		invMat.mapRect(newDirtyF);
		newDirtyF.roundOut(r);
		
		invalidate(r);
		// Returning null ends the parent walk here, because invalidate(r) has already started a
		// new one with the mapped rect.
		return null;
	}
	
	/**
	 * Prevents the rotation change while performing operation on view that cannot be rotated in the middle
	 */
	public void lockRotation(boolean doLock){
		// When we unlock rotation we want to get the most recent rotation from the supplier.
		if(doLock)
			setRotation(RotateLayout.LANDSCAPE);
		// Order matters: LANDSCAPE is set while the view is still unlocked, since setRotation does
		// nothing once locked. On unlock the flag is cleared first so the fresh sensor rotation is
		// applied.
		mLockRotation = doLock;
		if(!doLock){
			int rot = SensorHelper.getInstance(getContext().getApplicationContext()).getRotation();
			setRotation(rot);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		if(mUseNewImplementation){
			SensorHelper.getInstance(getContext().getApplicationContext()).registerRotationListener(this);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if(mUseNewImplementation){
			SensorHelper.getInstance(getContext().getApplicationContext()).unregisterRotationListener(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (rotation == LANDSCAPE || rotation == LANDSCAPE_REVERSE) {
			super.onLayout(changed, l, t, r, b);
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// In portrait the specs are swapped so children measure as landscape. rotateMeasureMent
		// then swaps the result back.
		if (rotation != PORTRAIT && rotation != PORTRAIT_REVERSE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		}
		rotateMeasureMent();
	}	

	protected void rotateMeasureMent(){
		// Example: a 480x800 portrait view measures its children at 800x480, then reports 480x800.
		if (rotation == PORTRAIT || rotation == PORTRAIT_REVERSE) {
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
		setMeasuredDimension(getMeasuredWidth(),getMeasuredHeight());
		rotMat.reset();
		
		// Create the rotation matrix and translate it to the origin the matrix
		switch (rotation) {
		case LANDSCAPE:
			rotMat.invert(invMat);
			break;
		case LANDSCAPE_REVERSE:
			rotMat.setRotate(180);
			rotMat.postTranslate(getMeasuredWidth(), getMeasuredHeight());
			rotMat.invert(invMat);
			break;
		case PORTRAIT:
			// For 480x800: rotate 90 then shift by the measured height gives (x, y) to (800 - y,
			// x), so screen (0, 0) becomes (800, 0).
			rotMat.setRotate(90);
			rotMat.postTranslate(getMeasuredHeight(), 0);
			rotMat.invert(invMat);
			break;
		case PORTRAIT_REVERSE:
			// For 480x800: (x, y) becomes (y, 480 - x), so screen (0, 0) becomes (0, 480).
			rotMat.setRotate(270);
			rotMat.postTranslate(0, getMeasuredWidth());
			rotMat.invert(invMat);
			break;
		}
		
	}

	@Override
	public void rotationChanged(int rotation) {
		if(!mLockRotation)
			setRotation(rotation);
	}

	public void setRotation(int rotation) {
		
		// forced landscape mode and a locked rotation both keep the current rotation
		if(MyConfig.FORCE_LANDSCAPE || mLockRotation)
			return;
	
		this.rotation = rotation;
		
		// requestLayout rebuilds the matrices through onMeasure, and invalidate redraws with them.
		requestLayout();
		invalidate();
	}
	
	/**
	 * Set if listen to changes as the rotation change
	 * @param usernewimplementation whether to register for rotation changes when attached
	 */
	public void useNewImplementation(boolean usernewimplementation){
		mUseNewImplementation = usernewimplementation;
	}

}
