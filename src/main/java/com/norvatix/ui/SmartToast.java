package com.norvatix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

/**
 * Apart from rotating the toast when the device rotates the ToastRotate is NOT USUAL AT ALL!
 * It detects if already showing and shows the current toast throwing away the previous one
 * 
 * 
 * Like the original it removes itself around the same delay.
 * If the host View is removed however the toast will not be removed!
 * Toasts can also be posted withot being attached to a view whatsoever!!!
 * 
 *
 */
public class SmartToast implements RotationListener {
	
	private static final String TAG	= Util.generateTAG(SmartToast.class);
	
	/**
	 * Show the view or text notification for a short period of time.  This time
	 * could be user-definable.  This is the default.
	 * @see #setDuration
	 */
	public static final	int LENGTH_SHORT = 0;

	/**
	 * Show the view or text notification for a long period of time.  This time
	 * could be user-definable.
	 * @see #setDuration
	 */
	public static final	int LENGTH_LONG	= 1;
	/**
	 * Only LENGTH_SHORT uses SHORT_DELAY. Any other duration value gets LONG_DELAY.
	 */
	private static final long SHORT_DELAY = 3000; // 3 seconds
	
	private static final long LONG_DELAY = 7000;  // 7 seconds
	
	TN mTN;
	// keep a reference to the object in order to post handlers
	final Handler mHandler;
	private final Context mContext;
	int mGravity = Gravity.CENTER;
	int mX, mY;
	float mHorizontalMargin;
	float mVerticalMargin;
	RotateLayout 	mNextView;
	int mDuration;
	
	/**
	 * Static and shared by every SmartToast, so at most one toast view is on screen. Showing one
	 * removes another instance's view.
	 */
	static boolean mIsRotationLocked = false;
	static RotateLayout mView;

	/**
	 * Construct an empty Toast object.  You must call {@link #setView} before you
	 * can call {@link #show}.
	 * 
	 */
	public SmartToast(Context context) {
		// The Handler binds to the constructing thread's Looper, so that thread needs one. All
		// showing and hiding run there.
		mHandler = new Handler();
		mContext = context;
		mTN = new TN(context);
	}
	
	/**
	 * Close the view if it's showing, or don't show it if it isn't showing yet.
	 * You do not normally have to call this.  Normally view will disappear on its own after the appropriate duration.
	 */
	public void cancel() {
		mTN.hide();
	}
	
	/**
	 * Return the duration.
	 * 
	 * @see #setDuration
	 */
	public int getDuration() {
		return mDuration;
	}
	
	/**
	 * Return the view.
	 * 
	 * @see #setView
	 */
	public RotateLayout getView() {
		return mNextView;
	}

	/**
	 * Make a standard toast to display a resource.
	 * 
	 * @param context The context to use.  Usually your {@link android.app.Application} or {@link android.app.Activity} object.
	 * @param resId The resource id of the string resource to use.  Can be formatted text.
	 * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 * @throws Resources.NotFoundException 
	 */
	public static SmartToast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	/**
	 * Make a standard toast that just contains a text view.
	 * 
	 * @param context The context to use.  Usually your {@link android.app.Application} or {@link android.app.Activity} object.
	 * @param text The text to show.  Can be formatted text.
	 * @param duration How long to display the message.
	 * Either {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 */
	public static SmartToast makeText(Context context, CharSequence text, int duration) {
		SmartToast result = new SmartToast(context);
	
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The toast layout's root must be a RotateLayout containing a TextView with id
		// android.R.id.message.
		RotateLayout v = (RotateLayout) inflate.inflate(R.layout.toast, null);
		// Set before the view is attached, so attaching registers it with SensorHelper for
		// rotation updates.
		v.useNewImplementation(true);
		TextView tv = (TextView) v.findViewById(android.R.id.message);
		tv.setText(text);
		
		result.mNextView = v;
		result.mDuration = duration;
	
		return result;
	}

	/**
	 * Set the margins of the view.
	 * 
	 * @param horizontalMargin The horizontal margin, in percentage of the container width,
	 *  between the container's edges and the notification
	 * @param verticalMargin The vertical margin, in percentage of the container height, 
	 * between the container's edges and the notification
	 */
	public void setMargin(float horizontalMargin, float verticalMargin) {
		mHorizontalMargin = horizontalMargin;
		mVerticalMargin = verticalMargin;
	}
	
	/**
	 * Lock or unlock the rotation of the shown toast and of toasts shown later.
	 * 
	 * @param toRotate true to lock the rotation, false to follow the device rotation again
	 */
	public static void lockRotation(boolean toRotate) {
		// Applies to the view on screen now and, through handleShow, to every view shown later.
		mIsRotationLocked = toRotate;
		if(mView != null)
			mView.lockRotation(toRotate);
	}
	
	/**
	 * Return the horizontal margin.
	 */
	public float getHorizontalMargin() {
		return mHorizontalMargin;
	}

