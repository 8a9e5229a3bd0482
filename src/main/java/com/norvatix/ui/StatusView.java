/*
 * Shows one status line at a time from a StatusHelper, rotating through progress, error, status,
 * range and accuracy every five seconds on a Handler created with the view. The repeating runnable
 * picks the next slot and showStatus renders it, skipping forward past empty text slots.
 * setStatusHelper must precede start, statusChanged restarts the cycle at once, and stop cancels
 * the pending tick.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.util.StatusHelper;
import com.norvatix.util.Util;

public class StatusView extends TextView implements StatusHelper.StatusListener {

	private static final String TAG = Util.generateTAG(StatusView.class);

	/**
	 * Slot indexes in display order; STATUS_MAX is the slot count used for wrap-around.
	 */
	private static final int STATUS_PROGRESS = 0;
	private static final int STATUS_ERROR = 1;
	private static final int STATUS_STATUS = 2;
	private static final int STATUS_RANGE = 3;
	private static final int STATUS_ACCURACY = 4;
	private static final int STATUS_MAX = 5;

	private static final int INTERVAL = 5000; // 5 seconds
	private int currentView = STATUS_PROGRESS;
	private StatusHelper mStatus;
	private Handler mHandler;

	/**
	 * Progress text pre-empts the rotation; otherwise the slot advances mod 5, so after accuracy
	 * (4) it wraps to progress (0). Each run re-posts itself, so one post keeps the cycle going
	 * until removeCallbacks.
	 */
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			if (mStatus.getProgress() != null) {
				currentView = STATUS_PROGRESS;
			} else {
				currentView = ++currentView % STATUS_MAX;
			}
			showStatus();
			mHandler.postDelayed(updateRunnable, INTERVAL);
		}
	};

	public StatusView(Context context) {
		this(context, null);
	}

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTextSize(10);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.SANS_SERIF);
		setMaxLines(2);
		setBackgroundResource(R.drawable.status_bg);

		mHandler = new Handler();
	}

	/**
	 * Cases fall through on purpose: an empty progress, error or status slot bumps currentView and
	 * drops into the next case, so starting at ERROR with null error and null status ends on RANGE
	 * with currentView 3. Range and accuracy always set text, using the not-available string when
	 * they have no value.
	 */
	private void showStatus() {
		switch (currentView) {
		case STATUS_PROGRESS:
			CharSequence progress = mStatus.getProgress();
			if (progress != null) {
				setText(progress);
				break;
			}
			currentView++;
		case STATUS_ERROR:
			CharSequence error = mStatus.getError();
			if (error != null) {
				setText(error);
				break;
			}			
			currentView++;
		case STATUS_STATUS:
			if (mStatus.getStatus() != null) {
				CharSequence status = mStatus.getStatus();				
				setText(status);
				break;
			}		
			currentView++;
		case STATUS_RANGE:			
			int range = mStatus.getRange();
			// A range of 0 counts as unavailable, whereas an accuracy of 0 still shows a distance
			// because that test is > -1.
			if (range > 0) {
				StringBuilder label = new StringBuilder(getContext().getText(R.string.status_range)
						.toString()).append(": ");

				String rangeText = Util.getDistanceTextLong(range);
				setText(label.append(rangeText).toString());
			} else {
				StringBuilder label = new StringBuilder(getContext().getText(R.string.status_range)
						.toString()).append(": ");
			
				setText(label.append(getContext().getText(R.string.status_not_available)).toString());
			}
			break;
		case STATUS_ACCURACY:
			int accuracy = mStatus.getAccuracy();
			
			if (accuracy > -1) {
				
				StringBuilder label = new StringBuilder(getContext().getText(R.string.status_accuracy)
						.toString()).append(": ");
				
				String accuracyText = Util.getDistanceTextLong(accuracy);
				setText(label.append(accuracyText).toString());
			} else {
				
				StringBuilder label = new StringBuilder(getContext().getText(R.string.status_accuracy)
						.toString()).append(": ");		
				
				setText(label.append(getContext().getText(R.string.status_not_available)).toString());
			}
		}
	}

	/**
	 * Sets the StatusHelper.
	 * 
	 * @param statusHelper
	 *            the status helper
	 */
	public void setStatusHelper(StatusHelper statusHelper) {
		mStatus = statusHelper;
	}

	/**
	 * Starts the transitions between the status helper views
	 */
	public void start() {
		// showStatus and the runnable both dereference mStatus, so it must be set first.
		if (mStatus == null) {
			throw new IllegalStateException(
					"Should not call start before setStatusHelper()");
		}
		showStatus();

		mHandler.postDelayed(updateRunnable, INTERVAL);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norvatix.util.StatusHelper.StatusListener#statusChanged()
	 */
	public void statusChanged() {
		// Removing first keeps a single pending runnable. With no progress text, the immediate run
		// advances currentView from 0 to 1, so the restarted cycle begins at error.
		mHandler.removeCallbacks(updateRunnable);
		currentView = STATUS_PROGRESS;
		mHandler.post(updateRunnable);
	}

	/**
	 * Stops the transitions between the status helper views
	 */
	public void stop() {
		mHandler.removeCallbacks(updateRunnable);
	}
}