	/**
	 * Return the vertical margin.
	 */
	public float getVerticalMargin() {
		return mVerticalMargin;
	}

	@Override
	public void rotationChanged(int rotation) {
		// Needs mNextView, which is set by makeText or setView.
		mNextView.setRotation(rotation);
		if (mView != null && mView != mNextView)
			mView.setRotation(rotation);
	}

	/**
	 * Set how long to show the view for.
	 * @see #LENGTH_SHORT
	 * @see #LENGTH_LONG
	 */
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	/**
	 * Set the view to show.
	 * @see #getView
	 */
	public void setView(RotateLayout view) {
		mNextView = view;
	}
	
	/**
	 * Set the location at which the notification should appear on the screen.
	 * @see android.view.Gravity
	 * @see #getGravity
	 */
	public void setGravity(int gravity, int xOffset, int yOffset) {
		mGravity = gravity;
		mX = xOffset;
		mY = yOffset;
	}

	/**
	 * Get the location at which the notification should appear on the screen.
	 * @see android.view.Gravity
	 * @see #setGravity
	 */
	public int getGravity() {
		return mGravity;
	}

	/**
	 * Return the X offset in pixels to apply to the gravity's location.
	 */
	public int getXOffset() {
		return mX;
	}
	
	/**
	 * Return the Y offset in pixels to apply to the gravity's location.
	 */
	public int getYOffset() {
		return mY;
	}
	
	/** 
	 * Make a standard message toast.
	 */
	public void setText(int resId) {
		setText(mContext.getText(resId));
	}

	/** 
	 * Make a standard message toast.
	 */
	public void setText(CharSequence s)
	{
		if (mNextView == null)
		{
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		
		TextView tv = (TextView) mNextView.findViewById(android.R.id.message);
		
		if (tv == null)
		{
			throw new RuntimeException("This Toast was not created with Toast.makeText()");
		}
		
		tv.setText(s);
	}
	
	/**
	 * Show the view for the specified duration.
	 */
	public void show() {
		mTN.show();
	}

	class TN {
		// POST is divided in 2 sections. The post of show and hide call is ran asynchronously
		// and the actual adding/removing view is performed here.
		
		WindowManager mWM;
		
		
		/**
		 * The window never takes focus or touches, so input goes to what lies beneath. It keeps
		 * the screen on while shown.
		 */
		private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				PixelFormat.TRANSLUCENT);

		Runnable mShow;
		Runnable mHide;

		TN(Context context) {

			// Set here too, so a hide on a toast that never showed can remove another one's view.
			mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.windowAnimations = android.R.style.Animation_Toast;
			mParams.setTitle("Toast");

			mShow = new Runnable() {
				@Override
				public void run() {
					handleShow();
				}
			};
			
			mHide = new Runnable() {
				@Override
				public void run() {
					handleHide();
				}
			};
		}
		
		public void handleShow() {
			// Showing the view already on screen does nothing: no re-add and no rotation update.
			if (mView != mNextView) {
				mWM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

				// remove the previously shown view before showing the new one
				handleHide();
				// The lock is applied before the sensor rotation. A locked view stays LANDSCAPE
				// because the setRotation call below is then ignored.
				mNextView.lockRotation(mIsRotationLocked);
				mView = mNextView;

				int gravity = mGravity;
				// set the params of the view
				mParams.gravity = mGravity;
				// A FILL gravity on an axis gives weight 1 there, so the window stretches along
				// that axis.
				if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL)
					mParams.horizontalWeight = 1.0f;
				if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL)
					mParams.verticalWeight = 1.0f;
				mParams.x = mX;
				mParams.y = mY;
				
				mParams.verticalMargin = mVerticalMargin;
				mParams.horizontalMargin = mHorizontalMargin;

				// If the device was rotated already set mNextView to reflect to current rotation.
				SensorHelper sh = SensorHelper.getInstance(mContext);

				mView.setRotation(sh.getRotation());
				
				// addView rejects a view that is still added, so it is removed first.
				if (mView.getParent() != null){
					mWM.removeView(mView);
				}

				mWM.addView(mView, mParams);
			}

		}
		

		public void hide() {
			// Posted rather than run directly, so a cancel after show takes effect after the
			// queued show.
			mHandler.post(mHide);
		}

		public void show() {
			mHandler.post(mShow);
			// Each show queues its own hide. That hide removes whichever view is current when it
			// fires, which may be a toast shown later.
			mHandler.postDelayed(mHide, (mDuration == LENGTH_SHORT) ? SHORT_DELAY : LONG_DELAY);
		}

		/**
		 * Removal and clearing of mView happen together, so a second hide does nothing.
		 */
		public void handleHide() {
			if (mView != null) {
				if (mView.getParent() != null)
					mWM.removeView(mView);
				mView = null;
			}

		}

	}
}
